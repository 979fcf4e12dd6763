package io.welrilix.djicontroller.data

import dji.sdk.keyvalue.value.product.ProductType

/** What the main screen shows of the SDK and the connected aircraft; unknown values are [DEFAULT_STR]. */
data class MSDKInfo(
    val SDKVersion: String = DEFAULT_STR,
    val buildVer: String = DEFAULT_STR,
    val packageProductCategory: String = DEFAULT_STR,
    val productType: ProductType = ProductType.UNKNOWN,
    val aircraftSerialNumber: String? = null,
    val firmwareVer: String = DEFAULT_STR,
)
