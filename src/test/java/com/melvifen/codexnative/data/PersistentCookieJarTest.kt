/*
 * Checks that PersistentCookieJar keeps cookies for new instances with the same base URL and
 * namespace. It gives the "codex_session" cookie a far-off expiry and writes that back. An expired
 * cookie acts as a deletion, and clear empties both the instance and storage.
 */
package com.melvifen.codexnative.data

import android.content.Context
import okhttp3.Cookie
import okhttp3.HttpUrl.Companion.toHttpUrl
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PersistentCookieJarTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val base = "https://console.example"
    private val url = "$base/api/status".toHttpUrl()
    /**
     * One day in milliseconds.
     */
    private val day = 24L * 60 * 60 * 1000

    /**
     * A secure, httpOnly, host-only cookie for console.example at path "/" with the given expiry.
     */
    private fun cookie(name: String, value: String, expiresAt: Long) =
        Cookie.Builder().name(name).value(value).hostOnlyDomain("console.example").path("/")
            .expiresAt(expiresAt).secure().httpOnly().build()

    /**
     * Each call builds a fresh jar, as after a restart, so what it loads comes from storage.
     */
    private fun jar(namespace: String = "native") = PersistentCookieJar(context, base, namespace)

    @Test
    fun sessionCookieSurvivesARestartWithATenYearExpiry() {
        val now = System.currentTimeMillis()
        jar().saveFromResponse(url, listOf(cookie("codex_session", "abc", now + day), cookie("theme", "dark", now + day)))

        val restored = jar().loadForRequest(url).associateBy { it.name }
        val session = restored.getValue("codex_session")
        assertEquals("abc", session.value)
        assertTrue(session.secure && session.httpOnly && session.hostOnly)
        // 3,600 days is just under ten years, so this checks the extended expiry without relying
        // on its exact value.
        assertTrue(session.expiresAt > now + 3_600 * day)
        // Other cookies keep their own expiry.
        assertTrue(restored.getValue("theme").expiresAt < now + 2 * day)
        // The renewed expiry was written back, so a third start still sees it.
        assertTrue(jar().loadForRequest(url).single { it.name == "codex_session" }.expiresAt > now + 3_600 * day)

        // Cookies are kept apart by namespace and are not sent to another host.
        assertEquals(emptyList<Cookie>(), jar("other").loadForRequest(url))
        assertEquals(emptyList<Cookie>(), jar().loadForRequest("https://elsewhere.example/".toHttpUrl()))
    }

    @Test
    fun expiredCookiesDeleteAndClearForgetsEverything() {
        val now = System.currentTimeMillis()
        val cookies = jar()
        cookies.saveFromResponse(url, listOf(cookie("a", "1", now + day), cookie("b", "2", now + day)))
        // Saving an already expired "a" removes the stored one, both in this instance and in
        // storage.
        cookies.saveFromResponse(url, listOf(cookie("a", "", now - day)))
        assertEquals(listOf("b"), cookies.loadForRequest(url).map { it.name })
        // A new jar confirms that the deletion reached storage.
        assertEquals(listOf("b"), jar().loadForRequest(url).map { it.name })

        // clear returns true and leaves nothing for this or a new instance.
        assertTrue(cookies.clear())
        assertEquals(emptyList<Cookie>(), cookies.loadForRequest(url))
        assertEquals(emptyList<Cookie>(), jar().loadForRequest(url))
    }
}
