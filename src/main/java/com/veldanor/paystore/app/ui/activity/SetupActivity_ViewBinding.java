/*
 * Connects SetupActivity's four @BindView fields and its back-button click handler to views looked
 * up under a root view, and unbind undoes this. The one-argument constructor uses the window's
 * decor view as that root. Missing views or wrong types fail at bind time.
 */
package com.veldanor.paystore.app.ui.activity;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.veldanor.paystore.app.R;
import com.pnikosis.materialishprogress.ProgressWheel;

public class SetupActivity_ViewBinding implements Unbinder {
  private SetupActivity target;

  /**
   * Keeps the back button so unbind can detach its listener.
   */
  private View view2131230759;

  @UiThread
  public SetupActivity_ViewBinding(SetupActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public SetupActivity_ViewBinding(final SetupActivity target, View source) {
    this.target = target;

    View view;
    // findRequiredViewAsType throws when the id is missing or the view has another type; the
    // quoted text names the field in that error.
    target.mHeaderView = Utils.findRequiredViewAsType(source, R.id.header_view, "field 'mHeaderView'", RelativeLayout.class);
    target.mTitleView = Utils.findRequiredViewAsType(source, R.id.title_view, "field 'mTitleView'", TextView.class);
    target.mScanView = Utils.findRequiredViewAsType(source, R.id.scan_view, "field 'mScanView'", Button.class);
    target.mProgressView = Utils.findRequiredViewAsType(source, R.id.progress_view, "field 'mProgressView'", ProgressWheel.class);
    view = Utils.findRequiredView(source, R.id.button_back, "method 'onButtonBackClick'");
    view2131230759 = view;
    // The debouncing listener drops repeat clicks until the current one has been handled, so
    // onButtonBackClick runs once per tap.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onButtonBackClick();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    SetupActivity target = this.target;
    // A second unbind throws, because target is cleared on the first call.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mHeaderView = null;
    target.mTitleView = null;
    target.mScanView = null;
    target.mProgressView = null;

    view2131230759.setOnClickListener(null);
    view2131230759 = null;
  }
}
