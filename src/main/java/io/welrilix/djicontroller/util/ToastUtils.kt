package io.welrilix.djicontroller.util

import android.os.Handler
import android.os.Looper
import android.widget.Toast

import dji.v5.utils.common.ContextUtil

object ToastUtils {
    private var toastRef: Toast? = null
    private val handler = Handler(Looper.getMainLooper())

    fun showToast(msg: String) {
        showLongToast(msg)
    }

    fun showLongToast(msg: String) {
        showToast(msg, Toast.LENGTH_LONG)
    }

    fun showShortToast(msg: String) {
        showToast(msg, Toast.LENGTH_SHORT)
    }

    @Synchronized
    fun showToast(msg: String, duration: Int) {
        // Posting to the main looper lets callers use this from any thread.
        handler.post {
            // Cancel any existing toast
            // The previous toast is cancelled first, so at most one toast from here is on screen.
            toastRef?.cancel()
            toastRef = null

            // Create reference before showing
            val toast = Toast.makeText(ContextUtil.getContext(), msg, duration)
            // Held until the next toast, so a garbage collection cannot lose the one to cancel.
            toastRef = toast
            toast.show()
        }
    }
}
