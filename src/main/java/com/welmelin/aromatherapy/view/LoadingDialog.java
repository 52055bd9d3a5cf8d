/*
 * Shows a centered status box that back press and outside taps cannot close, with a message and
 * one indicator picked by type: a spinner for loading, or an icon for success, failure or info.
 * newInstance stores the type, message and timeout in the arguments. onCreateView reads them and
 * starts an RxJava timer that waits the timeout in milliseconds, then calls the optional
 * LoadingCallback on the main thread and dismisses the dialog. onDestroyView disposes that timer
 * before unbinding the views, so a dialog closed early never fires the callback.
 */
package com.welmelin.aromatherapy.view;

import android.content.Context;
import android.graphics.drawable.RippleDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.github.ybq.android.spinkit.SpinKitView;
import com.welmelin.aromatherapy.R;
import com.welmelin.aromatherapy.utils.MyDrawableUtils;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.Disposable;

import java.util.concurrent.TimeUnit;

/**
 * 公用的加载对话框，居中
 */
public class LoadingDialog extends DialogFragment {
    /**
     * Bound in onCreateView and cleared in onDestroyView.
     */
    @BindView(R.id.content)
    AppCompatTextView content;
    @BindView(R.id.spin_kit)
    SpinKitView spinKit;
    @BindView(R.id.ivSuccess)
    AppCompatImageView ivSuccess;
    @BindView(R.id.ivFail)
    AppCompatImageView ivFail;
    @BindView(R.id.ivInfo)
    AppCompatImageView ivInfo;
    @BindView(R.id.linearLayout)
    LinearLayout linearLayout;
    private Unbinder bind;
    private Context context;
    /**
     * The timeout timer, disposed in onDestroyView.
     */
    private Disposable subscribe;
    /**
     * Optional and not kept in the arguments, so a re-created dialog still times out but reports
     * to no one.
     */
    private LoadingCallback loadingCallback;
    /**
     * Values for the type argument; each selects one indicator in onCreateView.
     */
    public static final int TYPE_LOADING = 1;//加载
    public static final int TYPE_SUCCESS = 2;//成功
    public static final int TYPE_FAIL = 3;//失败
    public static final int TYPE_INFO = 4;//信息

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    public LoadingDialog setLoadingCallback(LoadingCallback loadingCallback) {
        this.loadingCallback = loadingCallback;
        return this;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, R.style.MyDialog);
    }

    /**
     * timeOut is in milliseconds: 2000 closes the dialog two seconds after its view is created.
     */
    public static LoadingDialog newInstance(int type, String content, int timeOut) {
        Bundle bundle = new Bundle();
        bundle.putString("content", content);
        bundle.putInt("type", type);
        bundle.putInt("timeOut", timeOut);
        LoadingDialog loadingDialog = new LoadingDialog();
        loadingDialog.setArguments(bundle);
        return loadingDialog;
    }


    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_loading, container, false);
        bind = ButterKnife.bind(this, view);
        Bundle arguments = getArguments();
        if (arguments != null) {
            content.setText(arguments.getString("content"));
            int type = arguments.getInt("type");
            // A type outside 1 to 4 leaves every indicator's visibility as inflated.
            switch (type) {
                case TYPE_LOADING:
                    spinKit.setVisibility(View.VISIBLE);
                    break;
                case TYPE_SUCCESS:
                    ivSuccess.setVisibility(View.VISIBLE);
                    break;
                case TYPE_FAIL:
                    ivFail.setVisibility(View.VISIBLE);
                    break;
                case TYPE_INFO:
                    ivInfo.setVisibility(View.VISIBLE);
                    break;
            }

            // With no arguments, no timer starts, and the dialog stays open until it is dismissed
            // elsewhere.
            this.subscribe = Observable.timer(arguments.getInt("timeOut"), TimeUnit.MILLISECONDS)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(aLong -> {
                        if (this.loadingCallback != null) {
                            this.loadingCallback.onTimeOut();
                        }
                        // dismissAllowingStateLoss still works after the activity has saved its
                        // state, where a plain dismiss would throw.
                        this.dismissAllowingStateLoss();
                    });
        }

        // The box background is a ripple built by MyDrawableUtils from the qb_px_8 dimension and
        // the translucent black color.
        RippleDrawable rippleDrawable = MyDrawableUtils.rippleBackground(context.getResources().getDimension(R.dimen.qb_px_8), ContextCompat.getColor(context, R.color.colorBlackTransparent));
        linearLayout.setBackground(rippleDrawable);
        setCancelable(false);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Disposing before unbind stops a pending timeout from calling the callback or dismissing
        // after the views are gone.
        if (this.subscribe != null) {
            this.subscribe.dispose();
        }
        bind.unbind();
    }

    /**
     * Called once when the timeout elapses, just before the dialog dismisses itself.
     */
    public interface LoadingCallback {

        void onTimeOut();

    }

}
