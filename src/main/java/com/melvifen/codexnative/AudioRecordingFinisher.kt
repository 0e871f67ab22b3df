/*
 * Hands a finished audio recording either to a direct voice send or to transcription, passes the
 * result to the view model's matching success or failure handler, then deletes the recording file.
 */
package com.melvifen.codexnative

import com.melvifen.codexnative.data.ConsoleApi
import java.io.File

internal suspend inline fun MainActivity.finishAudioRecording(
    directSend: Boolean,
    output: File,
    model: String,
    effort: String,
    permissionMode: String,
) {
    // Direct send uses one state snapshot and targets the composer's target session when set,
    // otherwise the selected session.
    if (directSend) {
        val state = viewModel.state.value
        runCatching {
            viewModel.api.sendDirectVoice(
                output,
                state.composerTargetSessionId ?: state.selectedSessionId,
                state.selectedWorkspaceId,
                model,
                effort,
                permissionMode,
                ConsoleApi.requestId(),
            )
        }.onSuccess { result -> viewModel.finishDirectVoice(result) }
            .onFailure { error ->
                viewModel.failDictation(error.message ?: "L’envoi direct du vocal a échoué.")
            }
    } else {
        runCatching { viewModel.api.transcribeAudio(output) }
            .onSuccess(viewModel::finishDictation)
            .onFailure { error ->
                viewModel.failDictation(error.message ?: "La transcription audio a échoué.")
            }
    }
    // API failures are absorbed by runCatching, so the file is deleted after either branch.
    output.delete()
}
