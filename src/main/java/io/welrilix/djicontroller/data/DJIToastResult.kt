/*
 * Pairs a success flag with an optional, mutable message.
 */
package io.welrilix.djicontroller.data

class DJIToastResult(var isSuccess: Boolean, var msg: String? = null) {

    companion object {
        fun success(msg: String? = null): DJIToastResult {
            // A null msg still yields the bare prefix "success ".
            return DJIToastResult(true, "success " + (msg ?: ""))
        }

        fun failed(msg: String): DJIToastResult {
            return DJIToastResult(false, msg)
        }
    }
}
