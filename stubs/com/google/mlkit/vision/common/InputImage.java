// Stand-in for ML Kit's InputImage (com.google.mlkit.vision.common; ML Kit's engine is native Android code that
// cannot run here, see text/TextRecognition.java): the image handed to a recognizer. Only upright bitmaps
// (rotation 0, the one the app passes) are read by this stand-in.
package com.google.mlkit.vision.common;

import android.graphics.Bitmap;

public class InputImage {
    private final Bitmap bitmap;

    private InputImage(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public static InputImage fromBitmap(Bitmap bitmap, int rotationDegrees) {
        if (rotationDegrees != 0) {
            throw new IllegalArgumentException("Only rotation 0 is read by this stand-in: " + rotationDegrees);
        }
        return new InputImage(bitmap);
    }

    public Bitmap getBitmapInternal() {
        return bitmap;
    }
}
