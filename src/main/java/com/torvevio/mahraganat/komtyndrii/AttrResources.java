package com.torvevio.mahraganat.komtyndrii;

/**
 * The app's styleable attribute arrays under the names the views read them by.
 */
public class AttrResources {

    public static class Styleable {

        /**
         * AspectRatioImageView's attributes; the indices it reads are the constants below.
         */
        public static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
        /** 0: bit set, 1 fits height to width, 2 fits width to height, 3 fits inside both. */
        public static final int AspectRatioImageView_adjust = R.styleable.AspectRatioImageView_arivAdjust;
        /** 1: fraction of the anchor's height to use. */
        public static final int AspectRatioImageView_heightRatio = R.styleable.AspectRatioImageView_arivHeightRatio;
        /** 2: id of the ancestor the ratios refer to. */
        public static final int AspectRatioImageView_ratioAnchor = R.styleable.AspectRatioImageView_arivRatioAnchor;
        /** 3: fraction of the anchor's width to use. */
        public static final int AspectRatioImageView_widthRatio = R.styleable.AspectRatioImageView_arivWidthRatio;
    }
}
