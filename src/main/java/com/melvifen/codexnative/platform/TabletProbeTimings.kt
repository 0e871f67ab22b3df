/*
 * Millisecond durations for tablet transcript and server-probe timing.
 */
package com.melvifen.codexnative.platform

internal const val TABLET_LATE_TRANSCRIPT_GUARD_MS = 2_500L

internal const val TABLET_SERVER_PROBE_TIMEOUT_MS = 1_800L
