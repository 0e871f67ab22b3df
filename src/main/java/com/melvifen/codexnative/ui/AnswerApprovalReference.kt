package com.melvifen.codexnative.ui

import com.melvifen.codexnative.ConsoleViewModel
import com.melvifen.codexnative.data.PendingQuestion
import kotlin.jvm.internal.AdaptedFunctionReference

/**
 * answerApproval gets the pending question plus one string, not a map of answers as answerQuestion
 * does.
 */
private class AnswerApprovalReference(viewModel: Any) : AdaptedFunctionReference(
    2,
    viewModel,
    ConsoleViewModel::class.java,
    "answerApproval",
    "answerApproval(Lcom/melvifen/codexnative/data/PendingQuestion;Ljava/lang/String;)Lkotlinx/coroutines/Job;",
    8
), Function2<PendingQuestion, String, Unit> {
    override fun invoke(p0: PendingQuestion, p1: String) {
        (receiver as ConsoleViewModel).answerApproval(p0, p1)
    }
}
