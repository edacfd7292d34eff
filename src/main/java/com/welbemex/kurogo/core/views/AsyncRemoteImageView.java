/*
 * An ImageView that shows a remote image by URL. It tries an in-memory bitmap cache first, then
 * the URL's on-disk cache file; otherwise it registers with RemoteImageLoader and shows a static
 * src drawable or a delayed loading animation while the load is pending. The loading flag and
 * attachment state decide registration: the view registers only while attached, re-registers on
 * attach if a load is pending, and unregisters on detach.
 */
package com.welbemex.kurogo.core.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.widget.ImageView;

import java.io.File;

import unnamed.DrawableResources;
import unnamed.KurogoUrl;
import unnamed.LruMap;
import unnamed.RemoteImageLoader;
import unnamed.ImageTarget;

public class AsyncRemoteImageView extends ImageView implements ImageTarget {
    private String url;
    private LruMap bitmapCache;
    /**
     * Set true by setImageUrl after a cache miss, and cleared when a bitmap or the placeholder is
     * shown.
     */
    boolean loading = false;
    private boolean attached = false;

    public AsyncRemoteImageView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // android:src is read as a resource id, 0 when absent, in which case the loading indicator
        // is used instead. The custom showsLoadingIndicator attribute defaults to true.
        srcResourceId = attrs.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "src", 0);
        showsLoadingIndicator = attrs.getAttributeBooleanValue("http://schemas.kurogo.org/android", "showsLoadingIndicator", true);
    }

    @SuppressWarnings("unused")
    public  void setURL (String url) {
        setImageUrl(url);
    }

    // show the missing photo placeholder
    @Override
    public void showPlaceholder() {
        setScaleType(ImageView.ScaleType.CENTER);
        setImageResource(DrawableResources.photo_missing);

        loading = false;
    }

    @Override
    public boolean loadFromCache() {
        if (bitmapCache == null) {
            // Created lazily when no cache was supplied through setBitmapCache.
            setBitmapCache(new LruMap(1));
        }
        Bitmap bitmap = (Bitmap) bitmapCache.get(url);
        if (bitmap == null) {

            KurogoUrl imageUrl = KurogoUrl.getInstance(url);
            String path = null;
            File cacheFile = imageUrl.getCacheFile();
            // A missing file or a failed decode leaves bitmap null, caches nothing, and makes this
            // return false.
            if (cacheFile != null && cacheFile.exists()) {
                path = cacheFile.getPath();
            }

            if (path != null) {
                bitmap = BitmapFactory.decodeFile(path);
                if (bitmap != null) {
                    bitmapCache.putMoveToEnd(url, bitmap);
                }
            }
        }

        if (bitmap != null) {
            // Real images use FIT_CENTER, while the placeholder and loading drawables use CENTER.
            setScaleType(ImageView.ScaleType.FIT_CENTER);
            setImageBitmap(bitmap);
            loading = false;
            return true;

        } else {
            return false;
        }
    }

    public String getImageUrl() {
        return url;
    }

    @Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
        // The view can be re-used and re-set to a different image URL
        // so we need to keep track of attachment/detachment
        attached = true;
        // Registers only while a load is pending. If the image is already shown, there is nothing
        // to wait for.
        if (url != null) {
            if (loading) {
                RemoteImageLoader.register(url, this);
            }
        }
    }

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
        attached = false;
        if (url != null) {
            // Unregisters on every detach so the loader keeps no reference to a detached view;
            // onAttachedToWindow registers again if loading is still true.
            RemoteImageLoader.unregister(url, this);
        }
	}
	
	public void setBitmapCache(LruMap cache) {
		this.bitmapCache = cache;
	}

    public void setImageUrl(final String url) {
        // The url must be stored before the cache lookup because loadFromCache reads this.url.
        this.url = url;
        if (this.url == null) {
            showPlaceholder();
            return;
        }

        boolean loaded = loadFromCache();

        if (!loaded) {
            setScaleType(ImageView.ScaleType.CENTER);

            if (srcResourceId != 0) {
                setImageDrawable(getResources().getDrawable(srcResourceId));

            } else if (showsLoadingIndicator) {
                final AnimationDrawable drawable = (AnimationDrawable) getResources().getDrawable(DrawableResources.busybox);
                setImageDrawable(drawable);
                // The animation starts only if the view is still loading after 500 ms, so a load
                // that finishes sooner never starts it. new Handler() binds to the calling
                // thread's Looper, so this must run on a Looper thread such as the UI thread.
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        if (loading && drawable != null) {
                            drawable.start();
                        }
                    }
                	
                }, 500);
            }

            // Set even when neither a src drawable nor the indicator is shown, so attach still
            // registers the view.
            loading = true;
            // NOTE: the url could be set before the view has been attached
			// to the window, for example if inflating from layout or if
			// setImageURL() is called before the view is created
            if (attached) {
                RemoteImageLoader.register(url, this);
            }
        }
    }

	/**
	 * Both are assigned once in the constructor from the XML attributes.
	 */
	private final int srcResourceId;
	private final boolean showsLoadingIndicator;
}
