/*
 * Connects an InputDialog to its inflated layout. The constructor looks up each view by id, casts
 * it, stores it in the dialog's fields and routes both buttons' clicks to onViewClicked, and
 * unbind reverses all of that. ButterKnife.bind in InputDialog creates this binding and returns it
 * as the Unbinder that onDestroyView calls.
 */
package com.welmelin.aromatherapy.view;

import android.view.View;
import android.widget.EditText;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatTextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.welmelin.aromatherapy.R;

public class InputDialog_ViewBinding implements Unbinder {
    private InputDialog target;

    /**
     * Kept so unbind can still remove the click listeners after the dialog's own fields are
     * cleared.
     */
    private View viewBtnCancel;
    private View viewBtnOk;

    @UiThread
    public InputDialog_ViewBinding(InputDialog target, View source) {
        this.target = target;

        View view;
        // The required lookups throw when the id is missing or the view has another type, naming
        // the field in the message.
        target.etContent = Utils.findRequiredViewAsType(source, R.id.etContent, "field 'etContent'", EditText.class);
        view = Utils.findRequiredView(source, R.id.btnCancel, "field 'btnCancel' and method 'onViewClicked'");
        target.btnCancel = Utils.castView(view, R.id.btnCancel, "field 'btnCancel'", AppCompatButton.class);
        viewBtnCancel = view;
        // DebouncingOnClickListener drops a click that comes right after another, so a quick
        // double tap calls onViewClicked once.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clicked) {
                target.onViewClicked(clicked);
            }
        });
        view = Utils.findRequiredView(source, R.id.btnOk, "field 'btnOk' and method 'onViewClicked'");
        target.btnOk = Utils.castView(view, R.id.btnOk, "field 'btnOk'", AppCompatButton.class);
        viewBtnOk = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clicked) {
                target.onViewClicked(clicked);
            }
        });
        target.tvTitle = Utils.findRequiredViewAsType(source, R.id.tvTitle, "field 'tvTitle'", AppCompatTextView.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        InputDialog target = this.target;
        // Clearing target first makes a second unbind fail with an exception instead of running
        // twice.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.etContent = null;
        target.btnCancel = null;
        target.btnOk = null;
        target.tvTitle = null;

        viewBtnCancel.setOnClickListener(null);
        viewBtnCancel = null;
        viewBtnOk.setOnClickListener(null);
        viewBtnOk = null;
    }
}
