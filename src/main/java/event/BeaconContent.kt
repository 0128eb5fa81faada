package event

import java.io.Serializable

/**
 * 通知用コンテンツ。beaconGroupContentId はユーザーグループ (時間グループ) の ID で、グループ直下のコンテンツは 0。
 */
data class BeaconContent(
    val contentId: Long,
    val beaconGroupId: Long,
    val beaconGroupContentId: Long,
    val title: String,
    val message: String,
    val contentUrl: String,
    val richUrl: String,
    val imageUrl: String
) : Serializable
