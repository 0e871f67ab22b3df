/*
 * Function object passing each command string unchanged to the activity's controlComputer method.
 */
package com.melvifen.codexnative

class ControlComputer(
    private val activity: MainActivity,
) : (String) -> Unit {
    override fun invoke(command: String) {
        activity.controlComputer(command)
    }
}
