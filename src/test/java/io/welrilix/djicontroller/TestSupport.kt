package io.welrilix.djicontroller

import android.Manifest
import android.app.Application
import android.content.Context
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import io.welrilix.djicontroller.data.DataStoreManager
import io.welrilix.djicontroller.data.FlightLogStore
import io.welrilix.djicontroller.data.text
import io.welrilix.djicontroller.util.ApiClient
import io.welrilix.djicontroller.util.ApiEnvironment
import io.welrilix.djicontroller.util.ApiResult
import java.time.Duration
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.fail
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Runs the main looper, its clock keeping pace with real time, until [condition] holds; the app's
 * network and IO work runs on real threads meanwhile.
 */
fun waitUntil(what: String, timeoutMs: Long = 15_000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        if (condition()) return
        Thread.sleep(20)
    }
    fail("Timed out waiting for $what")
}

/** The texts (and empty fields' hints) of the views a person sees, in layout order. */
fun visibleTexts(view: View): List<String> = when {
    !view.isShown -> emptyList()
    view is EditText -> listOf(view.text.toString().ifEmpty { "[${view.hint}]" })
    view is TextView -> listOfNotNull(view.text.toString().takeIf { it.isNotBlank() })
    view is ViewGroup -> (0 until view.childCount).flatMap { visibleTexts(view.getChildAt(it)) }
    else -> emptyList()
}

private val adminClient = OkHttpClient()

/** Calls an admin endpoint of the backend stand-in (GET, or POST with a JSON body). */
fun backendAdmin(path: String, postJson: String? = null): JsonObject {
    val request = Request.Builder().url("https://test-api.skyops.example/admin/$path")
    if (postJson != null) request.post(postJson.toRequestBody("application/json".toMediaType()))
    return adminClient.newCall(request.build()).execute().use { Json.parseToJsonElement(it.body!!.string()) as JsonObject }
}

/** Signs in against the backend stand-in (TEST environment) and stores the session, as the login screen does. */
fun signIn(email: String = "pilot@example.com", password: String = "pilot123") = runBlocking {
    ApiEnvironment.select(ApiEnvironment.Environment.TEST)
    val data = (ApiClient.login(email, password) as ApiResult.Ok).data as JsonObject
    val userId = (data["user"] as JsonObject).text("_id")!!
    val session = DataStoreManager.Session(data.text("token")!!, email, userId)
    session.also { DataStoreManager.saveSession(RuntimeEnvironment.getApplication(), it) }
}

/** Points the app at a custom base URL (e.g. a MockWebServer), as a stored environment choice. */
fun useCustomBaseUrl(url: String) {
    RuntimeEnvironment.getApplication().getSharedPreferences("api_environment", Context.MODE_PRIVATE)
        .edit().putString("base_url", url.trimEnd('/')).commit()
}

/**
 * Does for the app what a phone does and Robolectric doesn't: the manifest's WorkManager initializer (a
 * content provider) runs, and no singleton keeps an earlier test's Application, whose files are gone.
 */
fun startAppServices() {
    val app = RuntimeEnvironment.getApplication()
    WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
    ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("sInstance").apply { isAccessible = true }.set(null, null)
    FlightLogStore::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(null, null)
}

/** Grants what MainActivity asks for, as the pilot does in the system dialog. */
fun grantMainActivityPermissions(context: Context) = shadowOf(context as Application).grantPermissions(
    Manifest.permission.RECORD_AUDIO, Manifest.permission.KILL_BACKGROUND_PROCESSES,
    Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,
    Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO,
    Manifest.permission.READ_MEDIA_AUDIO, Manifest.permission.POST_NOTIFICATIONS,
)
