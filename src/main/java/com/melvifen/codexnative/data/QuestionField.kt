/*
 * Holds one question with its choices and decides which options count as recommended.
 */
package com.melvifen.codexnative.data

data class QuestionField(
    val id: String,
    val header: String,
    val prompt: String,
    val options: List<QuestionOption>,
    val allowOther: Boolean = false,
    val secret: Boolean = false,
    val recommended: String? = null
) {
    fun isRecommended(option: QuestionOption): Boolean = option.recommended || (recommended != null && option.value == recommended)
    /**
     * Stable sort: recommended options come first, and each group keeps its given order.
     */
    val orderedOptions: List<QuestionOption>
        get() = options.sortedWith(compareByDescending { isRecommended(it) })
}
