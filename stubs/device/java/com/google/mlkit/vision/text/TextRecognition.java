// Stand-in for ML Kit's TextRecognition (play-services-mlkit-text-recognition), for the JVM.
package com.google.mlkit.vision.text;

import com.google.android.gms.tasks.Tasks;
import java.util.Collections;

/** The on-device model does not run here, so every image reads as no text (an empty Text). */
public class TextRecognition {
    public static TextRecognizer getClient(TextRecognizerOptionsInterface options) {
        return new TextRecognizer() {
            private volatile boolean closed;

            @Override public com.google.android.gms.tasks.Task<Text> process(com.google.mlkit.vision.common.InputImage image) {
                if (closed) return Tasks.forException(new IllegalStateException("This detector is already closed!"));
                return Tasks.forResult(new Text("", Collections.emptyList()));
            }

            @Override public void close() { closed = true; }
        };
    }
}
