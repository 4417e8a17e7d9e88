// Stand-in for ML Kit's TextRecognizerOptionsInterface (see TextRecognition.java): names the script to read, here
// as the tesseract language that reads it.
package com.google.mlkit.vision.text;

public interface TextRecognizerOptionsInterface {
    String getTesseractLanguage();
}
