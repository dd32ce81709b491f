package com.ralsavo.android.planetformula;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.DisplayMetrics;
import android.view.View;

import java.util.Date;

public class Utils {

    /**
     * Whole units ("second", "minute", "hour" or "day") from the given time in millis to now.
     */
    public int getAge(long time, String unit) {
        long millis = new Date().getTime() - time;
        switch (unit) {
            case "second":
                return (int) (millis / 1000);
            case "minute":
                return (int) (millis / (60 * 1000));
            case "day":
                return (int) (millis / (24 * 60 * 60 * 1000));
            default: // hour
                return (int) (millis / (60 * 60 * 1000));
        }
    }

    public float getDefaultDensity() {
        return DisplayMetrics.DENSITY_DEFAULT;
    }

    /**
     * The view's left edge in its root view.
     */
    public int getRelativeLeft(View view) {
        if (!(view.getParent() instanceof View) || view.getParent() == view.getRootView()) {
            return view.getLeft();
        }
        return view.getLeft() + getRelativeLeft((View) view.getParent());
    }

    public int getRelativeTop(View view) {
        if (!(view.getParent() instanceof View) || view.getParent() == view.getRootView()) {
            return view.getTop();
        }
        return view.getTop() + getRelativeTop((View) view.getParent());
    }

    /**
     * The text drawn in white into a bitmap just big enough to hold it. A text that measures
     * empty still gets a bitmap of at least one pixel by textSize.
     */
    public Bitmap textAsBitmap(String text, Typeface typeface, int textSize) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTypeface(typeface);
        paint.setTextSize(textSize);
        paint.setColor(Color.WHITE);
        paint.setTextAlign(Paint.Align.LEFT);
        float baseline = -paint.ascent();
        int width = Math.max(1, (int) (paint.measureText(text) + 0.5f));
        int height = Math.max(textSize, (int) (baseline + paint.descent() + 0.5f));
        Bitmap image = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(image);
        canvas.drawText(text, 0, baseline, paint);
        return image;
    }
}
