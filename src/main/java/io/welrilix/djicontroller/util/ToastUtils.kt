package io.welrilix.djicontroller.util

import android.os.Handler
import android.os.Looper
import android.widget.Toast

import dji.v5.utils.common.ContextUtil

import java.lang.ref.WeakReference

object ToastUtils {
    private var toastRef: WeakReference<Toast>? = null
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
            toastRef?.let {
                // The previous toast is cancelled first, so at most one toast from here is on
                // screen.
                it.get()?.cancel()
                it.clear()
            }
            toastRef = null

            // Create reference before showing
            val toast = Toast.makeText(ContextUtil.getContext(), msg, duration)
            // The weak reference does not keep a finished toast alive.
            toastRef = WeakReference(toast)
            toast.show()
        }
    }
}
