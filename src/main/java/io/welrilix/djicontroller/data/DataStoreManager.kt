/*
 * Persists app settings and a login session in one Preferences DataStore backed by a "settings"
 * file. Every accessor reaches the store through getInstance, which creates it lazily, once per
 * process, so only one DataStore ever owns the file. Saves for the RTMP URL, device token and
 * pipeline ID are launched on the IO dispatcher and return at once, so a read made right after
 * such a save may still see the old value. Their reads block the calling thread with runBlocking,
 * while the session and log-folder functions suspend and must run inside a coroutine.
 */
package io.welrilix.djicontroller.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStoreFile
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

/**
 * Single [DataStore<Preferences>] backed by the "settings" file, shared by
 * the whole app.
 */
object DataStoreManager {

    // --- Keys -----------------------------------------------------------

    val RTMP_URL_KEY = stringPreferencesKey("RTMP_URL")
    val DEVICE_TOKEN_KEY = stringPreferencesKey("DEVICE_TOKEN")
    val PIPELINE_ID = stringPreferencesKey("PIPELINE_ID")
    val AUTH_TOKEN_KEY = stringPreferencesKey("AUTH_TOKEN")
    val AUTH_EMAIL_KEY = stringPreferencesKey("AUTH_EMAIL")
    val AUTH_USER_ID_KEY = stringPreferencesKey("AUTH_USER_ID")

    /**
     * Volatile makes a store published by one thread visible to threads that read it outside the
     * lock in getInstance.
     */
    @Volatile
    private var dataStore: DataStore<Preferences>? = null

    val DJI_LOG_TREE_URI = stringPreferencesKey("dji_log_tree_uri")

    /**
     * The first null check skips locking once the store exists; the second, inside the lock, stops
     * two threads that both saw null from each creating a store over the same file.
     */
    fun getInstance(context: Context): DataStore<Preferences> {
        return dataStore ?: synchronized(this) {
            dataStore ?: createDataStore(context).also { dataStore = it }
        }
    }

    private fun createDataStore(context: Context): DataStore<Preferences> {
        // The store's own scope uses a SupervisorJob, so one failed child job does not cancel the
        // others.
        return PreferenceDataStoreFactory.create(
            scope = CoroutineScope(Dispatchers.IO + SupervisorJob()),
            produceFile = { context.preferencesDataStoreFile("settings") }
        )
    }

    // --- RTMP URL -------------------------------------------------------

    fun saveRtmpUrlToDataStore(context: Context, rtmpUrl: String) {
        // The write runs in a new scope and this function returns before it finishes; the caller
        // gets no signal of when or whether it completed.
        CoroutineScope(Dispatchers.IO).launch {
            getInstance(context).edit { preferences ->
                preferences[RTMP_URL_KEY] = rtmpUrl
            }
        }
    }

    fun getRtmpUrlFromDataStore(context: Context): String? {
        // first() reads the current snapshot, and runBlocking holds the calling thread until that
        // disk read is done.
        return runBlocking {
            getInstance(context).data.first()[RTMP_URL_KEY]
        }
    }

    fun clearRtmpUrlFromDataStore(context: Context) {
        CoroutineScope(Dispatchers.IO).launch {
            getInstance(context).edit { preferences ->
                preferences.remove(RTMP_URL_KEY)
            }
        }
    }

    // --- Device token ---------------------------------------------------

    fun saveDeviceTokenToDataStore(context: Context, token: String) {
        CoroutineScope(Dispatchers.IO).launch {
            getInstance(context).edit { preferences ->
                preferences[DEVICE_TOKEN_KEY] = token
            }
        }
    }

    fun getDeviceTokenFromDataStore(context: Context): String? {
        return runBlocking {
            getInstance(context).data.first()[DEVICE_TOKEN_KEY]
        }
    }

    // --- Pipeline ID ----------------------------------------------------

    fun savePipelineId(context: Context, pipelineId: String) {
        CoroutineScope(Dispatchers.IO).launch {
            getInstance(context).edit { preferences ->
                preferences[PIPELINE_ID] = pipelineId
            }
        }
    }

    fun getPipelineId(context: Context): String? {
        return runBlocking {
            getInstance(context).data.first()[PIPELINE_ID]
        }
    }

    // --- Auth session ---------------------------------------------------

    data class Session(
        val token: String,
        val email: String,
        val userId: String
    )

    suspend fun getSession(context: Context): Session? {
        val prefs = getInstance(context).data.first()
        /**
         * A missing token means no session, so this returns null even if an email or user ID is
         * stored. Missing email or user ID become empty strings: a stored token with no email
         * gives Session(token, "", userId).
         */
        val token = prefs[AUTH_TOKEN_KEY] ?: return null
        return Session(
            token = token,
            email = prefs[AUTH_EMAIL_KEY].orEmpty(),
            userId = prefs[AUTH_USER_ID_KEY].orEmpty()
        )
    }

    suspend fun saveSession(context: Context, session: Session) {
        // All three keys are written in one edit transaction, so a reader sees either the whole
        // old session or the whole new one, never a mix.
        getInstance(context).edit {
            it[AUTH_TOKEN_KEY] = session.token
            it[AUTH_EMAIL_KEY] = session.email
            it[AUTH_USER_ID_KEY] = session.userId
        }
    }

    suspend fun clearSession(context: Context) {
        // Removing keys that are absent has no effect, so clearing when no session is stored
        // leaves the file unchanged.
        getInstance(context).edit {
            it.remove(AUTH_TOKEN_KEY)
            it.remove(AUTH_EMAIL_KEY)
            it.remove(AUTH_USER_ID_KEY)
        }
    }

    // --- DJI log destination folder ------------------------------------

    suspend fun saveDjiLogTreeUri(context: Context, uri: String) {
        // The URI string is stored exactly as given, with no parsing or check here.
        getInstance(context).edit { it[DJI_LOG_TREE_URI] = uri }
    }

    suspend fun getDjiLogTreeUri(context: Context): String? {
        return getInstance(context).data.first()[DJI_LOG_TREE_URI]
    }
}
