package com.melvifen.codexnative.ui

/** Default content type of a lazy item: none. */
internal data object NullContentType : (Any?) -> Any? {
    /**
     * Returns null for every item, so all items share one type.
     */
    override fun invoke(item: Any?): Any? = null
}
