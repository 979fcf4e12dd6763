/*
 * Keeps one MSDKInfo in LiveData, seeded when the view model is built with the SDK version, the
 * app's build name and the product category. initListener adds three key listeners with this view
 * model as holder, and each reply copies the current value through update. onCleared cancels
 * everything listened to under this holder.
 */
package io.welrilix.djicontroller.models

import androidx.lifecycle.MutableLiveData
import dji.sdk.keyvalue.key.FlightControllerKey
import dji.sdk.keyvalue.key.ProductKey
import dji.sdk.keyvalue.value.product.ProductType
import dji.v5.et.create
import dji.v5.et.listen
import dji.v5.manager.KeyManager
import dji.v5.manager.SDKManager
import io.welrilix.djicontroller.BuildConfig
import io.welrilix.djicontroller.data.AircraftInfo
import io.welrilix.djicontroller.data.DEFAULT_STR
import io.welrilix.djicontroller.data.MSDKInfo

/** The SDK's version and the connected aircraft's type, serial number and firmware. */
class MSDKInfoVm : DJIViewModel() {
    val msdkInfo = MutableLiveData(
        MSDKInfo(
            SDKVersion = SDKManager.getInstance().sdkVersion,
            buildVer = BuildConfig.VERSION_NAME,
            packageProductCategory = SDKManager.getInstance().productCategory,
        )
    )

    /** Starts listening to the aircraft's keys; call once the SDK is registered. */
    fun initListener() {
        ProductKey.KeyProductType.create().listen(this, getOnce = true) { type ->
            update { it.copy(productType = type ?: ProductType.UNKNOWN) }
        }
        // The serial also goes into AircraftInfo for code outside this view model; a null serial
        // stays null here, not DEFAULT_STR.
        FlightControllerKey.KeySerialNumber.create().listen(this, getOnce = true) { serial ->
            AircraftInfo.serialNumber = serial
            update { it.copy(aircraftSerialNumber = serial) }
        }
        ProductKey.KeyFirmwareVersion.create().listen(this, getOnce = true) { firmware ->
            update { it.copy(firmwareVer = firmware ?: DEFAULT_STR) }
        }
    }

    private fun update(change: (MSDKInfo) -> MSDKInfo) {
        // Starts from an empty MSDKInfo if the LiveData holds null; value is set directly, so per
        // LiveData's rule this must run on the main thread.
        msdkInfo.value = change(msdkInfo.value ?: MSDKInfo())
    }

    override fun onCleared() {
        super.onCleared()
        // Cancels all listeners registered with this object as holder, so no reply arrives after
        // it is cleared.
        KeyManager.getInstance().cancelListen(this)
    }
}
