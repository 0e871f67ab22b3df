/*
 * Creates one ConsoleApi at app start and has Coil build its image loader on that API's HTTP
 * client, with crossfade and cache headers ignored.
 */
package com.melvifen.codexnative

import android.app.Application
import coil.ImageLoader
import coil.ImageLoaderFactory
import com.melvifen.codexnative.data.ConsoleApi

class CodexNativeApplication : Application(), ImageLoaderFactory {
    lateinit var api: ConsoleApi
        private set

    override fun onCreate() {
        super.onCreate()
        api = ConsoleApi(this)
    }

    /**
     * Reads api, so it must run after onCreate has set it, or the lateinit access throws.
     */
    override fun newImageLoader(): ImageLoader = ImageLoader.Builder(this)
        .okHttpClient(api.client)
        .crossfade(true)
        .respectCacheHeaders(false)
        .build()
}
