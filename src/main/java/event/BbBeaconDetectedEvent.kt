package event

/**
 * 検知したビーコン。event は TriggerEvent の値。
 */
data class BbBeaconDetectedEvent(
    val beaconId: Long,
    val uuid: String,
    val major: Int,
    val minor: Int,
    val address: String,
    val rssi: Int,
    val event: Int
)
