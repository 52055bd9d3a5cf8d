package com.welmelin.aromatherapy.utils;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;

/**
 * Ripples over rounded rectangles of one colour, for dialog and button backgrounds.
 */
public class MyDrawableUtils {

    public static RippleDrawable rippleBackground(float radius, int color) {
        return ripple(new float[]{radius, radius, radius, radius, radius, radius, radius, radius}, color);
    }

    /**
     * Only the bottom-left corner is rounded: the cancel button of a dialog.
     */
    public static RippleDrawable getDialogLeftButtonDrawable(float radius, int color) {
        return ripple(new float[]{0, 0, 0, 0, 0, 0, radius, radius}, color);
    }

    /**
     * Only the bottom-right corner is rounded: the ok button of a dialog.
     */
    public static RippleDrawable getDialogRightButtonDrawable(float radius, int color) {
        return ripple(new float[]{0, 0, 0, 0, radius, radius, 0, 0}, color);
    }

    private static RippleDrawable ripple(float[] radii, int color) {
        GradientDrawable content = new GradientDrawable();
        content.setColor(color);
        content.setCornerRadii(radii);
        return new RippleDrawable(ColorStateList.valueOf(Color.LTGRAY), content, null);
    }
}
