// Stand-in for the DJI Mobile SDK's product types (the real SDK runs only on a DJI device).
package dji.sdk.keyvalue.value.product

enum class ProductType { UNKNOWN, DJI_MAVIC_3_ENTERPRISE_SERIES }
