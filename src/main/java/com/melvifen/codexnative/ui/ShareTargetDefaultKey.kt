/*
 * A key function that ignores its item and always returns null.
 */
package com.melvifen.codexnative.ui

private object ShareTargetDefaultKey : (Any) -> Any? {
    override fun invoke(item: Any): Any? {
        return null
    }
}
