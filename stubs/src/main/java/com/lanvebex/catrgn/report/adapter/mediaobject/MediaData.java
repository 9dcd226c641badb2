package com.lanvebex.catrgn.report.adapter.mediaobject;

/**
 * Stand-in for the host's media content: the bytes of an image.
 */
public abstract class MediaData {

    public abstract byte[] getBytes();

    public static MediaData fromBytes(byte[] bytes) {
        return new MediaBuf(bytes);
    }

    public static class MediaBuf extends MediaData {
        private final byte[] bytes;

        public MediaBuf(byte[] bytes) {
            this.bytes = bytes;
        }

        @Override
        public byte[] getBytes() {
            return bytes;
        }
    }
}
