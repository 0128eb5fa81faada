package event

/**
 * 検知したビーコンが属するビーコングループ。event は TriggerEvent の値。
 */
data class BbBeaconRegionDetectedEvent(
    val groupId: Long,
    val beaconId: Long,
    val event: Int
)
