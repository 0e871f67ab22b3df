/*
 * Turns an index into the key of the item at that position.
 */
package com.melvifen.codexnative.ui

internal class ConversationItemKey(
    private val key: (FeedItem) -> Any,
    private val items: List<FeedItem>,
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any = key(items[index])
}
