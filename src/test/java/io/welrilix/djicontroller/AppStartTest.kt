/*
 * Starts the login screen at a fixed phone size and checks that the sign-in text is visible. It
 * then draws the window into a PNG and waits for the shared SDK view model to report registration
 * and a connected product. The view model comes from globalViewModels, so it is the instance the
 * application itself started.
 */
package io.welrilix.djicontroller

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import io.welrilix.djicontroller.models.MSDKManagerVM
import io.welrilix.djicontroller.models.globalViewModels
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The app's start as a phone runs it: MainApplication, then the launcher. Also the README's start
 * command: it prints what the first screen shows and saves it to target/start-screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class AppStartTest {
    @Test
    fun startShowsTheLoginFormAndRegistersWithTheAircraft() {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        val form = login.findViewById<View>(R.id.form_container)!!
        waitUntil("the login form") { form.isShown }

        val texts = visibleTexts(login.window.decorView)
        println("START SCREEN: " + texts.joinToString(" | "))
        assertTrue(texts.contains(login.getString(R.string.login_sign_in)))

        val root = login.window.decorView
        // 720 x 1280 px is the configured 360 x 640 dp at xhdpi (2x), so the bitmap covers the
        // whole screen.
        root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY))
        root.layout(0, 0, 720, 1280)
        val bitmap = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val shot = File("target/start-screen.png")
        // Quality 100 has no effect on PNG, which is lossless; the assert checks that compress
        // wrote the file.
        shot.outputStream().use { assertTrue(bitmap.compress(Bitmap.CompressFormat.PNG, 100, it)) }
        println("START SCREEN saved to ${shot.absolutePath}")

        val sdk: MSDKManagerVM by globalViewModels()
        waitUntil("SDK registration") { sdk.lvRegisterState.value != null }
        assertEquals(true, sdk.lvRegisterState.value?.first)
        // Registration alone does not pass; the product must also be reported connected.
        assertEquals(true, sdk.lvProductConnectionState.value?.first)
    }
}
