package input

/**
 * get_monitoring_beacons の監視対象ビーコン。groupIds はカンマ区切り。
 */
data class BeaconInput(
    val id: Long = 0L,
    val wildcardId: Long = 0L,
    val uuid: String = "",
    val major: Int = 0,
    val minor: Int = 0,
    val address: String = "",
    val name: String = "",
    val priority: Int = 0,
    val targetBeacon: Int = 0,
    val popupNg: Int = 0,
    val proximity: Int = 0,
    val longitude: Double = 0.0,
    val latitude: Double = 0.0,
    val altitude: Double = 0.0,
    val attributesJson: String = "",
    val groupIds: String = ""
)
