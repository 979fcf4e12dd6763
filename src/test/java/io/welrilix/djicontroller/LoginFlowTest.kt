/*
 * Drives LoginActivity under Robolectric against the TEST backend. Each test opens the activity,
 * fills and clicks its views through the private extension helpers, then lets waitUntil run the
 * main looper until the network result shows in a view, a dialog, a toast or an Intent that
 * Robolectric records. Sessions are written and read through DataStoreManager, which setUp empties
 * before every test. An unreachable backend is made by storing a custom base URL on a closed local
 * port, and long presses are made by advancing the looper clock with idleFor.
 */
package io.welrilix.djicontroller

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Looper
import android.text.InputType
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import io.welrilix.djicontroller.data.DataStoreManager
import io.welrilix.djicontroller.util.ApiEnvironment
import io.welrilix.djicontroller.util.ApiEnvironment.Environment.TEST
import java.net.ServerSocket
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** LoginActivity against the backend stand-in (TEST environment). */
@RunWith(RobolectricTestRunner::class)
class LoginFlowTest {
    /**
     * The Robolectric Application whose DataStore and preferences both the helpers and the
     * activity use, so a session saved here is the one LoginActivity finds at launch.
     */
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        // Selecting TEST replaces a custom base URL that an earlier step may have stored; the
        // retry step of the launch test depends on this.
        ApiEnvironment.select(TEST)
        // A session left in storage would make LoginActivity check it at launch instead of showing
        // the form the tests fill.
        runBlocking { DataStoreManager.clearSession(app) }
    }

    @Test
    fun signInEntersMainAndStoresTheSessionOrShowsTheServersError() {
        val login = openLogin()
        // With an empty password the sign-in button stays disabled, so this step only fills the
        // form and does not click.
        login.fill("pilot@example.com", "")
        assertFalse(login.view(R.id.btn_sign_in).isEnabled)

        login.signIn("pilot@example.com", "wrong")
        // Sign-in runs off the main thread, so the test polls until the error view is shown, then
        // compares it with the server's message.
        waitUntil("the sign-in error") { login.view(R.id.text_error).isShown }
        assertEquals("Invalid email or password", login.text(R.id.text_error).text.toString())
        // A failed sign-in must leave nothing stored, or the next launch would check a session
        // that does not exist.
        assertNull(session())

        login.signIn("pilot@example.com", "pilot123")
        awaitStarted(MainActivity::class.java)
        // LoginActivity finishes itself once it has started MainActivity.
        assertTrue(login.isFinishing)
        val stored = session()!!
        // Comparing a pair reports both the email and the id in one failure message.
        assertEquals("pilot@example.com" to PILOT_ID, stored.email to stored.userId)
        assertTrue(stored.token.isNotEmpty())
    }

    @Test
    fun accessCheckDeniesNoDepartmentAndNonPilotsButLetsSoloUsersIn() {
        val login = openLogin()
        // Each account signs in but fails the access check. The dialog names the reason, the form
        // stays on screen and no session is stored.
        for ((user, message) in listOf("nodept" to R.string.login_no_department, "notpilot" to R.string.login_not_pilot)) {
            // The previous iteration's dialog is still the latest until the new one appears, so
            // the wait compares by identity against it.
            val before = ShadowDialog.getLatestDialog()
            login.signIn("$user@example.com", "${user}123")
            waitUntil("the $user dialog") { ShadowDialog.getLatestDialog().let { it != null && it !== before && it.isShowing } }
            val dialog = ShadowDialog.getLatestDialog()
            assertEquals(login.getString(message), dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
            assertNull(session())
            assertTrue(login.view(R.id.form_container).isShown)
            dialog.dismiss()
        }
        // Neither denied account caused any activity to start.
        assertNull(shadowOf(app).nextStartedActivity)

        login.signIn("solo@example.com", "solo123")
        awaitStarted(MainActivity::class.java)
        assertEquals("solo@example.com", session()?.email)
    }

    @Test
    fun storedSessionIsCheckedAtLaunchOfflineRetriesAndUnknownTokensExpire() {
        // A freshly issued session in storage makes the launch check pass and go straight to
        // MainActivity.
        val valid = signIn()
        openLogin()
        awaitStarted(MainActivity::class.java)

        // With the backend unreachable the check cannot decide, so the offline screen replaces the
        // form and the stored session stays untouched.
        useUnreachableBackend()
        val offline = openLogin()
        waitUntil("the offline screen") { offline.view(R.id.offline_container).isShown }
        assertFalse(offline.view(R.id.form_container).isShown)
        assertEquals(valid, session())
        // The retry reaches the backend only after TEST is selected again, and then it enters
        // MainActivity with the kept session.
        ApiEnvironment.select(TEST)
        offline.view(R.id.btn_retry).performClick()
        awaitStarted(MainActivity::class.java)

        // A token the backend does not know counts as expired: the session is cleared and
        // LoginActivity restarts itself with session_expired set and FLAG_ACTIVITY_CLEAR_TASK.
        runBlocking { DataStoreManager.saveSession(app, valid.copy(token = "unknown-token")) }
        openLogin()
        val expired = awaitStarted(LoginActivity::class.java)
        assertTrue(expired.getBooleanExtra("session_expired", false))
        assertTrue(expired.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0)
        assertNull(session())
        // Building the activity from the captured intent passes the session_expired extra on,
        // which makes it show the expired toast over the form.
        val relaunched = openLogin(expired)
        waitUntil("the login form") { relaunched.view(R.id.form_container).isShown }
        assertEquals(app.getString(R.string.login_session_expired), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun holdingTheBrandFor15sOpensTheEnvironmentPicker() {
        runBlocking { DataStoreManager.saveSession(app, DataStoreManager.Session("t", "pilot@example.com", PILOT_ID)) }
        useUnreachableBackend()
        val login = openLogin()
        waitUntil("the offline screen") { login.view(R.id.offline_container).isShown }
        // Fourteen seconds is short of the hold, so no dialog appears. holdBrand also idles 5 s
        // after ACTION_UP, so a timer that survived the release would have fired here.
        login.holdBrand(seconds = 14)
        assertNull(ShadowDialog.getLatestDialog())

        // From the custom backend, pick Test: its URL is stored and the old session is dropped.
        login.pickEnvironment(TEST)
        // Switching away from the custom URL drops the session, so no launch check is pending and
        // the form shows.
        waitUntil("the login form") { login.view(R.id.form_container).isShown }
        assertEquals(TEST.baseUrl, ApiEnvironment.baseUrl)
        assertNull(session())
        assertEquals(app.getString(R.string.env_switched, TEST.label), ShadowToast.getTextOfLatestToast())

        // Picking the environment already in use keeps the session.
        val kept = DataStoreManager.Session("t2", "pilot@example.com", PILOT_ID)
        runBlocking { DataStoreManager.saveSession(app, kept) }
        // An unchanged toast count shows that re-picking the current environment gives no switch
        // toast.
        val toasts = ShadowToast.shownToastCount()
        login.pickEnvironment(TEST)
        assertEquals(toasts, ShadowToast.shownToastCount())
        assertEquals(kept, session())
    }

    @Test
    fun passwordToggleAndLinksOpenTheRightPages() {
        val login = openLogin()
        val password = login.findViewById<EditText>(R.id.input_password)!!
        // The masked state. The toggle only swaps the variation to VISIBLE_PASSWORD and back,
        // while TYPE_CLASS_TEXT stays.
        val hidden = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
        assertEquals(hidden, password.inputType)
        login.view(R.id.btn_toggle_password).performClick()
        assertEquals(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD, password.inputType)
        login.view(R.id.btn_toggle_password).performClick()
        assertEquals(hidden, password.inputType)

        login.view(R.id.link_web).performClick()
        // The sign-up link is built from the selected environment's dashboardUrl.
        assertEquals("${TEST.dashboardUrl}/#/signup", nextViewUrl())
        login.view(R.id.link_app).performClick()
        assertEquals("market://details?id=com.wilco", nextViewUrl())

        // No app handles market:, only a browser the web listing: it falls back to that.
        val play = "https://play.google.com/store/apps/details?id=com.wilco"
        // With checkActivities(true), starting an intent that no activity resolves throws. The
        // market: link therefore fails, and only the browser registered for the web listing can
        // handle the fallback.
        shadowOf(app).checkActivities(true)
        shadowOf(app.packageManager).addResolveInfoForIntent(
            Intent(Intent.ACTION_VIEW, Uri.parse(play)),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "browser"; name = "Browser" } }
        )
        login.view(R.id.link_app).performClick()
        assertEquals(play, nextViewUrl())
        // Only the fallback intent was recorded; the market: one was never started.
        assertNull(shadowOf(app).nextStartedActivity)
    }

    /**
     * setup() takes the activity through create, start, resume and visible. A null intent gives
     * the default launch intent.
     */
    private fun openLogin(intent: Intent? = null): LoginActivity =
        Robolectric.buildActivity(LoginActivity::class.java, intent).setup().get()

    /**
     * The non-null assertion fails the test at the lookup when the id is absent from the current
     * layout.
     */
    private fun LoginActivity.view(id: Int): View = findViewById<View>(id)!!

    private fun LoginActivity.text(id: Int) = findViewById<TextView>(id)!!

    /**
     * Waits for the form first, because at launch the activity may still be checking a stored
     * session or showing the offline screen.
     */
    private fun LoginActivity.fill(email: String, password: String) {
        waitUntil("the login form") { view(R.id.form_container).isShown }
        findViewById<EditText>(R.id.input_email)!!.setText(email)
        findViewById<EditText>(R.id.input_password)!!.setText(password)
    }

    private fun LoginActivity.signIn(email: String, password: String) {
        fill(email, password)
        view(R.id.btn_sign_in).performClick()
    }

    /**
     * Down and up are separate events with the looper clock advanced between them, so a timer
     * posted on ACTION_DOWN runs only if seconds reaches its delay.
     */
    private fun LoginActivity.holdBrand(seconds: Long) {
        val brand = view(R.id.text_brand)
        brand.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0f, 0f, 0))
        idleFor(seconds)
        brand.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0f, 0f, 0))
        idleFor(5)
    }

    /**
     * Holds 15 s to open the picker, expects one row per Environment entry and clicks the row at
     * env.ordinal, so the rows must follow the declaration order. It then idles so the click
     * handler and the dismissal run.
     */
    private fun LoginActivity.pickEnvironment(env: ApiEnvironment.Environment) {
        holdBrand(seconds = 15)
        val picker = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(picker.isShowing)
        assertEquals(ApiEnvironment.Environment.entries.size, picker.listView.count)
        picker.listView.performItemClick(null, env.ordinal, 0)
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(picker.isShowing)
    }

    /**
     * peekNextStartedActivity leaves the intent queued until one for the wanted class is at the
     * head. nextStartedActivity then removes it, so later checks see only newer starts.
     */
    private fun awaitStarted(activity: Class<*>): Intent {
        waitUntil("${activity.simpleName} to start") {
            shadowOf(app).peekNextStartedActivity()?.component?.className == activity.name
        }
        return shadowOf(app).nextStartedActivity
    }

    /**
     * Consumes the next started intent even when it is not ACTION_VIEW, returning null in that
     * case.
     */
    private fun nextViewUrl(): String? =
        shadowOf(app).nextStartedActivity?.takeIf { it.action == Intent.ACTION_VIEW }?.dataString

    /**
     * DataStoreManager.getSession suspends, so it is run blocking. Null means no session is
     * stored.
     */
    private fun session() = runBlocking { DataStoreManager.getSession(app) }


    /** Stores a custom base URL on a local port nothing listens on. */
    private fun useUnreachableBackend() {
        // ServerSocket(0) binds a free port and use closes it at once, so connections to that port
        // are refused.
        useCustomBaseUrl("http://127.0.0.1:${ServerSocket(0).use { it.localPort }}")
    }

    /**
     * Advances the main looper's clock and runs tasks posted with delays up to then, with no real
     * waiting.
     */
    private fun idleFor(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    private companion object {
        const val PILOT_ID = "64a000000000000000000001"
    }
}
