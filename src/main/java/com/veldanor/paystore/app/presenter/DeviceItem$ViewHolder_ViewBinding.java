/*
 * Wires a DeviceItem.ViewHolder to the views of one inflated device row and later clears those
 * references. The constructor finds each required view in the source view by id and stores it in
 * the holder's fields. unbind nulls the same four fields and may run only once for each binding.
 */
package com.veldanor.paystore.app.presenter;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.AppCompatImageButton;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.veldanor.paystore.app.R;

public class DeviceItem$ViewHolder_ViewBinding implements Unbinder {
  private DeviceItem.ViewHolder target;

  @UiThread
  public DeviceItem$ViewHolder_ViewBinding(DeviceItem.ViewHolder target, View source) {
    this.target = target;

    // findRequiredViewAsType throws when the id is absent or the view is not of the requested
    // class, and the quoted field name appears in that error.
    target.name = Utils.findRequiredViewAsType(source, R.id.name_view, "field 'name'", TextView.class);
    target.address = Utils.findRequiredViewAsType(source, R.id.address_view, "field 'address'", TextView.class);
    target.buttonConnect = Utils.findRequiredViewAsType(source, R.id.button_connect, "field 'buttonConnect'", AppCompatImageButton.class);
    target.buttonTest = Utils.findRequiredViewAsType(source, R.id.button_test, "field 'buttonTest'", AppCompatImageButton.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    DeviceItem.ViewHolder target = this.target;
    // A second unbind throws instead of passing silently, because the first call set target to
    // null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.name = null;
    target.address = null;
    target.buttonConnect = null;
    target.buttonTest = null;
  }
}
