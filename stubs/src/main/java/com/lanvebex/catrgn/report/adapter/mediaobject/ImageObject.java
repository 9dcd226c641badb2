package com.lanvebex.catrgn.report.adapter.mediaobject;

/**
 * Stand-in for the host's image result: its content in a format.
 */
public class ImageObject {
    private final MediaData data;
    private final ImageType type;

    public ImageObject(MediaData data, ImageType type) {
        this.data = data;
        this.type = type;
    }

    public MediaData getData() {
        return data;
    }
}
