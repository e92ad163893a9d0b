package com.veldanor.paystore.app.model;

import java.util.List;

/**
 * A text item of a print job, with the items appended after it on the same line.
 */
public class Text {

    private String align;
    private String size;
    private String style;
    private String text;
    private String rightSpace;
    private List<AppendItem> append;

    public String getAlign() {
        return align;
    }

    public String getSize() {
        return size;
    }

    public String getStyle() {
        return style;
    }

    public String getText() {
        return text;
    }

    public String getRightSpace() {
        return rightSpace;
    }

    public List<AppendItem> getAppend() {
        return append;
    }
}
