/*
 * Lists three tabs, each carrying the label string given in its constructor.
 */
package com.melvifen.codexnative.ui

enum class DrawerTab(val label: String) {
    SESSIONS("Sessions"),
    VPS("VPS"),
    NEW("Nouvelle"),
    ;
}
