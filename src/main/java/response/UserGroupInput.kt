package response

/**
 * ユーザーグループ (時間グループ)。contentIds はカンマ区切り。
 */
data class UserGroupInput(
    val id: Long = 0L,
    val groupId: Long = 0L,
    val name: String = "",
    val extraInfo: String = "",
    val contentIds: String = ""
)
