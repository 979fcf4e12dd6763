// Stand-in for the DJI Mobile SDK's manager callback (the real SDK runs only on a DJI device).
package dji.v5.manager.interfaces

import dji.v5.common.error.IDJIError
import dji.v5.common.register.DJISDKInitEvent

interface SDKManagerCallback {
    fun onRegisterSuccess()
    fun onRegisterFailure(error: IDJIError)
    fun onProductDisconnect(productId: Int)
    fun onProductConnect(productId: Int)
    fun onProductChanged(productId: Int)
    fun onInitProcess(event: DJISDKInitEvent, totalProcess: Int)
    fun onDatabaseDownloadProgress(current: Long, total: Long)
}
