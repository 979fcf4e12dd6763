package io.welrilix.djicontroller.util

import android.content.Context
import android.content.SharedPreferences

/**
 * Which backend the APK talks to. The chosen base URL is persisted in shared
 * preferences; dashboard and livestream hosts follow from the matching [Environment].
 */
object ApiEnvironment {
    /**
     * Values are persisted by baseUrl, not by case name, so changing a baseUrl here leaves
     * previously stored values matching no case.
     */
    enum class Environment(
        val label: String,
        val baseUrl: String,
        val dashboardUrl: String,
        val livestreamHost: String,
    ) {
        TEST(
            label = "Test",
            baseUrl = "https://test-api.skyops.example",
            dashboardUrl = "https://test-dashboard.skyops.example",
            livestreamHost = "test-video.skyops.example",
        ),
        PRODUCTION(
            label = "Production",
            baseUrl = "https://fleetbase.example",
            dashboardUrl = "https://dashboard.fleetbase.example",
            livestreamHost = "203.0.113.10",
        ),
    }

    private const val PREFS_NAME = "api_environment"
    private const val KEY_BASE_URL = "base_url"
    /**
     * Remapped to TEST's current URL on every read; the stored value itself is never rewritten.
     */
    private const val LEGACY_TEST_BASE_URL = "https://test.fleetbase.example"

    /**
     * Reading any property before init throws UninitializedPropertyAccessException.
     */
    private lateinit var prefs: SharedPreferences

    fun init(context: Context) {
        prefs = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    }

    /**
     * Resolves a stored base URL: nothing stored falls back to [buildDefault], and
     * the legacy test URL is mapped to [Environment.TEST]'s current one.
     *
     * Pure so it can be unit-tested without an Android [Context].
     */
    internal fun resolveBaseUrl(stored: String?, buildDefault: String): String {
        val resolved = stored ?: buildDefault
        return if (stored == LEGACY_TEST_BASE_URL) Environment.TEST.baseUrl else resolved
    }

    /** The active backend, defaulting to the production URL when none is stored. */
    val baseUrl: String
        get() = resolveBaseUrl(prefs.getString(KEY_BASE_URL, null), Environment.PRODUCTION.baseUrl)

    /** The enum case matching [baseUrl], or null for a custom (non-enum) host. */
    val current: Environment?
        get() = Environment.entries.firstOrNull { it.baseUrl == baseUrl }

    /** Dashboard of the active backend; a host with no enum case falls back to PRODUCTION's dashboard. */
    val dashboardUrl: String get() = (current ?: Environment.PRODUCTION).dashboardUrl

    /** Livestream host of the active backend. Same custom-host fallback as [dashboardUrl]. */
    val livestreamHost: String get() = (current ?: Environment.PRODUCTION).livestreamHost

    fun select(environment: Environment) {
        // apply() writes to disk asynchronously, but the next read of baseUrl already sees the new
        // value.
        prefs.edit().putString(KEY_BASE_URL, environment.baseUrl).apply()
    }
}
