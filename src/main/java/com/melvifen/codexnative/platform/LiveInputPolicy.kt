package com.melvifen.codexnative.platform

/**
 * Blocks a tablet's microphone while either model playback or peer playback
 * is blocking input.
 */
internal object LiveInputPolicy {
    /**
     * Phones are never blocked, whatever is playing.
     */
    fun shouldBlockMicrophone(
        tablet: Boolean,
        modelPlaybackBlocked: Boolean,
        peerPlaybackBlocked: Boolean = false,
    ): Boolean = tablet && (modelPlaybackBlocked || peerPlaybackBlocked)
}
