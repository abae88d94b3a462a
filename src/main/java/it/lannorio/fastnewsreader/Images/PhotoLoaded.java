package it.lannorio.fastnewsreader.Images;

import android.graphics.Bitmap;

/**
 * A loaded image, null when it failed, sent to the main screen with message 77 (UPDATE_IMAGE).
 */
public class PhotoLoaded {
    public PhotoToLoad photoToLoad;
    public Bitmap bitmap;

    public PhotoLoaded(PhotoToLoad photoToLoad, Bitmap bitmap) {
        this.photoToLoad = photoToLoad;
        this.bitmap = bitmap;
    }
}
