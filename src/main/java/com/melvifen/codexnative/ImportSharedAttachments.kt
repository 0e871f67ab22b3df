/*
 * Imports each shared URI through AttachmentResolver.importShared in list order, one at a time,
 * and drops URIs that yield null, so the result can be shorter than the input.
 */
package com.melvifen.codexnative

import android.net.Uri
import com.melvifen.codexnative.data.LocalAttachment
import com.melvifen.codexnative.platform.AttachmentResolver

suspend fun importSharedAttachments(activity: MainActivity, uris: List<Uri>): List<LocalAttachment> {
    return uris.mapNotNull { uri ->
        AttachmentResolver.importShared(activity, uri)
    }
}
