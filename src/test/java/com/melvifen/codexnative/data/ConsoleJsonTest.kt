/*
 * Feeds ConsoleJson's parsers hand-written server JSON with alternate key names, missing fields
 * and values of the wrong type. Each test checks the fallbacks, the derived fields, and which
 * entries are dropped for lacking an id or a required link.
 */
package com.melvifen.codexnative.data

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class ConsoleJsonTest {
    private fun json(text: String) = JSONObject(text)

    @Test
    fun sessionsAndWorkspacesFallBackAndDeriveDismissal() {
        val sessions = ConsoleJson.sessions(json("""{"sessions":[{"title":"sans id"},
            {"id":"a","name":"Alpha","workspaceId":"w","provider":"CLAUDE","busy":true,"continuationRootSessionId":"root",
             "tokenUsage":{"modelContextWindow":1000,"last":{"totalTokens":-5},"total":{"totalTokens":700}}},
            {"id":"b","archived":true,"canDismiss":true,"tokenUsage":{"modelContextWindow":0,"last":{},"total":{}}},
            {"id":"c","protected":true}]}"""))
        assertEquals(listOf("a", "b", "c"), sessions.map { it.id })
        val (a, b, c) = sessions
        // The title comes from "name" and logicalTitle copies it. The provider is lowercased, and
        // logicalSessionId comes from continuationRootSessionId.
        assertEquals(listOf("Alpha", "Alpha", "w", "claude", "root"), listOf(a.title, a.logicalTitle, a.workspaceId, a.provider, a.logicalSessionId))
        // The negative last total becomes 0, while the total of 700 and the window of 1000 are
        // kept.
        assertEquals(ContextUsage(0, 700, 1000), a.contextUsage)
        // Without canDismiss, a busy, archived or protected session cannot be dismissed.
        assertFalse(a.canDismiss)
        assertFalse(c.canDismiss)
        // An explicit canDismiss holds even though b is archived.
        assertTrue(b.canDismiss)
        // With no title the session is called "Session", logicalSessionId falls back to its own
        // id, and the permission mode defaults to "autonomous".
        assertEquals(listOf("Session", "b", "autonomous"), listOf(b.title, b.logicalSessionId, b.permissionMode))
        // A context window of 0 gives no usage at all.
        assertNull(b.contextUsage)

        val workspaces = ConsoleJson.workspaces(json("""{"projects":[{"id":"local:app"},{"name":"x"},{"workspace":"plain","name":"","label":"P"}]}"""))
        // An id like "local:app" is named after the part following the colon. "workspace" serves
        // as the id, an empty name falls back to "label", and the entry with only a name is
        // dropped.
        assertEquals(listOf(Workspace("local:app", "app"), Workspace("plain", "P")), workspaces)
    }

    @Test
    fun messagesReadAlternateKeysAttachmentsAndAuthors() {
        val messages = ConsoleJson.messages(json("""{"items":[
            {"id":"m","content":"hi","createdAt":"t","author":"user","metadata":{"style":{"textColor":"#fff"}},
             "attachments":[{"name":"x"},{"downloadUrl":"/f/1","filename":"a.pdf"}]},
            {"text":"sans id"},
            {"id":7,"text":"yo","agent":{"name":"Scout","id":"ag1"},"engine":"Claude","role":"user"}]}"""))
        assertEquals(2, messages.size)
        val (m, n) = messages
        // Text comes from "content". An "author" of user alone does not set the role, which stays
        // assistant, and displayAuthor stays null.
        assertEquals(listOf("assistant", "hi", "t"), listOf(m.role, m.text, m.createdAt))
        assertNull(m.displayAuthor)
        // The attachment without a download URL is dropped. The other defaults to
        // application/octet-stream and size 0, and its URL fills both URL fields.
        assertEquals(listOf(RemoteAttachment("/f/1", "a.pdf", "application/octet-stream", 0, "/f/1")), m.attachments)
        // metadata.style.textColor becomes the foreground.
        assertEquals(MessageStyle(foreground = "#fff"), m.style)
        // A numeric id becomes a string. The agent's name and id become displayAuthor and agentId,
        // and the engine is lowercased.
        assertEquals(listOf("7", "user", "Scout", "ag1", "claude"), listOf(n.id, n.role, n.displayAuthor, n.agentId, n.engine))
    }

    @Test
    fun jobsAndQuestionsKeepOnlyIdentifiedEntries() {
        val jobs = ConsoleJson.jobs(json("""{"jobs":[{"id":"j","status":"running","chatId":"s","actions":["a",{"summary":"b"}," ",3]},{"state":"x"}]}"""))
        assertEquals(1, jobs.size)
        // "status" and "chatId" stand in for state and sessionId, and the type defaults to
        // "codex".
        assertEquals(listOf("running", "s", "codex"), listOf(jobs[0].state, jobs[0].sessionId, jobs[0].type))
        // Plain strings and an object's summary are kept, while blank strings and numbers are
        // skipped.
        assertEquals(listOf("a", "b"), jobs[0].actions)
        assertTrue(jobs[0].active)

        val questions = ConsoleJson.questions(json("""{"items":[{"id":"q7","engine":"claude","autoResolutionMs":0,"options":[{"title":"A"}],
            "questions":[{"id":"f0","isSecret":"true"},{"header":"H","isSecret":true,"options":["oui",{"label":"Non","id":"n"},5]}]},{"prompt":"sans id"}]}"""))
        assertEquals(1, questions.size)
        val q = questions[0]
        // With no title, one is built from the engine name.
        assertEquals("Question de Claude", q.title)
        // An autoResolutionMs of 0 is read as none.
        assertNull(q.autoResolutionMs)
        assertEquals(listOf(QuestionOption("A", "A")), q.approvalOptions)
        // A field with no id gets the question id plus its index.
        assertEquals(listOf("f0", "q7-1"), q.fields.map { it.id })
        // Only the boolean true marks a field secret; the string "true" does not.
        assertEquals(listOf(false, true), q.fields.map { it.secret })
        // A string option fills both fields, an object gives its label and id, and a number is
        // dropped.
        assertEquals(listOf(QuestionOption("oui", "oui"), QuestionOption("Non", "n")), q.fields[1].options)
    }

    @Test
    fun dashboardProvidersUpdateQueueAndBillingDefaults() {
        val dashboard = ConsoleJson.agentXDashboard(json("""{"dashboard":{"capacity":{"total":6},
            "cards":[{"id":"c1","sessionId":"s1","canStop":true,"historyCount":0},{"id":"c2"}],"archivableSessionIds":["s1",""]}}"""))
        assertEquals(AgentXCapacity(total = 6), dashboard.capacity)
        // Card c2, which has no sessionId, is dropped.
        assertEquals(1, dashboard.cards.size)
        val card = dashboard.cards[0]
        // logicalSessionId falls back to sessionId. The test expects one active job and a history
        // count of 1 even though historyCount is 0.
        assertEquals(listOf("s1", 1, 1), listOf(card.logicalSessionId, card.activeJobCount, card.historyCount))
        // Blank session ids are removed.
        assertEquals(listOf("s1"), dashboard.archivableSessionIds)
        assertEquals(AgentXCapacity(), ConsoleJson.agentXDashboard(json("{}")).capacity)

        assertEquals(listOf("codex"), ConsoleJson.providers(json("{}")))
        // codex is listed first even when marked false, and the others follow as claude then duo,
        // not in input order.
        assertEquals(listOf("codex", "claude", "duo"), ConsoleJson.providers(json("""{"capabilities":{"providers":{"duo":true,"claude":true,"codex":false}}}""")))

        // Under "update", the version name defaults to the code as text and the remaining fields
        // default to 0 and empty.
        assertEquals(NativeUpdate(42, "42", 0, "", "/apk"), ConsoleJson.update(json("""{"update":{"versionCode":42,"url":"/apk"}}""")))
        // An "app" object with "apkUrl" is read too.
        assertEquals("/a", ConsoleJson.update(json("""{"app":{"versionCode":3,"apkUrl":"/a"}}"""))?.url)
        // A version code of 0, or a missing URL, gives no update.
        assertNull(ConsoleJson.update(json("""{"versionCode":0,"url":"/apk"}""")))
        assertNull(ConsoleJson.update(json("""{"versionCode":3}""")))

        val queue = ConsoleJson.messageQueue(json("""{"items":[{"id":"q","sessionId":"s","message":"m","createdAt":"1970-01-01T00:00:01Z","lastError":"e"},
            {"id":"r","sessionId":"s","createdAt":"bad"},{"id":"x"}]}"""))
        // createdAt is parsed to epoch milliseconds, and an unparsable date gives 0. The entry
        // without a sessionId is dropped.
        assertEquals(listOf(1_000L, 0L), queue.map { it.createdAtMillis })
        // "message" and "lastError" map to text and error, and the state defaults to "queued".
        assertEquals(listOf("m", "e", "queued"), listOf(queue[0].text, queue[0].error, queue[0].state))
        assertTrue(queue.all { it.remote })

        // 0 stays 0.0, whereas null and non-numeric strings give null.
        assertEquals(0.0, ConsoleJson.openAIBilling(json("""{"creditAvailable":0}""")).creditAvailable!!, 0.0)
        assertNull(ConsoleJson.openAIBilling(json("""{"creditAvailable":null}""")).creditAvailable)
        assertNull(ConsoleJson.openAIBilling(json("""{"creditAvailable":"n/a"}""")).creditAvailable)
        // A missing month gives a default BillingPeriod.
        assertEquals(BillingPeriod(), ConsoleJson.openAIBilling(json("{}")).month)
    }
}
