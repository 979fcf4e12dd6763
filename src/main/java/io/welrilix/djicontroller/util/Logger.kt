/*
 * Wraps android Log with Firebase Crashlytics reporting. Debug and info lines go only to Logcat,
 * and only while debug mode is on. Warnings and errors always reach Logcat and are also written to
 * Crashlytics as log lines and recorded as non-fatal exceptions. init adds the device manufacturer
 * and model as custom keys, and the remaining helpers pass straight through to Crashlytics.
 */
package io.welrilix.djicontroller.util

import android.os.Build
import android.util.Log

import com.google.firebase.crashlytics.FirebaseCrashlytics

class Logger {
    companion object {
        /**
         * Starts true, so d and i print until setDebugMode(false) is called; the flag is shared by
         * every caller in the process.
         */
        private var isDebugMode = true

        fun init() {
            val crashlytics = FirebaseCrashlytics.getInstance()
            crashlytics.setCustomKey("device_manufacturer", Build.MANUFACTURER)
            crashlytics.setCustomKey("device_model", Build.MODEL)
        }

        fun d(message: String, tag: String = "Logger") {
            if (isDebugMode) {
                Log.d(tag, message)
            }
        }

        fun i(message: String, tag: String = "Logger") {
            if (isDebugMode) {
                Log.i(tag, message)
            }
        }

        fun w(message: String, tag: String = "Logger") {
            Log.w(tag, message)
            FirebaseCrashlytics.getInstance().apply {
                log("WARNING: $message")
                // Every warning becomes a recorded non-fatal whose message joins the tag and the
                // text.
                recordException(Exception("WARNING - $tag: $message"))
            }
        }

        fun e(message: String, throwable: Throwable? = null, tag: String = "Logger") {
            Log.e(tag, message, throwable)

            // Send to Crashlytics
            FirebaseCrashlytics.getInstance().apply {
                log("ERROR: $message")
                log("Device: ${Build.MANUFACTURER} ${Build.MODEL}")
                // A given throwable is recorded unchanged; otherwise a new Exception carrying the
                // tag and message is recorded in its place.
                if (throwable != null) {
                    recordException(throwable)
                } else {
                    // If no throwable, create one with the message
                    recordException(Exception("$tag: $message"))
                }
            }
        }

        fun setDebugMode(enabled: Boolean) {
            isDebugMode = enabled
        }

        fun logException(throwable: Throwable) {
            FirebaseCrashlytics.getInstance().recordException(throwable)
        }

        fun setCustomKey(key: String, value: String) {
            FirebaseCrashlytics.getInstance().setCustomKey(key, value)
        }
    }
}
