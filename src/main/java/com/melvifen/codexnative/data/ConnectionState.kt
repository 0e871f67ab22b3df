/*
 * Four connection states in declaration order, so ordinals run from CONNECTING at 0 to OFFLINE at
 * 3.
 */
package com.melvifen.codexnative.data

enum class ConnectionState {
    CONNECTING,
    LIVE,
    POLLING,
    OFFLINE
}
