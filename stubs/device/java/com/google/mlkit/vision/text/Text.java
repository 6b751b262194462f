// Stand-in for ML Kit's Text (play-services-mlkit-text-recognition), for the JVM.
package com.google.mlkit.vision.text;

import java.util.ArrayList;
import java.util.List;

public class Text {
    private final String text;
    private final List<Object> blocks;

    public Text(String text, List blocks) {
        this.text = text;
        this.blocks = new ArrayList<Object>(blocks);
    }

    public String getText() { return text; }
}
