/*
 * Checks that the FCM service and Logger write to logcat, reading each tag's lines back through
 * ShadowLog as pairs of priority and message. Each test gets a fresh FirebaseApp. Teardown clears
 * it and turns debug mode back on, so a test that switched it off does not affect the next one.
 */
package io.welrilix.djicontroller

import android.util.Log
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.RemoteMessage
import io.welrilix.djicontroller.service.FCMService
import io.welrilix.djicontroller.util.Logger
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog

/** FCM messages and Logger lines reach logcat (and Crashlytics) once Firebase is up. */
@RunWith(RobolectricTestRunner::class)
class FirebaseLoggingTest {
    @Before
    fun initFirebase() {
        FirebaseApp.initializeApp(RuntimeEnvironment.getApplication())
    }

    @After
    fun clearFirebase() {
        Logger.setDebugMode(true)
        FirebaseApp.clearInstancesForTest()
    }

    @Test
    fun fcmMessageIsLogged() {
        val service = Robolectric.buildService(FCMService::class.java).create().get()
        // The data map {k=v} is exactly what the expected log line prints.
        service.onMessageReceived(RemoteMessage.Builder("x@fcm.googleapis.com").addData("k", "v").build())
        assertEquals(listOf(Log.INFO to "FCM message received: {k=v}"), logs("FCMService"))
    }

    @Test
    fun loggerKeepsWarningsAndErrorsAndDropsDebugWhenOff() {
        // With debug off, the debug and info lines are dropped while the warning and the error
        // still log. After debug is on again the debug line passes, so three entries are expected,
        // in call order.
        Logger.setDebugMode(false)
        Logger.d("debug line")
        Logger.i("info line")
        Logger.w("warn line")
        Logger.e("error line")
        Logger.setDebugMode(true)
        Logger.d("debug on")
        assertEquals(
            listOf(Log.WARN to "warn line", Log.ERROR to "error line", Log.DEBUG to "debug on"),
            logs("Logger")
        )
    }

    private fun logs(tag: String) = ShadowLog.getLogsForTag(tag).map { it.type to it.msg }
}
