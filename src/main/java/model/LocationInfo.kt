package model

/**
 * 位置情報と SDK の実行状態。authStatus 1 は API キー認証済み。
 * Times are epoch milliseconds.
 */
data class LocationInfo(
    val latitude: Double = 0.0,
    val longitude: Double = 0.0,
    val altitude: Double = 0.0,
    val accuracy: Float = 0f,
    val verticalAccuracy: Float = 0f,
    val statusTime: Long = 0L,
    val authStatus: Int = 0,
    val speed: Float = 0f,
    val measuredTime: Long = 0L,
    val lastUpdateTime: Long = 0L,
    val lastScanTime: Long = 0L,
    val bearing: Float = 0f,
    val provider: String = "",
    val authTime: Long = 0L,
    val retryCount: Int = 0,
    val lastSentTimeMs: Long = 0L,
    val refreshTime: Long = 0L,
    val monitoringTime: Long = 0L,
    val isForceSend: Boolean = false
)
