/*
 * Shows a centered text-input dialog that back press and outside taps cannot close. The title,
 * hint and button labels come from the arguments bundle built by newInstance. The length limit,
 * allowed characters and prefilled text come from chained setters, which must run before the view
 * is created. onCreateView reads both sources, applies the filters and prefill, and styles the
 * buttons, and onStart sizes the window and hooks the field's tap. Button taps go through the
 * generated binding to onViewClicked, which hands the dialog and the typed text to the
 * InputCallback, so closing the dialog is up to the callback.
 */
package com.welmelin.aromatherapy.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.method.DigitsKeyListener;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.DialogFragment;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.welmelin.aromatherapy.R;
import com.welmelin.aromatherapy.utils.MyDrawableUtils;

/**
 * 公用的输入对话框，居中
 */
public class InputDialog extends DialogFragment {
    /**
     * Filled by the generated binding in onCreateView and set back to null in onDestroyView, so
     * these four views are usable only between those two calls.
     */
    @BindView(R.id.etContent)
    EditText etContent;
    @BindView(R.id.btnCancel)
    AppCompatButton btnCancel;
    @BindView(R.id.btnOk)
    AppCompatButton btnOk;
    @BindView(R.id.tvTitle)
    AppCompatTextView tvTitle;
    private String title;
    private String content;
    private String cancelText;
    private String okText;
    /**
     * Kept from onAttach; onCreateView reads resources through it.
     */
    private Context context;
    /**
     * Returned by ButterKnife.bind; onDestroyView calls unbind on it to clear the view fields.
     */
    private Unbinder bind;
    private InputCallback inputCallback;
    /**
     * Stays 0 unless setMaxLength is called, and a LengthFilter of 0 accepts no characters, so
     * callers need to set it.
     */
    private int maxLength;
    private boolean isIDCard = false;//是否是身份证号码
    /**
     * When non-empty, replaces the key listener chosen by isIDCard.
     */
    private String mDigits;
    private String text = "";

    /**
     * Public so the framework can re-create the dialog; callers go through newInstance and the
     * chained setters below.
     */
    public InputDialog() {
    }

    /**
     * Required, because onStart and onViewClicked call it without a null check.
     */
    public InputDialog setInputCallback(InputCallback inputCallback) {
        this.inputCallback = inputCallback;
        return this;
    }

    public InputDialog setMaxLength(int maxLength) {
        this.maxLength = maxLength;
        return this;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null) {
            DisplayMetrics dm = new DisplayMetrics();
            if (getActivity() != null) {
                getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
                // With a display 1080 px wide, the window becomes 864 px wide.
                if (null != dialog.getWindow()) {
                    //宽度设为屏幕0.8, 高度设为自适应
                    dialog.getWindow().setLayout((int) (dm.widthPixels * 0.8), WindowManager.LayoutParams.WRAP_CONTENT);
                }
            }
        }

        // Runs on every start and replaces any earlier listener; each tap on the field asks the
        // callback to show the keyboard.
        etContent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                inputCallback.onClickShowKeyBoard();
                Log.e("keyaa", "===");
            }
        });
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, R.style.MyDialog);
        // Re-created by the framework (rotation, restore), it has lost its callback and setters.
        if (inputCallback == null) dismiss();
    }

    /**
     * The four strings go into the arguments bundle, which the framework keeps when it re-creates
     * the dialog, unlike the fields set by the chained setters.
     */
    public static InputDialog newInstance(String title, String content, String cancelText, String okText) {
        Bundle bundle = new Bundle();
        bundle.putString("content", content);
        bundle.putString("title", title);
        bundle.putString("cancelText", cancelText);
        bundle.putString("okText", okText);
        InputDialog inputDialog = new InputDialog();
        inputDialog.setArguments(bundle);
        return inputDialog;
    }


    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_input, container, false);
        bind = ButterKnife.bind(this, view);
        // With null arguments, the title, hint and labels stay as inflated.
        Bundle arguments = getArguments();
        if (arguments != null) {
            content = arguments.getString("content");
            cancelText = arguments.getString("cancelText");
            okText = arguments.getString("okText");
            title = arguments.getString("title");
            etContent.setHint(content);
            btnCancel.setText(cancelText);
            btnOk.setText(okText);
            tvTitle.setText(title);
        }
        etContent.requestFocus();

        //设置输入框内容长度
        etContent.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});

        //身份证号码只允许输入数字和X
        if (isIDCard) {
            etContent.setKeyListener(DigitsKeyListener.getInstance("0123456789Xx"));
        }

        // Applied after the ID-card listener, so a non-empty digit set wins: with isIDCard true
        // and digits "123", only 1, 2 and 3 can be typed.
        if (!TextUtils.isEmpty(mDigits)) {
            etContent.setKeyListener(DigitsKeyListener.getInstance(mDigits));
        }

        //是否回显
        if (!TextUtils.isEmpty(text)) {
            // setText passes through the length filter, so prefill longer than maxLength is cut.
            // With maxLength 18 and 20 characters, 18 remain, setSelection(20) throws, and the
            // catch puts the cursor at 18 instead.
            etContent.setText(text);
            try {
                etContent.setSelection(text.length());
            } catch (Exception e) {
                etContent.setSelection(maxLength);
            }
        }

        // Both buttons get white backgrounds built by MyDrawableUtils from the qb_px_4 dimension,
        // one drawable per side.
        float radius = context.getResources().getDimension(R.dimen.qb_px_4);
        btnOk.setBackgroundDrawable(MyDrawableUtils.getDialogRightButtonDrawable(radius, Color.WHITE));
        btnCancel.setBackgroundDrawable(MyDrawableUtils.getDialogLeftButtonDrawable(radius, Color.WHITE));
        // Back press and outside taps leave the dialog open; closing is left to the callback.
        setCancelable(false);

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clears the bound view fields and button listeners; a second unbind on the same binding
        // throws.
        bind.unbind();
    }

    /**
     * Neither branch dismisses the dialog; the callback receives it so it can. onOk passes the
     * field text as typed, without trimming or checks.
     */
    @OnClick({R.id.btnCancel, R.id.btnOk})
    public void onViewClicked(View view) {
        switch (view.getId()) {
            case R.id.btnCancel:
                inputCallback.onCancel(this);
                break;
            case R.id.btnOk:
                inputCallback.onOk(this, etContent.getText().toString());
                break;
        }
    }

    //是否是身份证号码
    public InputDialog isIDCard(boolean isIDCard) {
        this.isIDCard = isIDCard;
        return this;
    }

    /**
     * Characters the field will accept, passed to DigitsKeyListener; read only in onCreateView, so
     * set it before showing.
     */
    public InputDialog setDigits(String digits) {
        this.mDigits = digits;
        return this;
    }

    /**
     * Implemented by the caller; each method is invoked from a view click listener on the UI
     * thread.
     */
    public interface InputCallback {

        void onClickShowKeyBoard();

        void onCancel(InputDialog inputDialog);

        void onOk(InputDialog inputDialog, String input);

    }

    //是否回显
    public InputDialog setText(String text) {
        // When the view is created, this text is shown in the field with the cursor placed after
        // it.
        this.text = text;
        return this;
    }
}
