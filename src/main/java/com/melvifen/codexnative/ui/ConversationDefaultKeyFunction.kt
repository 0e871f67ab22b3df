/*
 * Returns null as the key for whatever item it is given.
 */
package com.melvifen.codexnative.ui

private object ConversationDefaultKeyFunction : Function1<Any?, Nothing?> {
    override fun invoke(item: Any?): Nothing? = null
}
