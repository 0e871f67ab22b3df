package com.melvifen.codexnative.ui

/** Looks up the content type of the lazy item at an index. */
internal class ContentTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * The index must lie within items, or the list access throws.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
