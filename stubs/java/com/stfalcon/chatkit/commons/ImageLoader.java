/*
 * Stand-in for ChatKit's ImageLoader (com.github.stfalcon:chatkit), written for this project:
 * the two-argument callback the lists use to put a picture from a URL into an ImageView.
 */
package com.stfalcon.chatkit.commons;

import android.widget.ImageView;

/**
 * Loads the image at {@code url} into {@code imageView}; the app supplies the loading (Picasso).
 */
public interface ImageLoader {
    void loadImage(ImageView imageView, String url);
}
