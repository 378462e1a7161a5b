/*
 * Stand-in for com.jph.takephoto.model.TImage of the TakePhoto library (not served by any Maven
 * registry): the paths of the cropped picture and of its compressed form (the same file when the
 * raw one is not kept).
 */
package com.jph.takephoto.model;

public class TImage {
    private final String originalPath;
    private final String compressPath;

    public TImage(String originalPath, String compressPath) {
        this.originalPath = originalPath;
        this.compressPath = compressPath;
    }

    public String getOriginalPath() {
        return originalPath;
    }

    public String getCompressPath() {
        return compressPath;
    }
}
