package org.renvaren.app.android.common;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.util.LruCache;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.renvaren.app.lib.common.util.StringUtils;

/**
 * Bitmaps decoded from assets, held in an LRU cache sized in kilobytes.
 */
public class ImageCache
{
    private Context context;
    private LruCache<String, Bitmap> bitmapCache;

    public ImageCache(Context context)
    {
        this.context = context;
        // Get max available VM memory, exceeding this amount will throw an OutOfMemory exception.
        // Stored in kilobytes as LruCache takes an int in its constructor.
        final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);

        // Use 1/8th of the available memory for this memory cache.
        final int cacheSize = maxMemory / 8;

        // For example, a 256 MB heap gives 262144 KB, so the cache is 32768 KB.
        Log.i("Images", "Creating image cache with size: " + StringUtils.formatByteSize(cacheSize * 1024));

        bitmapCache = new LruCache<String, Bitmap>(cacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap)
            {
                // The cache size will be measured in kilobytes rather than
                // number of items.
                return sizeOfBitmap(bitmap);
            }
        };
    }

    /**
     * Kilobytes, rounded down. A 100x100 ARGB_8888 bitmap is 40000 bytes, or 39 KB, and a bitmap
     * under 1 KB counts as 0.
     */
    @SuppressLint("NewApi")
    private int sizeOfBitmap(Bitmap bitmap)
    {
        return (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) ? bitmap.getByteCount() / 1024 : bitmap.getRowBytes() * bitmap.getHeight() / 1024;
    }

    /**
     * Throws IOException if the asset cannot be opened. An undecodable image returns null and is
     * not cached. Each call wraps the cached bitmap in a new drawable.
     */
    public Drawable loadDrawable(String path) throws IOException
    {

        Bitmap bitmap = bitmapCache.get(path);
        if (bitmap == null)
        {
            // open file into memory
            AssetManager asset = context.getAssets();
            InputStream in = new BufferedInputStream(asset.open(path));

            // get bitmap from memory and cache it
            bitmap = BitmapFactory.decodeStream(in);
            in.close();
            if (bitmap != null)
            {
                bitmapCache.put(path, bitmap);
            }
        }
        return (bitmap != null) ? new BitmapDrawable(context.getResources(), bitmap) : null;
    }

    // Cached drawables (e.g. themed border images) are kept as their bitmaps
    public Drawable get(String key)
    {
        Bitmap bitmap = bitmapCache.get(key);
        return (bitmap != null) ? new BitmapDrawable(context.getResources(), bitmap) : null;
    }

    /**
     * The drawable must be a BitmapDrawable, or a ClassCastException is thrown.
     */
    public void put(String key, Drawable drawable)
    {
        bitmapCache.put(key, ((BitmapDrawable) drawable).getBitmap());
    }
}
