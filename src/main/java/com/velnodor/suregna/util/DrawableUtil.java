package com.velnodor.suregna.util;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;

/**
 * Backgrounds built in code.
 */
public class DrawableUtil {

    private static final float CORNER_DP = 4f;

    /**
     * Rounded rectangle filled with the ARGB color, used behind result labels.
     */
    public static Drawable getShapeDrawable(int color) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.RECTANGLE);
        drawable.setCornerRadius(CORNER_DP * Resources.getSystem().getDisplayMetrics().density);
        drawable.setColor(color);
        return drawable;
    }
}
