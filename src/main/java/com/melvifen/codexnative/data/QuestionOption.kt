/*
 * One selectable answer with a shown label, stored value, optional description and recommended
 * flag.
 */
package com.melvifen.codexnative.data

data class QuestionOption(
    val label: String,
    val value: String,
    val description: String = "",
    val recommended: Boolean = false
)
