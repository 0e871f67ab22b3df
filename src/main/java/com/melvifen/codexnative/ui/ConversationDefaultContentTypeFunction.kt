/*
 * Gives null as the content type for any item.
 */
package com.melvifen.codexnative.ui

internal object ConversationDefaultContentTypeFunction : Function1<Any?, Nothing?> {
    override fun invoke(item: Any?): Nothing? = null
}
