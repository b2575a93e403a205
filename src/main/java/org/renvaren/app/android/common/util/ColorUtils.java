package org.renvaren.app.android.common.util;

import android.graphics.Bitmap;
import android.graphics.Color;

public class ColorUtils {

    // Parses a colour such as "#RRGGBB" or a colour name; the default if empty or not a colour
    public static int parseColor(String color, int defaultColor) {
        if (color == null || color.trim().isEmpty())
            return defaultColor;
        try {
            return Color.parseColor(color.trim());
        } catch (IllegalArgumentException e) {
            return defaultColor;
        }
    }

    // Replaces (in place, on a mutable bitmap) every pixel within threshold of oldColor by newColor
    public static void replaceColor(Bitmap bitmap, int oldColor, int newColor, int threshold) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        for (int i = 0; i < pixels.length; i++) {
            int pixel = pixels[i];
            if (Math.abs(Color.red(pixel) - Color.red(oldColor)) <= threshold
                    && Math.abs(Color.green(pixel) - Color.green(oldColor)) <= threshold
                    && Math.abs(Color.blue(pixel) - Color.blue(oldColor)) <= threshold) {
                pixels[i] = (newColor & 0x00FFFFFF) | (pixel & 0xFF000000);
            }
        }
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
    }
}
