package com.velrilix.jellytau.player

import android.app.ActivityManager
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Log
import android.util.LruCache
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.net.URL

/** Album art fetched off the main thread and kept in memory by its address. */
internal class AlbumArtCache private constructor(context: Context) {
    // An eighth of the app's memory class, counted in bytes of bitmap.
    private val cache =
        object : LruCache<String, Bitmap>(
            (context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).memoryClass * 1024 * 1024 / 8,
        ) {
            override fun sizeOf(key: String, value: Bitmap): Int = value.byteCount
        }

    /** The decoded image at url (http, https or file), or null when it can't be had. */
    suspend fun getArtwork(url: String): Bitmap? {
        cache.get(url)?.let { return it }
        return withContext(Dispatchers.IO) {
            try {
                URL(url).openStream().use { BitmapFactory.decodeStream(it) }
                    ?.also { cache.put(url, it) }
            } catch (e: Exception) {
                Log.w(TAG, "Failed to fetch artwork: $url", e)
                null
            }
        }
    }

    companion object {
        private const val TAG = "AlbumArtCache"

        @Volatile
        private var instance: AlbumArtCache? = null

        @JvmStatic
        fun getInstance(context: Context): AlbumArtCache =
            instance ?: synchronized(this) {
                instance ?: AlbumArtCache(context.applicationContext).also { instance = it }
            }
    }
}
