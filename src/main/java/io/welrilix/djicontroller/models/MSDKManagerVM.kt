/*
 * Turns the SDK manager's callbacks into LiveData: initMobileSDK gives the SDK one callback
 * object, and each of its methods posts one event into its own LiveData. Registration is chained
 * to start-up, because the app is registered only after the init process reports
 * INITIALIZE_COMPLETE, and the outcome then lands in lvRegisterState.
 */
package io.welrilix.djicontroller.models

import android.content.Context
import androidx.lifecycle.MutableLiveData
import dji.v5.common.error.IDJIError
import dji.v5.common.register.DJISDKInitEvent
import dji.v5.manager.SDKManager
import dji.v5.manager.interfaces.SDKManagerCallback

/** Starts the aircraft SDK, registers the app once it is initialised and reports the product's state. */
class MSDKManagerVM : DJIViewModel() {
    /**
     * Success flag and error; the error is null on success.
     */
    val lvRegisterState = MutableLiveData<Pair<Boolean, IDJIError?>>()
    /**
     * true on connect, false on disconnect, each with the product id.
     */
    val lvProductConnectionState = MutableLiveData<Pair<Boolean, Int>>()
    val lvProductChanges = MutableLiveData<Int>()
    val lvInitProcess = MutableLiveData<Pair<DJISDKInitEvent, Int>>()
    /**
     * Current and total of the database download, as the SDK reports them.
     */
    val lvDBDownloadProgress = MutableLiveData<Pair<Long, Long>>()

    fun initMobileSDK(appContext: Context) {
        SDKManager.getInstance().init(appContext, object : SDKManagerCallback {
            // postValue lets callbacks from any thread deliver; several posts before the main
            // thread runs keep only the last one.
            override fun onRegisterSuccess() = lvRegisterState.postValue(true to null)
            override fun onRegisterFailure(error: IDJIError) = lvRegisterState.postValue(false to error)
            override fun onProductDisconnect(productId: Int) = lvProductConnectionState.postValue(false to productId)
            override fun onProductConnect(productId: Int) = lvProductConnectionState.postValue(true to productId)
            override fun onProductChanged(productId: Int) = lvProductChanges.postValue(productId)
            override fun onDatabaseDownloadProgress(current: Long, total: Long) =
                lvDBDownloadProgress.postValue(current to total)

            override fun onInitProcess(event: DJISDKInitEvent, totalProcess: Int) {
                lvInitProcess.postValue(event to totalProcess)
                if (event == DJISDKInitEvent.INITIALIZE_COMPLETE) SDKManager.getInstance().registerApp()
            }
        })
    }
}
