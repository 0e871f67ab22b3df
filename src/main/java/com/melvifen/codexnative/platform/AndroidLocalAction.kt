package com.melvifen.codexnative.platform

/** The only local device actions the app may execute. */
sealed interface AndroidLocalAction {
    /**
     * Sealed, so a when over these actions must handle every case listed here.
     */
    data class LaunchApp(val app: AndroidLocalApp) : AndroidLocalAction
    data class DialNumber(val number: String) : AndroidLocalAction
    data class CallDirectly(val number: String) : AndroidLocalAction
    data object OpenPhone : AndroidLocalAction
}
