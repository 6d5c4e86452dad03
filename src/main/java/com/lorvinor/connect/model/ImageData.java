/*
 * Holds a bitmap and a text string, set once in the constructor and read through getters.
 */
package com.lorvinor.connect.model;

import android.graphics.Bitmap;

public class ImageData {
    Bitmap bitmap;
    String text;
    public ImageData(Bitmap bitmap, String text) {
        this.bitmap = bitmap;
        this.text = text;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public String getText() {
        return text;
    }
}
