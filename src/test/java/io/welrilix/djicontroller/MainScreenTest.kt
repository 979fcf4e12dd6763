/*
 * Runs MainActivity under Robolectric, first with a stored session, every permission granted and
 * the simulated aircraft that the SDK's KeyManager reports, then with nothing granted. The first
 * test changes state through KeyManager values and a log-out click and observes it through view
 * text, enabled flags, stored session and the intents Robolectric records. The second answers the
 * system permission request itself to see how often it is repeated.
 */
package io.welrilix.djicontroller

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.widget.TextView
import dji.sdk.keyvalue.key.ProductKey
import dji.sdk.keyvalue.value.product.ProductType
import dji.v5.et.create
import dji.v5.manager.KeyManager
import io.welrilix.djicontroller.data.DataStoreManager
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** MainActivity with the SDK stand-in's simulated aircraft. */
@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun showsTheConnectedAircraftAndTheAccountAndLogsOut() {
        // Clearing first removes a session left by another test before the known one is saved.
        runBlocking {
            DataStoreManager.clearSession(app)
            DataStoreManager.saveSession(app, DataStoreManager.Session("token-1", "pilot@example.com", "64a000000000000000000001"))
        }
        // With every permission granted up front, MainActivity starts no request, which the check
        // after the account line relies on.
        grantMainActivityPermissions(app)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val product = main.findViewById<TextView>(R.id.text_view_product_name)!!
        val email = main.findViewById<TextView>(R.id.text_account_email)!!
        val fpv = main.findViewById<TextView>(R.id.show_fpv)!!

        // The product line is complete only once it holds the firmware version, and the email is
        // read from storage off the main thread, so both are polled.
        waitUntil("the aircraft and the account") { product.text.contains("FW") && email.text.isNotEmpty() }
        assertEquals("Product: DJI_MAVIC_3_ENTERPRISE_SERIES\nSN SIM0001 · FW 07.01.10.03", product.text.toString())
        assertTrue(fpv.isEnabled)
        assertEquals("pilot@example.com", email.text.toString())
        // All permissions granted: nothing is requested.
        assertNull(shadowOf(app).nextStartedActivity)

        // A product that turns UNKNOWN counts as disconnected.
        KeyManager.getInstance().setValue(ProductKey.KeyProductType.create(), ProductType.UNKNOWN)
        waitUntil("the disconnected product") { product.text.toString() == "Product: Not connected" }
        assertFalse(fpv.isEnabled)

        // Log-out clears the session and starts LoginActivity in a new task. session_expired is
        // read with a default of true, so the check passes only when the extra is present and
        // false.
        main.findViewById<TextView>(R.id.btn_log_out)!!.performClick()
        waitUntil("LoginActivity to start") { shadowOf(app).peekNextStartedActivity() != null }
        val login = shadowOf(app).nextStartedActivity
        assertEquals(LoginActivity::class.java.name, login.component?.className)
        assertTrue(login.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
        assertFalse(login.getBooleanExtra("session_expired", true))
        assertNull(runBlocking { DataStoreManager.getSession(app) })
    }

    @Test
    fun deniedPermissionsAreAskedForOnceMoreThenLeftToThePilot() {
        // Nothing is granted here, so MainActivity requests its permissions as soon as it starts.
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        /** The pilot denies all in the system's permission dialog. */
        fun denyInTheDialog() {
            // The request appears as an activity started for result whose intent lists the
            // requested names. Replying with the same names and all results DENIED feeds the
            // activity's permission callback.
            val dialog = shadowOf(main).nextStartedActivityForResult
            val names = dialog.intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES")!!
            shadowOf(main).receiveResult(dialog.intent, Activity.RESULT_OK, Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", IntArray(names.size) { PackageManager.PERMISSION_DENIED }))
        }
        denyInTheDialog()
        denyInTheDialog() // asked once more
        assertNull("not asked again", shadowOf(main).nextStartedActivityForResult)
    }
}
