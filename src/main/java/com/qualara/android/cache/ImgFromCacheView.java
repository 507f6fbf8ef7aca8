/*
 * Shows a bitmap for a URL by asking the ImageCache that dbCacheType selects for a bitmap it
 * already holds, and otherwise by starting an asynchronous load. The load's callback posts its
 * result to the main thread. The url field records what the view wants now: load and showResource
 * replace it and cancel any pending request, and showResult compares against it. clipPath is
 * rebuilt as a rounded rectangle of the view's size on every size change.
 */
package com.qualara.android.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ImageView;

/**
 * ImageView that shows a thumbnail through the image caches of ImageCacheHolder.
 * Results that arrive for a url the view no longer shows are dropped.
 */
public class ImgFromCacheView extends ImageView
{
    private static final String LOGTAG = ImgFromCacheView.class.getSimpleName();
    private static final float CORNER_RADIUS_DIP = 5f;

    protected Path clipPath = new Path();
    /**
     * Callbacks go through this main-looper handler, so showResult and the view setters run on the
     * main thread whichever thread reports the load.
     */
    private final Handler uiHandler = new Handler(Looper.getMainLooper());
    private final ImageCache.ImageCacheCallback callback = new ImageCache.ImageCacheCallback()
    {
        public void imageLoadStarted(String url)
        {
        }

        public void imageLoadFailed(final String url, int errorCode)
        {
            // A failure is shown as a null bitmap, which clears the image if the URL still
            // matches.
            Log.w(LOGTAG, "image load failed (" + errorCode + ") " + url);
            uiHandler.post(new Runnable()
            {
                public void run()
                {
                    showResult(url, null);
                }
            });
        }

        public void imageLoadCompleted(final String url, final Bitmap bitmap)
        {
            uiHandler.post(new Runnable()
            {
                public void run()
                {
                    showResult(url, bitmap);
                }
            });
        }

        public void imageLoadCancelled(String url)
        {
        }
    };

    private String url;
    /**
     * The -1 width and height reach the cache unchanged until a recycle overload that takes a size
     * sets them.
     */
    private int width = -1;
    private int height = -1;
    /**
     * -1 selects the thumbs cache in ImageCacheHolder.getInstanceByDBType.
     */
    private int dbCacheType = -1;
    /**
     * Non-null only while a load for url is pending. cancelRequest clears it, and so does
     * showResult when the result is applied.
     */
    private ImageCache.ImageCacheRequestController controller;

    public ImgFromCacheView(Context ctx)
    {
        super(ctx);
    }

    public ImgFromCacheView(Context ctx, AttributeSet attrs)
    {
        this(ctx, attrs, 0);
    }

    public ImgFromCacheView(Context ctx, AttributeSet attrs, int defStyle)
    {
        super(ctx, attrs, defStyle);
    }

    public void setDBCacheType(int dbCacheType)
    {
        this.dbCacheType = dbCacheType;
    }

    public synchronized void recycle(String imgUrl)
    {
        load(imgUrl);
    }

    public synchronized void recycle(String imgUrl, int width, int height)
    {
        // The size stays in the fields, so later recycle(String) calls reuse it.
        this.width = width;
        this.height = height;
        load(imgUrl);
    }

    public synchronized void recycle(int resId)
    {
        showResource(resId);
    }

    public synchronized void recycle(int resId, int width, int height)
    {
        this.width = width;
        this.height = height;
        showResource(resId);
    }

    private void cancelRequest()
    {
        if (controller != null)
        {
            controller.cancel();
            controller = null;
        }
    }

    private void showResource(int resId)
    {
        cancelRequest();
        url = null;
        setImageResource(resId);
    }

    private void load(String imgUrl)
    {
        // Skips a second request for a URL that is still loading. A URL whose bitmap is already
        // shown has a null controller, so it goes through the cache lookup again.
        if (imgUrl != null && imgUrl.equals(url) && controller != null)
        {
            return; // already on its way
        }
        cancelRequest();
        url = imgUrl;
        if (imgUrl == null)
        {
            // A null URL clears the image and leaves no request pending.
            setImageDrawable(null);
            return;
        }
        ImageCache cache = ImageCacheHolder.getInstanceByDBType(dbCacheType);
        Bitmap b = cache.getBitmap(imgUrl, width, height);
        if (b != null)
        {
            setImageBitmap(b);
            return;
        }
        // Clears the previous picture while the load runs, so a reused view does not keep showing
        // another URL's image.
        setImageDrawable(null);
        controller = cache.loadImage(imgUrl, callback, width, height);
    }

    /**
     * Shares the lock of the recycle methods. Example: recycle("a") then recycle("b") before a
     * finishes; a's posted result finds url equal to "b" and is ignored.
     */
    private synchronized void showResult(String resultUrl, Bitmap bitmap)
    {
        if (!resultUrl.equals(url))
        {
            return;
        }
        controller = null;
        setImageBitmap(bitmap);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        super.onSizeChanged(w, h, oldw, oldh);
        // Example: at density 2.0 the 5 dip radius becomes 10 px.
        float r = CORNER_RADIUS_DIP * getResources().getDisplayMetrics().density;
        clipPath.reset();
        clipPath.addRoundRect(new RectF(0, 0, w, h), r, r, Path.Direction.CW);
    }
}
