package app.pdfview;

import android.graphics.Bitmap;
import android.util.LruCache;

/** Page-bitmap LRU cache whose size is counted in kilobytes. */
public final class BitmapCache extends LruCache<String,Bitmap>{ public BitmapCache(int size){super(size);} @Override public int sizeOf(String key,Bitmap bm){return bm.getAllocationByteCount()/1024;} }
