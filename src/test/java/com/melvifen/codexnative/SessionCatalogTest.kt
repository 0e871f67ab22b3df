/*
 * Runs ConsoleViewModel.loadSessionCatalog against a MockWebServer. The server answers the open
 * and archived session listings but returns 500 to any request with a workspace query parameter.
 * The catalog is expected to hold the sessions of the two listings that succeeded, the open one
 * before the archived one, with no failure raised.
 */
package com.melvifen.codexnative

import android.app.Application
import com.melvifen.codexnative.data.ConsoleApi
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Job 4's session catalog, against a server whose workspace listing fails. */
@RunWith(RobolectricTestRunner::class)
class SessionCatalogTest {
    private val server = MockWebServer()

    /**
     * Shuts the server down after each test.
     */
    @After fun tearDown() = server.shutdown()

    @Test
    fun aFailingWorkspaceRequestIsLeftOutOfTheCatalog() {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = when {
                // This branch is checked first, so a request carrying both workspace and archived
                // parameters also gets the 500.
                request.requestUrl?.queryParameter("workspace") != null -> MockResponse().setResponseCode(500)
                request.requestUrl?.queryParameter("archived") == "true" ->
                    MockResponse().setBody("""{"items":[{"id":"s2","title":"Ancienne","workspace":"w","archived":true}]}""")
                else -> MockResponse().setBody("""{"items":[{"id":"s1","title":"Ouverte","workspace":"w"}]}""")
            }
        }
        val app: Application = RuntimeEnvironment.getApplication()
        // The server URL, without its trailing slash, is given for both URL arguments of
        // ConsoleApi.
        val url = server.url("").toString().trimEnd('/')
        val viewModel = ConsoleViewModel(app, ConsoleApi(app, url, url, "catalog"), "catalog", false)

        // The call runs inside runBlocking, so the test holds the finished list before asserting.
        val sessions = runBlocking { viewModel.loadSessionCatalog("w") }

        // s1 from the open listing comes before s2 from the archived listing.
        assertEquals(listOf("s1", "s2"), sessions.map { it.id })
    }
}
