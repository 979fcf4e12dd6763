/*
 * Reports the result of a takeoff request to the user as a toast: a fixed success message, or the
 * failure text with the DJI error description.
 */
package io.welrilix.djicontroller

import dji.sdk.keyvalue.value.common.EmptyMsg
import dji.v5.common.callback.CommonCallbacks
import dji.v5.common.error.IDJIError

import io.welrilix.djicontroller.util.ToastUtils

class FPVActivityTakeoffCallback : CommonCallbacks.CompletionCallbackWithParam<EmptyMsg> {
    override fun onSuccess(t: EmptyMsg) {
        ToastUtils.showToast("Takeoff successful")
    }

    override fun onFailure(error: IDJIError) {
        ToastUtils.showToast("Takeoff failed: ${error.description()}")
    }
}
