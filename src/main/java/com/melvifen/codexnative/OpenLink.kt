/*
 * Function object passing each link string unchanged to the activity's openLink.
 */
package com.melvifen.codexnative

class OpenLink(
    private val activity: MainActivity,
) : (String) -> Unit {
    override fun invoke(link: String) {
        activity.openLink(link)
    }
}
