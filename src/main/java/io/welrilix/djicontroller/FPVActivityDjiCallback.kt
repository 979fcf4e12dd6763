/*
 * Adapts a DJI completion callback to two plain functions: success runs ok, while failure logs the
 * error under the activity's tag and passes its description to fail.
 */
package io.welrilix.djicontroller

import android.util.Log

import dji.v5.common.callback.CommonCallbacks
import dji.v5.common.error.IDJIError

class FPVActivityDjiCallback(
    private val ok: () -> Unit,
    private val activity: FPVActivity,
    private val fail: (String) -> Unit
) : CommonCallbacks.CompletionCallback {
    override fun onSuccess() {
        ok()
    }

    override fun onFailure(error: IDJIError) {
        Log.e(activity.tag, "Aircraft push call failed: $error")
        fail(error.description())
    }
}
