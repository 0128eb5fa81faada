package response

/**
 * ビーコングループ。contentIds と userGroupIds はカンマ区切り。
 */
data class GroupInput(
    val id: Long = 0L,
    val name: String = "",
    val type: String = "",
    val extraInfo: String? = null,
    val contentIds: String = "",
    val userGroupIds: String = ""
)
