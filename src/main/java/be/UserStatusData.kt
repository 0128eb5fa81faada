package be

/**
 * get_status の結果。holidays は yyyy-MM-dd。
 */
data class UserStatusData(
    val userId: Long = 0L,
    val enabled: Boolean = false,
    val logLimit: Int = 100,
    val scanIntervalSec: Int = 10,
    val restartThresholdSec: Int = 5,
    val holidays: List<String> = emptyList()
)
