package com.veldanor.paystore.app.model;

/**
 * An image item of a print job: a "data:image/jpg;base64," URL.
 */
public class Image {

    private String imageUrl;

    public String getImageUrl() {
        return imageUrl;
    }
}
