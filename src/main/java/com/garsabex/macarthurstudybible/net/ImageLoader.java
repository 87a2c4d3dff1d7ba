/*
 * Fetches a bitmap from a URL off the calling thread and hands it to a listener, falling back to a
 * bundled drawable. loadImage pairs a new loader, holding the URL, listener and fallback resource,
 * with a new ImageLoaderTask and starts it. The task runs load in the background and, unless it
 * was cancelled, passes the bitmap to the listener and then clears the listener.
 * cancelImageLoading and onCancelled also drop the listener, so no callback reaches a caller that
 * has stopped waiting.
 */
package com.garsabex.macarthurstudybible.net;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;

import com.garsabex.macarthurstudybible.MainApplication;
import com.garsabex.macarthurstudybible.helpers.GTYAsyncTask;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class ImageLoader
{
    private String urlString;
    private ImageLoaderListener listener;
    private int defaultImageResource;

    public static ImageLoaderTask loadImage(final String urlString, final int defaultImageResource, final ImageLoaderListener listener)
    {
        final ImageLoader loader = new ImageLoader(urlString, listener, defaultImageResource);
        final ImageLoaderTask task = new ImageLoaderTask();
        task.executeTask(loader);
        return task;
    }

    public ImageLoader(String urlString, ImageLoaderListener listener, int defaultImageResource)
    {
        this.urlString = urlString;
        this.listener = listener;
        this.defaultImageResource = defaultImageResource;
    }

    public String getUrlString()
    {
        return urlString;
    }

    public void setUrlString(String urlString)
    {
        this.urlString = urlString;
    }

    private Bitmap load()
    {
        try
        {
            // A null URL never opens a connection and yields the fallback image; a malformed URL
            // or a network error does the same through the catch below.
            if(null != this.urlString)
            {
                URL url = new URL(this.urlString);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setDoInput(true);
                connection.connect();
                InputStream input = connection.getInputStream();

                // decodeStream returns null for data it cannot decode, so in that case the
                // listener receives null rather than the fallback image.
                return BitmapFactory.decodeStream(input);
            }
            else
            {
                return loadDefaultImage();
            }
        }
        catch (IOException ex)
        {
            return loadDefaultImage();
        }
    }

    private Bitmap loadDefaultImage()
    {
        // The resource must be a bitmap drawable, because the cast fails for any other drawable
        // type.
        BitmapDrawable drawable = (BitmapDrawable) MainApplication.getAppContext().getResources().getDrawable(this.defaultImageResource);
        return drawable.getBitmap();
    }

    private void cleanup()
    {
        // Dropping the listener means the loader holds no reference to the caller once delivery or
        // cancellation is done.
        this.listener = null;
    }

    // INTERFACE USED FOR IMAGE LOADER LISTENER
    public interface ImageLoaderListener
    {
        void onImageLoaded(Bitmap bitmap);
    }

    // STATIC CLASS USED FOR ASYNC TASK
    public static class ImageLoaderTask extends GTYAsyncTask<ImageLoader, Void, Bitmap>
    {
        private ImageLoader loader;

        @Override
        protected Bitmap doInBackground(ImageLoader ... loaders)
        {
            // Only the first loader is used; it is stored only here, so the field stays null until
            // the background step starts.
            this.loader = loaders[0];
            return this.loader.load();
        }

        @Override
        protected void onPostExecute(Bitmap bitmap)
        {
            // A cancelled task never calls the listener, even if the bitmap has already arrived.
            if (!isCancelled())
            {
                if (this.loader != null)
                {
                    this.loader.listener.onImageLoaded(bitmap);
                    this.loader.cleanup();
                }
            }
        }

        @Override
        protected void onCancelled(Bitmap bitmap)
        {
            if (this.loader != null)
            {
                this.loader.cleanup();
                this.loader = null;
            }
        }

        @Override
        public String className()
        {
            return ImageLoaderTask.class.getSimpleName();
        }

        // call this if there's any reason can no longer load but still need to cleanup
        public void cancelImageLoading()
        {
            // If the task is cancelled before doInBackground runs, the loader is still null and
            // there is nothing to clear.
            if (this.loader != null)
            {
                this.loader.cleanup();
                this.loader = null;
            }

            if (!isCancelled())
            {
                // cancel(true) may interrupt the thread that is running the download.
                cancel(true);
            }
        }
    }
}
