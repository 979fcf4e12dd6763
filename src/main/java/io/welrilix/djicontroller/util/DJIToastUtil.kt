/*
 * Holds one process-wide, nullable LiveData slot for DJIToastResult values.
 */
package io.welrilix.djicontroller.util

import androidx.lifecycle.MutableLiveData
import io.welrilix.djicontroller.data.DJIToastResult

object DJIToastUtil {
    /**
     * Null until some caller assigns it.
     */
    var dJIToastLD: MutableLiveData<DJIToastResult>? = null
}
