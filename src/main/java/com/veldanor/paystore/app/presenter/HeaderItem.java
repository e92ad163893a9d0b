/*
 * Provides a section header row for a FastAdapter list that shows a single title. The title string
 * is wrapped in a StringHolder by the constructor or by setTitle. The ViewHolder copies that text
 * into its TextView on bind and clears it on unbind.
 */
package com.veldanor.paystore.app.presenter;

import android.support.annotation.NonNull;
import android.view.View;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.veldanor.paystore.app.R;
import com.mikepenz.fastadapter.FastAdapter;
import com.mikepenz.fastadapter.items.AbstractItem;
import com.mikepenz.materialize.holder.StringHolder;

import java.util.List;

public class HeaderItem extends AbstractItem<HeaderItem, HeaderItem.ViewHolder>{

    StringHolder title;

    public HeaderItem(String title) {
        this.title = new StringHolder(title);
    }

    public StringHolder getTitle() {
        return title;
    }

    /**
     * Replaces the holder instead of changing it, so a row that is already on screen shows the new
     * title only after it is bound again.
     */
    public void setTitle(String title) {
        this.title = new StringHolder(title);
    }

    @Override
    public ViewHolder getViewHolder(@NonNull View view) {
        return new ViewHolder(view);
    }

    @Override
    public int getLayoutRes() {
        return R.layout.view_header_item;
    }

    @Override
    public int getType() {
        // Kept distinct from the device row's type so the adapter never reuses a device row's
        // holder for a header.
        return R.id.header_item_id;
    }

    /**
     * bindView reads the item's package-private title field directly instead of calling getTitle.
     */
    static class ViewHolder extends FastAdapter.ViewHolder<HeaderItem> {

        @BindView(R.id.title_view) TextView titleView;

        public ViewHolder(View view) {
            super(view);
            ButterKnife.bind(this, view);
        }

        @Override
        public void bindView(HeaderItem item, List<Object> list) {
            StringHolder.applyTo(item.title, titleView);
        }

        @Override
        public void unbindView(HeaderItem item) {
            titleView.setText(null);
        }
    }
}
