/*
 * Turns an index into a content type by applying contentType to the item at that position.
 */
package com.melvifen.codexnative.ui

internal class ConversationItemContentType(
    private val contentType: (FeedItem) -> Any?,
    private val items: List<FeedItem>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
