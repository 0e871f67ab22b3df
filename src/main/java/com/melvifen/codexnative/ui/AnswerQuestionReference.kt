/*
 * Adapts ConsoleViewModel to a two-argument function value: each call hands the question and its
 * map of answer lists straight to answerQuestion.
 */
package com.melvifen.codexnative.ui

import com.melvifen.codexnative.ConsoleViewModel
import com.melvifen.codexnative.data.PendingQuestion

internal class AnswerQuestionReference(
    private val viewModel: ConsoleViewModel,
) : Function2<PendingQuestion, Map<String, List<String>>, Unit> {
    override fun invoke(question: PendingQuestion, answers: Map<String, List<String>>) {
        viewModel.answerQuestion(question, answers)
    }
}
