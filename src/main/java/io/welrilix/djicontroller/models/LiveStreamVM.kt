/*
 * Wraps the SDK's live-stream manager: set the RTMP target, then start or stop the push, with each
 * result reported through the SDK's completion callback.
 */
package io.welrilix.djicontroller.models

import dji.v5.common.callback.CommonCallbacks
import dji.v5.manager.datacenter.MediaDataCenter
import dji.v5.manager.datacenter.livestream.LiveStreamSettings

/** The aircraft's RTMP push: where it goes, and its start and stop. */
class LiveStreamVM : DJIViewModel() {
    /**
     * A getter, so each use looks the manager up again rather than holding one instance.
     */
    private val manager get() = MediaDataCenter.getInstance().liveStreamManager

    val isStreaming: Boolean get() = manager.isStreaming

    fun setRTMPConfig(rtmpUrl: String) {
        manager.liveStreamSettings = LiveStreamSettings(rtmpUrl)
    }

    fun startStream(callback: CommonCallbacks.CompletionCallback) = manager.startStream(callback)

    fun stopStream(callback: CommonCallbacks.CompletionCallback) = manager.stopStream(callback)
}
