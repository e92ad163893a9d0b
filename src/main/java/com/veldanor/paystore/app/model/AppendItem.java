package com.veldanor.paystore.app.model;

/**
 * A text printed after a Text item, padded by leftSpace and rightSpace spaces.
 */
public class AppendItem {

    private String leftSpace;
    private String rightSpace;
    private String text;
    private String align;
    private String size;
    private String style;

    public String getLeftSpace() {
        return leftSpace;
    }

    public String getRightSpace() {
        return rightSpace;
    }

    public String getText() {
        return text;
    }

    public String getAlign() {
        return align;
    }

    public String getSize() {
        return size;
    }

    public String getStyle() {
        return style;
    }
}
