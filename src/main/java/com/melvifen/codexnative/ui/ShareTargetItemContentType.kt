/*
 * Turns a per-item content-type function into an index-based one by passing it items[index].
 */
package com.melvifen.codexnative.ui

internal class ShareTargetItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
