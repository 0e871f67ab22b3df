/*
 * Draws the feed entry at a given index according to its kind and sends each callback to the
 * composable that uses it.
 */
package com.melvifen.codexnative.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.melvifen.codexnative.data.AgentActivity

internal class ConversationItemContent(
    private val items: List<FeedItem>,
    private val apiAbsoluteUrl: (String?) -> String,
    private val onOpenLink: (String) -> Unit,
    private val onOpenAttachment: (RichAttachment) -> Unit,
    private val onShareAttachment: (RichAttachment) -> Unit,
    private val onDirectAttachment: (RichAttachment) -> Unit,
    private val onCancelAgent: (AgentActivity) -> Unit,
    private val onSteerAgent: (AgentActivity, String) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // A Message goes to MessageBubble with the URL resolver and the link and attachment
        // callbacks. An Agent goes to AgentCard with only the cancel and steer callbacks. The
        // index must lie within items, or the lookup throws.
        when (val item = items[index]) {
            is FeedItem.Message -> MessageBubble(
                value = item.value,
                apiAbsoluteUrl = apiAbsoluteUrl,
                onOpenLink = onOpenLink,
                onOpenAttachment = onOpenAttachment,
                onShareAttachment = onShareAttachment,
                onDirectAttachment = onDirectAttachment,
            )
            is FeedItem.Agent -> AgentCard(
                task = item.value,
                onCancelAgent = onCancelAgent,
                onSteerAgent = onSteerAgent,
            )
        }
    }
}
