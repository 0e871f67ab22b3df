package com.melvifen.codexnative

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.melvifen.codexnative.data.LocalAttachment

/**
 * Extends AndroidViewModel so it holds the Application context and survives Activity recreation
 * such as rotation.
 */
class ConsoleViewModel(application: Application) : AndroidViewModel(application) {

    // Parameters of a pending agent launch: session, prompt text, attachments, model,
    // reasoning effort and permission mode.
    private data class PendingAgentXLaunch(
        val sessionId: String,
        val text: String,
        val attachments: List<LocalAttachment>,
        val model: String?,
        val effort: String?,
        val permissionMode: String?
    )
}
