package com.lanvebex.catrgn.report.adapter.mediaobject;

/**
 * Stand-in for the host's image formats.
 */
public enum ImageType {
    SVG
}
