package model

/**
 * get_status で取得したスキャン設定。
 */
data class ScanConfig(
    val isEnabled: Boolean = false,
    val logLimit: Int = 100,
    val scanIntervalSec: Int = 10,
    val restartThresholdSec: Int = 5
)
