// Stand-in for ML Kit's TextRecognizerOptionsInterface (play-services-mlkit-text-recognition), for the JVM.
package com.google.mlkit.vision.text;

public interface TextRecognizerOptionsInterface {
    String getLanguageHint();
}
