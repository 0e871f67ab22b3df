/*
 * Checks QueueStore, which keeps queued outgoing messages in the "message_queue" shared
 * preferences. It covers save and load round trips, separate namespaces, and tombstones that hide
 * ids. It also covers the repair of stored entries when they are loaded.
 */
package com.melvifen.codexnative.data

import android.content.Context
import android.net.Uri
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class QueueStoreTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    @Test
    fun savedMessagesReloadWithoutRemoteOrTombstonedOnesAndPerNamespace() {
        val attachment = LocalAttachment(Uri.parse("content://x/1"), "a.png", "image/png", 12, screenshot = true)
        // Every field is set, so the equality below shows that each one survives the round trip.
        val full = QueuedMessage("m1", "s1", "bonjour", listOf(attachment), 42, "gpt", "low", true, "ask", "failed", "boom")
        val bare = QueuedMessage("m2", "s1", "", emptyList(), 43)
        val store = QueueStore(context)
        store.tombstone("m4")
        // The list includes a remote copy m3 and the already tombstoned m4; neither is reloaded.
        store.save(listOf(full, bare, bare.copy(id = "m3", remote = true), bare.copy(id = "m4")))

        assertEquals(listOf(full, bare), QueueStore(context).load())
        // Another namespace reads a separate, empty queue.
        assertEquals(emptyList<QueuedMessage>(), QueueStore(context, "other").load())

        // A message tombstoned after it was saved is no longer loaded.
        store.tombstone("m2")
        // Tombstones also filter entries saved before them.
        assertEquals(listOf("m1"), QueueStore(context).load().map { it.id })
    }

    @Test
    fun loadRequeuesInterruptedSendsAndSkipsBrokenEntries() {
        // Raw JSON is written directly under "items" to check how load handles broken or outdated
        // entries.
        context.getSharedPreferences("message_queue", Context.MODE_PRIVATE).edit().putString(
            "items",
            """[{"id":"a","sessionId":"s","state":"sending","error":"old","attachments":[{"name":"no uri"},{"uri":"content://x/2"}]},
                {"id":"","sessionId":"s"},{"id":"b"},"junk"]""",
        ).commit()

        val loaded = QueueStore(context).load()

        // Entries with a blank id or no sessionId, and entries that are not objects, are skipped.
        assertEquals(1, loaded.size)
        // An entry left "sending" goes back to "queued", and its old error is replaced by a
        // notice.
        assertEquals("queued", loaded[0].state)
        assertEquals("Envoi interrompu; reprise automatique sécurisée.", loaded[0].error)
        // The attachment without a uri is dropped. The other gets the name "Fichier joint", a
        // generic type and size 0.
        assertEquals(listOf(LocalAttachment(Uri.parse("content://x/2"), "Fichier joint", "application/octet-stream", 0)), loaded[0].attachments)
    }

    @Test
    fun tombstonesKeepTheNewest512() {
        val store = QueueStore(context)
        (0..512).forEach { store.tombstone("id$it") }
        // Adding id1 again and adding a blank id must not push id1 out.
        store.tombstone("id1")
        store.tombstone(" ")

        // id0, the oldest, was dropped.
        assertFalse(store.isTombstoned("id0"))
        assertTrue(store.isTombstoned("id1"))
        assertTrue(store.isTombstoned("id512"))
        // Unreadable stored tombstones count as none.
        context.getSharedPreferences("message_queue", Context.MODE_PRIVATE).edit().putString("tombstones", "{").commit()
        assertFalse(store.isTombstoned("id512"))
    }
}
