/*
 * Connects a LoadingDialog to its inflated layout. The constructor finds the six views by id,
 * checks their types and stores them in the dialog's fields, and unbind sets those fields back to
 * null. No click listeners are attached, so unbind has only fields to clear.
 */
package com.welmelin.aromatherapy.view;

import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.github.ybq.android.spinkit.SpinKitView;
import com.welmelin.aromatherapy.R;

public class LoadingDialog_ViewBinding implements Unbinder {
    private LoadingDialog target;

    @UiThread
    public LoadingDialog_ViewBinding(LoadingDialog target, View source) {
        this.target = target;

        // Each lookup throws an exception naming the field when the id is missing or the view is
        // of another type.
        target.content = Utils.findRequiredViewAsType(source, R.id.content, "field 'content'", AppCompatTextView.class);
        target.spinKit = Utils.findRequiredViewAsType(source, R.id.spin_kit, "field 'spinKit'", SpinKitView.class);
        target.ivSuccess = Utils.findRequiredViewAsType(source, R.id.ivSuccess, "field 'ivSuccess'", AppCompatImageView.class);
        target.ivFail = Utils.findRequiredViewAsType(source, R.id.ivFail, "field 'ivFail'", AppCompatImageView.class);
        target.ivInfo = Utils.findRequiredViewAsType(source, R.id.ivInfo, "field 'ivInfo'", AppCompatImageView.class);
        target.linearLayout = Utils.findRequiredViewAsType(source, R.id.linearLayout, "field 'linearLayout'", LinearLayout.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        LoadingDialog target = this.target;
        // target is cleared first, so calling unbind a second time throws rather than clearing the
        // fields again.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.content = null;
        target.spinKit = null;
        target.ivSuccess = null;
        target.ivFail = null;
        target.ivInfo = null;
        target.linearLayout = null;
    }
}
