package it.lannorio.fastnewsreader.Images;

import android.widget.ImageView;

/**
 * An image url and the list row's ImageView that waits for it.
 */
public class PhotoToLoad {
    public String url;
    public ImageView imageView;

    public PhotoToLoad(String url, ImageView imageView) {
        this.url = url;
        this.imageView = imageView;
    }
}
