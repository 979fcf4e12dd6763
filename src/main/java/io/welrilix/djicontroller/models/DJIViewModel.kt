/*
 * Base ViewModel that gives subclasses a log tag and the toast LiveData held by DJIToastUtil.
 */
package io.welrilix.djicontroller.models

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import dji.v5.utils.common.LogUtils

import io.welrilix.djicontroller.data.DJIToastResult
import io.welrilix.djicontroller.util.DJIToastUtil

open class DJIViewModel : ViewModel() {
    val logTag: String = LogUtils.getTag(this)
    /**
     * Nullable, and read from DJIToastUtil on every access instead of being stored per instance.
     */
    val toastResult: MutableLiveData<DJIToastResult>?
        get() = DJIToastUtil.dJIToastLD
}
