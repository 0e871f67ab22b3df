/*
 * Turns a per-item key function into an index-based one by passing it items[index].
 */
package com.melvifen.codexnative.ui

internal class ShareTargetItemKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
