// Stand-in for ML Kit's latin TextRecognizerOptions (play-services-mlkit-text-recognition), for the JVM.
package com.google.mlkit.vision.text.latin;

import com.google.mlkit.vision.text.TextRecognizerOptionsInterface;

public class TextRecognizerOptions implements TextRecognizerOptionsInterface {
    public static final TextRecognizerOptions DEFAULT_OPTIONS = new TextRecognizerOptions();

    @Override public String getLanguageHint() { return "la"; }
}
