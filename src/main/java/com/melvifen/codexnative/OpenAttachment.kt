/*
 * Function object that forwards each RichAttachment unchanged to the activity's openAttachment
 * method, so callers can use it as a plain function.
 */
package com.melvifen.codexnative

import com.melvifen.codexnative.ui.RichAttachment

class OpenAttachment(
    private val activity: MainActivity,
) : (RichAttachment) -> Unit {
    override fun invoke(attachment: RichAttachment) {
        activity.openAttachment(attachment)
    }
}
