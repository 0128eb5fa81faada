package model

/**
 * 端末情報。termsAgreed は利用規約に同意した時刻 (ミリ秒、未同意は 0)。
 */
data class DeviceInfo(
    val apiKey: String = "",
    val userId: Long = 0L,
    val termsAgreed: Long = 0L,
    val extra1: String = "",
    val extra2: String = ""
)
