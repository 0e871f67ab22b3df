/*
 * Names the two dictation modes a caller can choose between.
 */
package com.melvifen.codexnative.data

enum class DictationMode { DIRECT, LONG_PAUSES }
