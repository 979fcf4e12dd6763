// Stand-in for the DJI Mobile SDK's live stream (the real SDK runs only on a DJI device):
// it checks the settings and keeps the streaming state; no video leaves the machine.
package dji.v5.manager.datacenter.livestream

import dji.v5.common.callback.CommonCallbacks
import dji.v5.common.error.DJIError
import dji.v5.manager.SimulatedAircraft
import dji.v5.manager.onMainThread

class LiveStreamSettings(val rtmpUrl: String)

class LiveStreamManager {
    var liveStreamSettings: LiveStreamSettings? = null

    @Volatile
    var isStreaming = false
        private set

    fun startStream(callback: CommonCallbacks.CompletionCallback) {
        onMainThread {
            val url = liveStreamSettings?.rtmpUrl
            val notConnected = SimulatedAircraft.notConnectedError()
            when {
                notConnected != null -> callback.onFailure(notConnected)
                url == null || !url.startsWith("rtmp://") -> callback.onFailure(DJIError("INVALID_PARAM", "No RTMP address set"))
                else -> {
                    isStreaming = true
                    callback.onSuccess()
                }
            }
        }
    }

    fun stopStream(callback: CommonCallbacks.CompletionCallback) {
        onMainThread {
            isStreaming = false
            callback.onSuccess()
        }
    }
}
