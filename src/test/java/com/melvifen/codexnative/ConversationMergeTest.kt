/*
 * Checks that mergeConversationMessages drops optimistic placeholders once the server returns a
 * message with the same client request id. It also keeps placeholders still waiting, takes the
 * server's text for ids it already had, and returns the list ordered by time.
 */
package com.melvifen.codexnative

import com.melvifen.codexnative.data.ChatMessage
import com.melvifen.codexnative.data.QueuedMessage
import org.junit.Assert.assertEquals
import org.junit.Test

class ConversationMergeTest {
    /**
     * The zero is fixed before the digit, so only single-digit seconds give a valid instant.
     */
    private fun at(second: Int) = "1970-01-01T00:00:0${second}Z"

    @Test
    fun placeholdersGiveWayToTheServerCopyAndTheResultIsOrdered() {
        val sent = optimisticMessage(QueuedMessage("r1", "s", "salut", emptyList(), 5_000))
        val pending = optimisticMessage(QueuedMessage("r2", "s", "encore", emptyList(), 6_000))
        val existing = listOf(sent, pending, ChatMessage("m1", "assistant", "old", at(1)))
        val latest = listOf(
            ChatMessage("m9", "user", "salut", at(5), clientRequestId = "r1"),
            ChatMessage("m1", "assistant", "edited", at(1)),
            ChatMessage("m0", "assistant", "same time", at(5)),
        )

        val merged = mergeConversationMessages(existing, latest)

        // m1 at second 1 comes first. The tie at second 5 is expected as m0 before m9, not in the
        // order latest lists them. The r1 placeholder is gone because m9 carries clientRequestId
        // r1, while r2 stays last.
        assertEquals(listOf("m1", "m0", "m9", "optimistic:r2"), merged.map { it.id })
        assertEquals("edited", merged.first().text)
    }
}
