// Stand-in for the DJI Mobile SDK's manager (the real SDK runs only on a DJI device).
package dji.v5.manager

import android.content.Context
import dji.v5.common.register.DJISDKInitEvent
import dji.v5.manager.interfaces.SDKManagerCallback
import dji.v5.utils.common.ContextUtil

/** Starts, registers (always successfully) and then connects the simulated aircraft. */
class SDKManager private constructor() {
    val sdkVersion = "5.9.0-standin"
    val productCategory = "AIRCRAFT"
    private var callback: SDKManagerCallback? = null

    fun init(context: Context, callback: SDKManagerCallback) {
        ContextUtil.init(context)
        this.callback = callback
        onMainThread {
            callback.onInitProcess(DJISDKInitEvent.START_TO_INITIALIZE, 0)
            callback.onInitProcess(DJISDKInitEvent.INITIALIZE_COMPLETE, 100)
        }
    }

    fun registerApp() {
        onMainThread {
            val callback = callback ?: return@onMainThread
            callback.onRegisterSuccess()
            SimulatedAircraft.connect()
            callback.onProductConnect(SimulatedAircraft.PRODUCT_ID)
            callback.onProductChanged(SimulatedAircraft.PRODUCT_ID)
        }
    }

    companion object {
        private val instance = SDKManager()

        @JvmStatic
        fun getInstance() = instance
    }
}
