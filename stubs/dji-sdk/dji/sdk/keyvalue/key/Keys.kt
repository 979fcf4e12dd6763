// Stand-in for the DJI Mobile SDK's keys (the real SDK runs only on a DJI device).
package dji.sdk.keyvalue.key

import dji.sdk.keyvalue.value.common.EmptyMsg
import dji.sdk.keyvalue.value.product.ProductType

/** Names a value (or an action) of the aircraft. */
class DJIKeyInfo<T>(val name: String)

/** A key made from a [DJIKeyInfo]; keys with the same name are the same key. */
data class DJIKey<T>(val name: String)

object FlightControllerKey {
    @JvmField val KeyIsFlying = DJIKeyInfo<Boolean>("FlightController.IsFlying")
    @JvmField val KeySerialNumber = DJIKeyInfo<String>("FlightController.SerialNumber")
    @JvmField val KeyStartTakeoff = DJIKeyInfo<EmptyMsg>("FlightController.StartTakeoff")
    @JvmField val KeyStartAutoLanding = DJIKeyInfo<EmptyMsg>("FlightController.StartAutoLanding")
}

object ProductKey {
    @JvmField val KeyProductType = DJIKeyInfo<ProductType>("Product.ProductType")
    @JvmField val KeyFirmwareVersion = DJIKeyInfo<String>("Product.FirmwareVersion")
}
