package net.garrimex.utils;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.TextView;

/** Colours and backgrounds of the customer-service screens. */
public class Styles {

    /** The colour ("#RRGGBB") with the given opacity, 0 to 1. */
    public static int getColorWithAlpha(String color, float alpha) {
        int rgb = Color.parseColor(color);
        return Color.argb(Math.round(alpha * 255), Color.red(rgb), Color.green(rgb), Color.blue(rgb));
    }

    /** A plain background of the colour with corners of the given radius in pixels. */
    public static Drawable getDrawable(int color, int radius) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(radius);
        return drawable;
    }

    public static void reRenderTextView(TextView textView, String text) {
        textView.setText(text);
    }

    public static void reRenderTextView(TextView textView, String text, int color) {
        textView.setText(text);
        textView.setTextColor(color);
    }

    public static boolean isLayoutRtl(View view) {
        return view.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
    }
}
