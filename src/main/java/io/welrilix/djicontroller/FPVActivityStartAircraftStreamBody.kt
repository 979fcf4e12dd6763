package io.welrilix.djicontroller

import android.os.SystemClock
import android.util.Log
import dji.v5.utils.common.StringUtils
import io.welrilix.djicontroller.livestream.LivestreamRoomController
import io.welrilix.djicontroller.util.LivestreamWebSocket
import io.welrilix.djicontroller.util.ToastUtils

/**
 * Starts the aircraft RTMP push for [room] and relays it to the room's ingress.
 * Any failure is reported through [FPVActivity.failStart].
 */
internal suspend fun FPVActivity.startAircraftStreamBody(
  room: LivestreamRoomController.Room,
  gen: Long,
  resume: Boolean,
) {
  // Both checks run before any push starts, so an early failure leaves nothing to stop.
  if (room.ingressUrl.isEmpty()) {
    failStart(gen, getString(R.string.msg_livestream_no_publish_address), resume)
    return
  }
  if (room.streamKey.isEmpty()) {
    failStart(gen, getString(R.string.msg_livestream_no_publish_key), resume)
    return
  }

  // RTMP address for the aircraft push; the pipeline relays it to the room's ingress URL.
  val rtmpUrl = "rtmp://$livestreamBaseUrl/live/${room.streamKey}"
  liveStreamVM.setRTMPConfig(rtmpUrl)
  // A null result means the push came up; anything else is the error.
  val pushError = startAircraftPush(gen)
  if (pushError == null) {
    // If the room was ended while the push was coming up, tear it down at
    // once rather than leaving the camera streaming into a dead room.
    val currentRoom = roomController.room
    // Compares ids, so a null current room also counts as ended.
    if (currentRoom?.id != room.id) {
      Log.w(tag, "Room ${room.id} ended while the push started; stopping it")
      // A failed stop is only logged; the op still ends without reporting a start failure.
      stopAircraftPush()?.let { Log.e(tag, "Failed to stop aircraft push: $it") }
      finishLivestreamOp(gen)
      return
    }

    // Bridge the RTMP push to the room's ingress; if that fails, the start fails.
    if (!LivestreamWebSocket.startPipeline(rtmpUrl, room.ingressUrl)) {
      failStart(gen, getString(R.string.msg_livestream_relay_failed), resume)
      return
    }

    ToastUtils.showShortToast(StringUtils.getResStr(R.string.msg_start_live_stream_success))
    if (resume) {
      // A resume records its start time instead of resetting the backoff at once.
      resumedAt = SystemClock.elapsedRealtime()
    } else {
      clearResumeBackoff()
    }
    // Only a manual start clears the dialog fields.
    if (!resume) {
      roomName = ""
      dialogRoomNameInput?.setText("")
      livestreamDialog?.dismiss()
    }
    // Reached only after a successful push, room check and relay.
    finishLivestreamOp(gen)
  } else {
    val msg = StringUtils.getResStr(R.string.msg_start_live_stream_failed, pushError.toString())
    failStart(gen, msg, resume)
  }
}
