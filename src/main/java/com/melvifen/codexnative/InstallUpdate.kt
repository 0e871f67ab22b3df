/*
 * Function object that hands each NativeUpdate unchanged to the activity's installUpdate method.
 */
package com.melvifen.codexnative

import com.melvifen.codexnative.data.NativeUpdate

class InstallUpdate(
    private val activity: MainActivity,
) : (NativeUpdate) -> Unit {
    override fun invoke(update: NativeUpdate) {
        activity.installUpdate(update)
    }
}
