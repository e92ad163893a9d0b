package com.veldanor.paystore.app.model;

/**
 * One item of a print job, read by Gson from the "data" JSON array: a text, an image, or else a
 * blank line. cutPaper "true" cuts the paper after the item.
 */
public class PrintData {

    private String line;
    private String cutPaper;
    private Text text;
    private Image image;

    public String getLine() {
        return line;
    }

    public String getCutPaper() {
        return cutPaper;
    }

    public Text getText() {
        return text;
    }

    public Image getImage() {
        return image;
    }
}
