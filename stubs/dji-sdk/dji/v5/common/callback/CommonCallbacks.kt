// Stand-in for the DJI Mobile SDK's callback types (the real SDK runs only on a DJI device).
package dji.v5.common.callback

import dji.v5.common.error.IDJIError

interface CommonCallbacks {
    interface CompletionCallback {
        fun onSuccess()
        fun onFailure(error: IDJIError)
    }

    interface CompletionCallbackWithParam<T> {
        fun onSuccess(t: T)
        fun onFailure(error: IDJIError)
    }

    fun interface KeyListener<T> {
        fun onValueChange(oldValue: T?, newValue: T?)
    }
}
