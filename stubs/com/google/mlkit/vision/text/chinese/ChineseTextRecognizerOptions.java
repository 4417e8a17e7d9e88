// Stand-in for ML Kit's ChineseTextRecognizerOptions (see ../TextRecognition.java): Chinese script, which also reads
// Latin letters and digits; tesseract's chi_sim model does the same.
package com.google.mlkit.vision.text.chinese;

import com.google.mlkit.vision.text.TextRecognizerOptionsInterface;

public class ChineseTextRecognizerOptions implements TextRecognizerOptionsInterface {
    private ChineseTextRecognizerOptions() {
    }

    @Override
    public String getTesseractLanguage() {
        return "chi_sim";
    }

    public static class Builder {
        public ChineseTextRecognizerOptions build() {
            return new ChineseTextRecognizerOptions();
        }
    }
}
