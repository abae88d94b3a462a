/*
 * DisplayImage tags the ImageView with its url, shows the stub and queues a download on a pool of
 * three threads. Each result is wrapped in PhotoLoaded and sent as message 77 through
 * Globals.mMessenger, so the receiver can use imageViewReused to drop images for rows recycled in
 * the meantime. GetImage decodes twice: first only the bounds, then with a power-of-two sample
 * size.
 */
package it.lannorio.fastnewsreader.Images;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;
import android.widget.ImageView;

import it.lannorio.fastnewsreader.Globals.Globals;
import it.lannorio.fastnewsreader.utils.Utils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads images scaled down to about size pixels; the list rows get theirs in the background,
 * through Globals' messenger.
 */
public class ImageLoader {

    private int stubId;
    private int size;
    private ExecutorService executor = Executors.newFixedThreadPool(3);

    public ImageLoader(Context ctxt, int stubId, int errorId, int size) {
        this.stubId = stubId;
        this.size = size;
    }

    public void DisplayImage(final String url, ImageView imageView) {
        // The tag records the url this row now wants; imageViewReused compares against it once the
        // download is done.
        imageView.setTag(url);
        imageView.setImageResource(stubId);
        final PhotoToLoad p = new PhotoToLoad(url, imageView);
        executor.submit(new Runnable() {
            @Override
            public void run() {
                Message msg = Message.obtain(null, 77, new PhotoLoaded(p, GetImage(url)));
                try {
                    Globals.getInstance().mMessenger.send(msg);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Downloads and decodes the image, null on failure.
     */
    public Bitmap GetImage(String url) {
        try {
            byte[] data = Utils.download(url);
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(data, 0, data.length, bounds);
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inSampleSize = 1;
            // Doubles the sample size while both halved sides stay at least size; for example,
            // 1000x600 with size 100 stops at 4 (250x150), since 8 would give 125x75.
            while (bounds.outWidth / (opts.inSampleSize * 2) >= size && bounds.outHeight / (opts.inSampleSize * 2) >= size)
                opts.inSampleSize *= 2;
            return BitmapFactory.decodeByteArray(data, 0, data.length, opts);
        } catch (Exception e) {
            Log.d("FASTNEWS IMG", "Can't load " + url + ": " + e);
            return null;
        }
    }

    /**
     * True when the ImageView now waits for another image.
     */
    public boolean imageViewReused(PhotoToLoad photoToLoad) {
        // A null tag, set for rows without an image, also counts as reused.
        return !photoToLoad.url.equals(photoToLoad.imageView.getTag());
    }
}
