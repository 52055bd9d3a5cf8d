/*
 * Confirmation DialogFragment with a message, a cancel button and an ok button, whose texts come
 * from the arguments that newInstance packs. A caller builds it with newInstance, attaches a
 * CustomCallback through the chained setCustomCallback, then shows it. Each button passes the
 * fragment itself to the callback, and the buttons never dismiss it themselves. Because back
 * presses and outside taps are also disabled, the callback must close the dialog.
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
 * 公用的确认对话框，居中；关闭由回调决定
 */
public class CustomFragment extends DialogFragment {
    private CustomCallback customCallback;

    /**
     * The texts go into the arguments Bundle, which is kept when the framework re-creates the
     * fragment; the callback field is not.
     */
    public static CustomFragment newInstance(String content, String cancelText, String okText) {
        Bundle bundle = new Bundle();
        bundle.putString("content", content);
        bundle.putString("cancelText", cancelText);
        bundle.putString("okText", okText);
        CustomFragment customFragment = new CustomFragment();
        customFragment.setArguments(bundle);
        return customFragment;
    }

    /**
     * Returns this so the call can be chained after newInstance, before show.
     */
    public CustomFragment setCustomCallback(CustomCallback customCallback) {
        this.customCallback = customCallback;
        return this;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, R.style.MyDialog);
        // Re-created by the framework (rotation, restore), it has lost its callback.
        if (customCallback == null) dismiss();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_custom, container, false);
        TextView btnCancel = view.findViewById(R.id.btnCancel);
        TextView btnOk = view.findViewById(R.id.btnOk);
        Bundle arguments = getArguments();
        if (arguments != null) {
            ((TextView) view.findViewById(R.id.content)).setText(arguments.getString("content"));
            btnCancel.setText(arguments.getString("cancelText"));
            btnOk.setText(arguments.getString("okText"));
        }
        // The qb_px_4 radius rounds only the cancel button's bottom-left corner and the ok
        // button's bottom-right corner, each drawn white under a light-grey ripple.
        float radius = getResources().getDimension(R.dimen.qb_px_4);
        btnCancel.setBackground(MyDrawableUtils.getDialogLeftButtonDrawable(radius, Color.WHITE));
        btnOk.setBackground(MyDrawableUtils.getDialogRightButtonDrawable(radius, Color.WHITE));
        // The listeners call customCallback with no null check, so setCustomCallback has to be
        // called before the dialog is shown.
        btnCancel.setOnClickListener(v -> customCallback.onCancel(this));
        btnOk.setOnClickListener(v -> customCallback.onOk(this));
        // Not cancelable, so back and outside taps do nothing and only the callback decides when
        // it closes.
        setCancelable(false);
        return view;
    }

    public interface CustomCallback {

        void onCancel(CustomFragment customFragment);

        void onOk(CustomFragment customFragment);

    }
}
