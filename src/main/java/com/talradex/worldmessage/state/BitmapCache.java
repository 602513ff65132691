/*
 * String-keyed LRU bitmap cache whose budget is counted in kilobytes.
 */
package com.talradex.worldmessage.state;

import android.graphics.Bitmap;

import androidx.collection.LruCache;

class BitmapCache extends LruCache<String,Bitmap> {

    private final WorldMessage owner;

    BitmapCache(WorldMessage owner, int maxMemory){
        super(maxMemory);
        this.owner = owner;
    }

    @Override
    protected int sizeOf(String key, Bitmap value) {
        // A 100x100 ARGB_8888 bitmap holds 40000 bytes and counts as 39 KB against maxMemory.
        return value.getByteCount()/1024;
    }
}
