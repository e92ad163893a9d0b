/*
 * Presents Bluetooth devices as rows in a FastAdapter list. Each DeviceItem wraps one DeviceModel
 * and keeps its display name and address as StringHolders. The adapter asks the item for its row
 * layout and type id, creates a ViewHolder for each inflated row, and calls bindView to fill the
 * texts. During binding, a row's connect and test buttons appear only when its device address
 * matches the address saved in preferences under "device_address".
 */
package com.veldanor.paystore.app.presenter;

import android.support.annotation.NonNull;
import android.support.v7.widget.AppCompatImageButton;
import android.view.View;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.veldanor.paystore.app.App;
import com.veldanor.paystore.app.R;
import com.veldanor.paystore.app.model.DeviceModel;
import com.veldanor.paystore.app.util.PrefUtil;
import com.mikepenz.fastadapter.FastAdapter;
import com.mikepenz.fastadapter.items.AbstractItem;
import com.mikepenz.materialize.holder.StringHolder;

import java.util.ArrayList;
import java.util.List;

public class DeviceItem extends AbstractItem<DeviceItem, DeviceItem.ViewHolder> {

    private DeviceModel device;
    private StringHolder name, address;

    public DeviceItem(DeviceModel device) {
        this.device = device;
        // A null device name is displayed as "Unknown"; the address is wrapped as it is, even when
        // null.
        this.name = new StringHolder(device.getName() != null ? device.getName() : "Unknown");
        this.address = new StringHolder(device.getAddress());
    }

    public DeviceModel getDevice() {
        return device;
    }

    @Override
    public ViewHolder getViewHolder(@NonNull View view) {
        return new ViewHolder(view);
    }

    public static DeviceItem from(DeviceModel deviceModel) {
        return new DeviceItem(deviceModel);
    }

    /**
     * Keeps the input order and makes one item per model; the input list must not be null.
     */
    public static List<DeviceItem> from(List<DeviceModel> deviceModelList) {
        List<DeviceItem> deviceItemList = new ArrayList<>();
        for (DeviceModel item : deviceModelList) deviceItemList.add(from(item));
        return deviceItemList;
    }

    @Override
    public int getLayoutRes() {
        return R.layout.view_device_item;
    }

    /**
     * This id differs from the header row's type, so the adapter does not hand a header's holder
     * to a device row.
     */
    @Override
    public int getType() {
        return R.id.device_item_id;
    }

    /**
     * Holds the views of one device row; its four fields stay null until ButterKnife.bind runs in
     * the constructor.
     */
    public static class ViewHolder extends FastAdapter.ViewHolder<DeviceItem> {

        @BindView(R.id.name_view) TextView name;
        @BindView(R.id.address_view) TextView address;
        @BindView(R.id.button_connect) public AppCompatImageButton buttonConnect;
        @BindView(R.id.button_test) public AppCompatImageButton buttonTest;

        public ViewHolder(View itemView) {
            super(itemView);
            // Binding must come before the color filters below, because buttonTest and
            // buttonConnect are null until the views are looked up.
            ButterKnife.bind(this, itemView);
            buttonTest.setColorFilter(App.getAppContext().getResources().getColor(R.color.colorAccent));
            buttonConnect.setColorFilter(App.getAppContext().getResources().getColor(R.color.colorAccent));
        }

        @Override
        public void bindView(DeviceItem item, List<Object> list) {
            StringHolder.applyTo(item.name, name);
            // applyToOrHide hides the address view when the holder has no text to show.
            StringHolder.applyToOrHide(item.address, address);

            // Only the saved device shows its connect and test buttons
            String deviceAddress = PrefUtil.get("device_address", "");
            // equals is called on the saved string, so a device whose address is null never
            // matches; the saved address must equal the device address exactly, character for
            // character.
            if (deviceAddress.equals(item.device.getAddress()))  {
                buttonConnect.setEnabled(true);
                buttonConnect.setVisibility(View.VISIBLE);
                buttonTest.setEnabled(true);
                buttonTest.setVisibility(View.VISIBLE);
            } else {
                buttonConnect.setEnabled(false);
                // INVISIBLE rather than GONE keeps the buttons' space, so every row has the same
                // layout whether or not its buttons show.
                buttonConnect.setVisibility(View.INVISIBLE);
                buttonTest.setEnabled(false);
                buttonTest.setVisibility(View.INVISIBLE);
            }
        }

        @Override
        public void unbindView(DeviceItem item) {
            // Only the texts are cleared here; the buttons keep their state until the next
            // bindView sets it again.
            name.setText(null);
            address.setText(null);
        }
    }
}
