/*
 * Lists attachment categories, each paired with a three-letter badge string.
 */
package com.melvifen.codexnative.ui

enum class AttachmentKind(val badge: String) {
    Image("IMG"),
    Pdf("PDF"),
    Video("VID"),
    Spreadsheet("XLS"),
    Archive("ZIP"),
    File("DOC"),
    ;
}
