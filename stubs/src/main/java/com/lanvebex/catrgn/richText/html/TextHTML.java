package com.lanvebex.catrgn.richText.html;

/**
 * Stand-in for the host's rich text result: HTML text.
 */
public class TextHTML {
    private final String text;

    public TextHTML(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
