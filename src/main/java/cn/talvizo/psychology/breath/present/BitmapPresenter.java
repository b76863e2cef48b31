/*
 * Decodes drawable resources into bitmaps for the animation and keeps them in an LRU cache keyed
 * by resource id and view size, bounded by bitmap bytes rather than entry count.
 */
package cn.talvizo.psychology.breath.present;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.LruCache;

class BitmapPresenter {
    private BitmapFactory.Options decodeOptions;
    private Resources resources;

    private LruCache<Integer, Bitmap> bitmapCache;

    public BitmapPresenter(Context context) {
        decodeOptions = new BitmapFactory.Options();
        resources = context.getResources();

        // The limit is a quarter of the maximum heap, for example 64 MB of a 256 MB heap; sizeOf
        // reports each bitmap's byte count, so eviction follows memory use.
        bitmapCache = new LruCache<Integer, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 4)) {
            @Override
            protected int sizeOf(Integer key, Bitmap value) {
                return value.getByteCount();
            }
        };
    }

    /**
     * The first pass only fills in dimensions, because inJustDecodeBounds returns no bitmap. The
     * second decodes at sample size 2, halving each side, so 1000x800 becomes 500x400. The options
     * object is shared and changed, so calls must not overlap.
     */
    private Bitmap decodeBitmap(int id, int width, int height) {
        decodeOptions.inJustDecodeBounds = true;
        decodeOptions.inSampleSize = 1;
        Bitmap temp = BitmapFactory.decodeResource(resources, id, decodeOptions);

        decodeOptions.inJustDecodeBounds = false;
        decodeOptions.inSampleSize = 2;

        temp = BitmapFactory.decodeResource(resources, id, decodeOptions);
        return temp;
    }

    /**
     * Mixes in the size, so the same id at 100x200 gets 4700 + 4600 = 9300 added.
     */
    private int cacheKey(int id, int width, int height) {
        return id + width * 47 + height * 23;
    }

    public void clearCache() {
        if (bitmapCache != null) {
            bitmapCache.evictAll();
        }
    }

    /**
     * A hit returns the cached bitmap; a miss decodes it and caches it only when decoding gave a
     * non-null result.
     */
    public Bitmap getBitmap(int id, int width, int height) {
        int key = cacheKey(id, width, height);
        Bitmap result = bitmapCache.get(key);
        if (result == null) {
            result = decodeBitmap(id, width, height);
            if (result != null) {
                bitmapCache.put(key, result);
            }
        }
        return result;
    }
}
