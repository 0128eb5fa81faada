package response

/**
 * コンテンツ。popupInterval は 0:未表示のみ、1:1日1回、2:毎回。popupEvent は TriggerEvent の値。
 */
data class ContentInput(
    val id: Long = 0L,
    val contentUrl: String = "",
    val richUrl: String = "",
    val imageUrl: String = "",
    val title: String = "",
    val message: String = "",
    val thumbnailRect: String = "",
    val popupInterval: Int? = null,
    val popupEvent: Int = 0,
    val pubFrom: String = "",
    val pubTo: String = "",
    val settings: List<ContentSendSettingInput>? = null
)
