package com.melvifen.codexnative.ui

import androidx.compose.runtime.DisposableEffectResult
import coil.ImageLoader

/**
 * A disposable effect that shuts down an [ImageLoader] when it leaves composition.
 */
internal class AuthenticatedImageLoaderDisposer(
    private val authenticatedImageLoader: ImageLoader,
) : DisposableEffectResult {
    /**
     * Once shut down, the loader cannot serve any further image requests.
     */
    override fun dispose() {
        authenticatedImageLoader.shutdown()
    }
}
