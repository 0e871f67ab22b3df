/*
 * This is an OkHttp cookie jar that keeps an in-memory list of cookies in step with a
 * SharedPreferences string set. Each time the list changes, the whole set is rewritten with a
 * blocking commit. Reads and writes of the list go through one lock. Expired cookies are dropped
 * at load time, on each request and on each save.
 */
package com.melvifen.codexnative.data

import android.content.Context
import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl

/**
 * Keeps cookies in SharedPreferences. On load, the codex_session cookie of the base host is
 * re-issued with a ten-year expiry; the stored set is rewritten when any such cookie had less
 * than five years left.
 */
internal class PersistentCookieJar(
    context: Context,
    private val baseUrl: String,
    namespace: String,
) : CookieJar {
    /**
     * The namespace "native" maps to "native_session", and any other namespace, such as "work",
     * maps to "native_session_work", so each namespace keeps its own cookies.
     */
    private val preferences =
        context.getSharedPreferences(
            if (namespace == "native") "native_session" else "native_session_$namespace",
            Context.MODE_PRIVATE,
        )
    private val lock = Any()
    /**
     * This must stay below preferences, because property initializers run in declaration order and
     * load() reads preferences.
     */
    private var cookies: List<Cookie> = load()

    private fun load(): List<Cookie> {
        val values = preferences.getStringSet("cookies", emptySet()).orEmpty()
        val baseHttpUrl = baseUrl.toHttpUrl()
        val now = System.currentTimeMillis()
        var migrated = false
        val parsed =
            values.mapNotNull { value ->
                val parsedCookie = Cookie.parse(baseHttpUrl, value) ?: return@mapNotNull null
                // Cookies other than the base host's codex_session pass through unchanged.
                if (parsedCookie.name != "codex_session" || parsedCookie.domain != baseHttpUrl.host) {
                    return@mapNotNull parsedCookie
                }
                // A session cookie with thirty days left sets the flag and forces a rewrite. One
                // with eight years left is still renewed in memory but is not written unless
                // another cookie forces it.
                migrated = migrated || parsedCookie.expiresAt < now + FIVE_YEARS_MS
                Cookie.Builder()
                    .name(parsedCookie.name)
                    .value(parsedCookie.value)
                    .hostOnlyDomain(baseHttpUrl.host)
                    .path(parsedCookie.path)
                    .expiresAt(now + TEN_YEARS_MS)
                    .run { if (parsedCookie.secure) secure() else this }
                    .run { if (parsedCookie.httpOnly) httpOnly() else this }
                    .build()
            }
        // Renewed session cookies always survive this filter, so it removes only expired other
        // cookies.
        val retained = parsed.filter { cookie -> cookie.expiresAt > now }
        if (migrated) {
            // Expired cookies are pruned on disk here only when a migration happened. Otherwise
            // the next loadForRequest persists the pruning.
            preferences.edit().putStringSet("cookies", retained.map { it.toString() }.toSet()).commit()
        }
        return retained
    }

    override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
        synchronized(lock) {
            val merged =
                this.cookies.filter { cookie -> cookie.expiresAt > System.currentTimeMillis() }
                    .associateBy { cookie -> "${cookie.domain}|${cookie.path}|${cookie.name}" }
                    .toMutableMap()
            // Cookies are keyed by domain, path and name, so a response cookie replaces the stored
            // one with the same identity.
            cookies.forEach { cookie ->
                val key = "${cookie.domain}|${cookie.path}|${cookie.name}"
                // A response cookie whose expiry has already passed acts as a deletion.
                if (cookie.expiresAt <= System.currentTimeMillis()) merged.remove(key) else merged[key] = cookie
            }
            this.cookies = merged.values.toList()
            preferences.edit().putStringSet("cookies", this.cookies.map { it.toString() }.toSet()).commit()
        }
    }

    override fun loadForRequest(url: HttpUrl): List<Cookie> = synchronized(lock) {
        val active = cookies.filter { cookie -> cookie.expiresAt > System.currentTimeMillis() }
        // The set is written back only when something has expired, which avoids a disk write on
        // every request.
        if (active.size != cookies.size) {
            cookies = active
            preferences.edit().putStringSet("cookies", active.map { it.toString() }.toSet()).commit()
        }
        // Cookie.matches checks domain, path and the secure flag against the request URL.
        active.filter { cookie -> cookie.matches(url) }
    }

    /**
     * Returns the result of commit, which is true when the removal reached disk.
     */
    fun clear(): Boolean = synchronized(lock) {
        cookies = emptyList()
        preferences.edit().remove("cookies").commit()
    }

    private companion object {
        /**
         * These use 365-day years, so 1,825 days counts as five years and leap days are ignored.
         */
        const val FIVE_YEARS_MS = 1_825L * 24 * 60 * 60 * 1_000
        const val TEN_YEARS_MS = 3_650L * 24 * 60 * 60 * 1_000
    }
}
