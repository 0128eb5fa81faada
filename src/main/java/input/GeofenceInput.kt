package input

/**
 * get_monitoring_beacons のジオフェンス。groupIds はカンマ区切り。
 */
data class GeofenceInput(
    val id: Long = 0L,
    val name: String = "",
    val latitude: Double = 0.0,
    val longitude: Double = 0.0,
    val altitude: Double = 0.0,
    val address: Double = 0.0,
    val groupIds: String = ""
)
