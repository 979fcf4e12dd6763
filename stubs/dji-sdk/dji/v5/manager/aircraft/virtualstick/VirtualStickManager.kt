// Stand-in for the DJI Mobile SDK's virtual stick (the real SDK runs only on a DJI device).
package dji.v5.manager.aircraft.virtualstick

import dji.v5.common.callback.CommonCallbacks
import dji.v5.manager.SimulatedAircraft
import dji.v5.manager.onMainThread

class VirtualStickManager private constructor() {
    var isVirtualStickEnabled = false
        private set

    fun enableVirtualStick(callback: CommonCallbacks.CompletionCallback) {
        onMainThread {
            val error = SimulatedAircraft.notConnectedError()
            if (error != null) {
                callback.onFailure(error)
            } else {
                // Enabling only sets a flag here; the real SDK asks the connected aircraft for
                // control.
                isVirtualStickEnabled = true
                callback.onSuccess()
            }
        }
    }

    fun disableVirtualStick(callback: CommonCallbacks.CompletionCallback) {
        onMainThread {
            isVirtualStickEnabled = false
            callback.onSuccess()
        }
    }

    companion object {
        private val instance = VirtualStickManager()

        @JvmStatic
        fun getInstance() = instance
    }
}
