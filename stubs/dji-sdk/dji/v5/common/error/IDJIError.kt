// Stand-in for the DJI Mobile SDK's error type (the real SDK runs only on a DJI device).
package dji.v5.common.error

interface IDJIError {
    fun errorCode(): String
    fun description(): String
}

/** The errors that the simulated aircraft reports. */
class DJIError(private val code: String, private val description: String) : IDJIError {
    override fun errorCode() = code
    override fun description() = description
    override fun toString() = "DJIError($code: $description)"
}
