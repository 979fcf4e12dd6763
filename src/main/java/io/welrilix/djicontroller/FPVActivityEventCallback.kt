/*
 * Completion callback for enabling virtual stick. On success it opens the command-hub websocket
 * for the aircraft serial, and each command, connect event and error is run on the UI thread.
 * Remote control counts as on only after the hub reports it is connected. On failure it only shows
 * a toast.
 */
package io.welrilix.djicontroller

import android.util.Log
import dji.v5.common.callback.CommonCallbacks
import dji.v5.common.error.IDJIError
import io.welrilix.djicontroller.util.ApiClient
import io.welrilix.djicontroller.util.ToastUtils

internal class FPVActivityEventCallback(val sn: String, val activity: FPVActivity) : CommonCallbacks.CompletionCallback {
  override fun onSuccess() {
    ApiClient.connectWebSocket(
      sn,
      { command ->
        activity.runOnUiThread {
          Log.d(activity.tag, "Received command: $command")
          activity.handleCommand(command)
        }
      },
      {
        activity.runOnUiThread {
          ToastUtils.showToast("Remote control connected")
          activity.eventsButton.text = "Disable RC"
          activity.isListeningEvents = true
        }
      },
      { error ->
        activity.runOnUiThread {
          ToastUtils.showToast("WebSocket error: $error")
          // A hub error goes through stopEventListening, which also closes the hub and disables
          // virtual stick again.
          activity.stopEventListening()
        }
      }
    )
  }

  override fun onFailure(error: IDJIError) {
    activity.runOnUiThread {
      ToastUtils.showToast("Failed to enable virtual stick: ${error.description()}")
    }
  }
}
