/*
 * A button whose XML constructor uses the theme's buttonStyle and removes the press state
 * animation; the one- and three-argument constructors keep the default animator.
 */
package com.welmelin.aromatherapy.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

import com.welmelin.aromatherapy.R;

public class MyButton extends AppCompatButton {
    public MyButton(Context context) {
        super(context);
    }

    public MyButton(Context context, AttributeSet attrs) {
        super(context, attrs, R.attr.buttonStyle);
        //去掉按钮默认的状态切换动画
        this.setStateListAnimator(null);
    }

    public MyButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
