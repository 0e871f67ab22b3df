/*
 * Uses each feed item's own key property as its list key.
 */
package com.melvifen.codexnative.ui

internal object FeedItemKey : Function1<FeedItem, String> {
    override fun invoke(item: FeedItem): String = item.key
}
