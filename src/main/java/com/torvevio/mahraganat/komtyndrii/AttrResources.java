package com.torvevio.mahraganat.komtyndrii;

/**
 * The app's styleable attribute arrays under the names the views read them by.
 */
public class AttrResources {

    public static class Styleable {

        /** AspectRatioImageView's attributes, in the index order it reads them (0..3). */
        public static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}
