/*
 * Lists four barge-in actions for tablets, with NONE for no action.
 */
package com.melvifen.codexnative.platform

enum class TabletBargeInAction { NONE, PAUSE_FOR_CONFIRMATION, CONFIRM_INTERRUPT, RESUME_PLAYBACK }
