package io.welrilix.djicontroller.auth

import android.content.Context
import android.content.Intent
import io.welrilix.djicontroller.LoginActivity
import io.welrilix.djicontroller.data.DataStoreManager

/**
 * Logout helper — one place to clear the session and punt to the login
 * screen, usable from any Activity or fragment.
 *
 * Clears the stored session, then replaces the whole task with LoginActivity.
 */
object SessionManager {

    private lateinit var appContext: Context

    /** Call once before logout/expire are used. */
    fun init(context: Context) {
        appContext = context.applicationContext
    }

    suspend fun logout() = endSession(sessionExpired = false)

    /** The session died server-side: same cleanup, different message the user sees. */
    suspend fun expire() = endSession(sessionExpired = true)

    const val EXTRA_SESSION_EXPIRED = "session_expired"

    private suspend fun endSession(sessionExpired: Boolean) {
        DataStoreManager.clearSession(appContext)
        appContext.startActivity(
            Intent(appContext, LoginActivity::class.java).apply {
                // Kill the back stack — after logout, Back must not return to
                // a page that assumes a live session.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                putExtra(EXTRA_SESSION_EXPIRED, sessionExpired)
            }
        )
    }
}
