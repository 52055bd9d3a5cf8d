/*
 * Notice DialogFragment with a title, a message and a single ok button, all texts read from the
 * arguments that newInstance stores. The callback is optional. setHintCallback may be skipped, and
 * pressing ok still closes the dialog. Unlike CustomFragment, its onCreate does not dismiss an
 * instance that lacks a callback, since everything it shows lives in its arguments.
 */
package com.welmelin.aromatherapy.view;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.welmelin.aromatherapy.R;
import com.welmelin.aromatherapy.utils.MyDrawableUtils;

/**
 * 公用的提示对话框，居中，只有一个确定按钮
 */
public class HintDialog extends DialogFragment {
    private HintCallback hintCallback;

    public static HintDialog newInstance(String title, String content, String okText) {
        Bundle bundle = new Bundle();
        bundle.putString("title", title);
        bundle.putString("content", content);
        bundle.putString("okText", okText);
        HintDialog hintDialog = new HintDialog();
        hintDialog.setArguments(bundle);
        return hintDialog;
    }

    /**
     * Returns this so it chains straight after newInstance.
     */
    public HintDialog setHintCallback(HintCallback hintCallback) {
        this.hintCallback = hintCallback;
        return this;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, R.style.MyDialog);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_hint, container, false);
        TextView btnOk = view.findViewById(R.id.btnOk);
        Bundle arguments = getArguments();
        if (arguments != null) {
            ((TextView) view.findViewById(R.id.tvTitle)).setText(arguments.getString("title"));
            ((TextView) view.findViewById(R.id.content)).setText(arguments.getString("content"));
            btnOk.setText(arguments.getString("okText"));
        }
        // The single button gets all four corners rounded by qb_px_4, as one white ripple.
        btnOk.setBackground(MyDrawableUtils.rippleBackground(getResources().getDimension(R.dimen.qb_px_4), Color.WHITE));
        // The callback runs first, then the dialog closes.
        btnOk.setOnClickListener(v -> {
            // A null callback is accepted here, for notices that only inform.
            if (hintCallback != null) {
                hintCallback.onOk();
            }
            dismiss();
        });
        // Back and outside taps are ignored, so the ok button is the only way out.
        setCancelable(false);
        return view;
    }

    public interface HintCallback {

        void onOk();

    }
}
