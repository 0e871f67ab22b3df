/*
 * Wraps a ConsoleViewModel as a two-argument function value that forwards a pending question and
 * its answer string to answerApproval.
 */
package com.melvifen.codexnative.ui

import com.melvifen.codexnative.ConsoleViewModel
import com.melvifen.codexnative.data.PendingQuestion

internal class AnswerApprovalReference(
    private val viewModel: ConsoleViewModel,
) : Function2<PendingQuestion, String, Unit> {
    override fun invoke(question: PendingQuestion, answer: String) {
        viewModel.answerApproval(question, answer)
    }
}
