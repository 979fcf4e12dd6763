// Stand-in for the aircraft itself (a device): the one simulated aircraft that the SDK stand-in connects.
package dji.v5.manager

import dji.sdk.keyvalue.key.FlightControllerKey
import dji.sdk.keyvalue.key.ProductKey
import dji.sdk.keyvalue.value.product.ProductType
import dji.v5.common.error.DJIError
import dji.v5.common.error.IDJIError
import dji.v5.et.create
import dji.v5.utils.common.ContextUtil
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

internal object SimulatedAircraft {
    const val PRODUCT_ID = 1
    const val SERIAL_NUMBER = "SIM0001"
    private const val FIRMWARE = "07.01.10.03"

    private val keys get() = KeyManager.getInstance()
    private val isFlyingKey = FlightControllerKey.KeyIsFlying.create()
    private var takeoffAt = 0L

    val isConnected: Boolean
        get() = keys.getValue(ProductKey.KeyProductType.create()).let { it != null && it != ProductType.UNKNOWN }

    /** The error of an action that needs the aircraft while none is connected; null while one is. */
    fun notConnectedError(): IDJIError? =
        if (isConnected) null else DJIError("NOT_CONNECTED", "No aircraft is connected")

    fun connect() {
        keys.setValue(FlightControllerKey.KeySerialNumber.create(), SERIAL_NUMBER)
        keys.setValue(ProductKey.KeyFirmwareVersion.create(), FIRMWARE)
        keys.setValue(isFlyingKey, false)
        keys.setValue(ProductKey.KeyProductType.create(), ProductType.DJI_MAVIC_3_ENTERPRISE_SERIES)
    }

    /** Runs a flight-controller action; null when it succeeded, else the error. */
    fun perform(action: String): IDJIError? {
        notConnectedError()?.let { return it }
        val flying = keys.getValue(isFlyingKey) == true
        return when (action) {
            FlightControllerKey.KeyStartTakeoff.name ->
                if (flying) DJIError("ALREADY_FLYING", "The aircraft is already flying")
                else null.also { takeoffAt = System.currentTimeMillis(); keys.setValue(isFlyingKey, true) }
            FlightControllerKey.KeyStartAutoLanding.name ->
                if (!flying) DJIError("NOT_FLYING", "The aircraft is not flying")
                else null.also { keys.setValue(isFlyingKey, false); writeFlightRecord() }
            else -> DJIError("UNSUPPORTED", "Unsupported action $action")
        }
    }

    /** Like the aircraft, records each flight under the app's DJI/FlightRecord folder. */
    private fun writeFlightRecord() {
        val dir = File(ContextUtil.getContext().getExternalFilesDir(null), "DJI/FlightRecord").apply { mkdirs() }
        val now = System.currentTimeMillis()
        val name = SimpleDateFormat("yyyy-MM-dd_[HH-mm-ss]", Locale.ROOT).format(Date(now))
        File(dir, "DJIFlightRecord_$name.txt").writeText("serial=$SERIAL_NUMBER\ntakeoff=$takeoffAt\nlanding=$now\n")
    }
}
