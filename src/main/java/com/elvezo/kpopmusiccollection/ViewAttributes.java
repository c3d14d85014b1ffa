package com.elvezo.kpopmusiccollection;

/** Attribute sets the custom views read. */
final class ViewAttributes {
    static final class Styleable {
        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}
