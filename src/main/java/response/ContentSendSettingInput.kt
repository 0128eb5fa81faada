package response

/**
 * コンテンツの配信設定。popupDay と nopopDate はセミコロン区切り。
 */
data class ContentSendSettingInput(
    val id: Long = 0L,
    val popupDay: String = "",
    val popupStartTime: String = "",
    val popupEndTime: String = "",
    val nopopNatlholiday: Int = 0,
    val nopopDate: String = ""
)
