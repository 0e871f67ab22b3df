/*
 * Binds one session to a target callback, so calling it with no arguments passes that session's
 * id.
 */
package com.melvifen.codexnative.ui

import com.melvifen.codexnative.data.ConsoleSession

internal class ShareTargetSelect(
    private val onTarget: (String) -> Unit,
    private val session: ConsoleSession,
) : () -> Unit {
    override fun invoke() {
        onTarget(session.id)
    }
}
