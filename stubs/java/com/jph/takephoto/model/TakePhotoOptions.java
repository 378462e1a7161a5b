/*
 * Stand-in for com.jph.takephoto.model.TakePhotoOptions of the TakePhoto library (not served by
 * any Maven registry): whether a picked picture is turned upright from its EXIF data. There is no
 * own gallery here, so setWithOwnGallery changes nothing: the system picker is used.
 */
package com.jph.takephoto.model;

public class TakePhotoOptions {
    private boolean correctImage;

    public boolean isCorrectImage() {
        return correctImage;
    }

    public static class Builder {
        private final TakePhotoOptions options = new TakePhotoOptions();

        public Builder setWithOwnGallery(boolean withOwnGallery) {
            return this;
        }

        public Builder setCorrectImage(boolean correctImage) {
            options.correctImage = correctImage;
            return this;
        }

        public TakePhotoOptions create() {
            return options;
        }
    }
}
