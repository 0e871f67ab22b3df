/*
 * Function object with five parameters that forwards the draft-append flag, three nullable API
 * keys and the DictationMode to the activity's requestDictation in the same order. Null keys are
 * passed through as given.
 */
package com.melvifen.codexnative

import com.melvifen.codexnative.data.DictationMode

class RequestDictation(
    private val activity: MainActivity,
) : (Boolean, String?, String?, String?, DictationMode) -> Unit {
    override fun invoke(
        appendToDraft: Boolean,
        chatgptApiKey: String?,
        geminiApiKey: String?,
        deepgramApiKey: String?,
        mode: DictationMode,
    ) {
        activity.requestDictation(
            appendToDraft,
            chatgptApiKey,
            geminiApiKey,
            deepgramApiKey,
            mode,
        )
    }
}
