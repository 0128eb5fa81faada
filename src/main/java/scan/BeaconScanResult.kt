package scan

import response.ContentInput
import response.GroupInput
import response.UserGroupInput

/**
 * get_wildcard_beaconinfo の結果。beaconId はワイルドカードに一致したビーコンに割り当てられた ID。
 */
data class BeaconScanResult(
    val beaconId: Long = 0L,
    val wildcardId: Long = 0L,
    val groupIds: String = "",
    val proximity: Int = 0,
    val popupNg: Int = 0,
    val latitude: Double = 0.0,
    val longitude: Double = 0.0,
    val attributesJson: String = "",
    val contents: List<ContentInput> = emptyList(),
    val userGroups: List<UserGroupInput> = emptyList(),
    val beaconGroups: List<GroupInput> = emptyList()
)
