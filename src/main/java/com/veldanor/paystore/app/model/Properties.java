package com.veldanor.paystore.app.model;

/**
 * Settings of a print job, read by Gson from the "properties" JSON: the text charset and the
 * paper width in dots that images are scaled to.
 */
public class Properties {

    private String charset;
    private String paperWidth;

    public String getCharset() {
        return charset;
    }

    public String getPaperWidth() {
        return paperWidth;
    }
}
