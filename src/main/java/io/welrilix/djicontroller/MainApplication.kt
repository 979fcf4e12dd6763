/*
 * Application entry point: Helper is installed while the base context is attached, then onCreate
 * sets up the API environment, the session store and the mobile SDK, in that order. The companion
 * keeps the current activity only through a weak reference, so holding it never keeps a finished
 * activity alive.
 */
package io.welrilix.djicontroller

import android.app.Activity
import android.app.Application
import android.content.Context
import com.cySdkyc.clx.Helper
import io.welrilix.djicontroller.auth.SessionManager
import io.welrilix.djicontroller.models.MSDKManagerVM
import io.welrilix.djicontroller.models.globalViewModels
import io.welrilix.djicontroller.util.ApiEnvironment
import java.lang.ref.WeakReference

class MainApplication : Application() {

  companion object {
    private var currentActivityReference: WeakReference<Activity>? = null
    /**
     * Setting null clears the reference; reading returns null once the activity has been
     * collected.
     */
    var currentActivity: Activity?
      get() = currentActivityReference?.get()
      set(value) {currentActivityReference = if (value != null) WeakReference(value) else null}
  }
  private val msdkManagerVM : MSDKManagerVM by globalViewModels()
  override fun onCreate() {
    super.onCreate()
    ApiEnvironment.init(this)
    SessionManager.init(this)

    msdkManagerVM.initMobileSDK(this)
  }

  override fun attachBaseContext(base: Context) {
    super.attachBaseContext(base)
    // attachBaseContext runs before onCreate, so Helper is installed before the setup done there.
    Helper.install(this)
  }
}
