package com.melvifen.codexnative.ui

import com.melvifen.codexnative.ConsoleViewModel
import com.melvifen.codexnative.data.PendingQuestion
import kotlin.jvm.internal.AdaptedFunctionReference

/**
 * Takes the question and answers keyed by string, each key holding a list. The Job result is
 * dropped.
 */
private class AnswerQuestionReference(viewModel: Any) : AdaptedFunctionReference(
    2,
    viewModel,
    ConsoleViewModel::class.java,
    "answerQuestion",
    "answerQuestion(Lcom/melvifen/codexnative/data/PendingQuestion;Ljava/util/Map;)Lkotlinx/coroutines/Job;",
    8
), Function2<PendingQuestion, Map<String, List<String>>, Unit> {
    override fun invoke(p0: PendingQuestion, p1: Map<String, List<String>>) {
        (receiver as ConsoleViewModel).answerQuestion(p0, p1)
    }
}
