/*
 * Describes one selectable model with display text, optional provider and effort levels, and a
 * default flag.
 */
package com.melvifen.codexnative.data

data class ModelOption(
    val id: String,
    val displayName: String,
    val provider: String? = null,
    val description: String = "",
    val efforts: List<String> = emptyList(),
    val defaultEffort: String? = null,
    val isDefault: Boolean = false,
)
