/*
 * Helpers the SDK uses for device facts, time arithmetic and outgoing log payloads. Device queries
 * read the build model, the first locale, Bluetooth and notification state, and the advertising
 * ID. Log lists are mapped row by row to ContentValues through their mappers, then to a JSON array
 * keyed by column name. The companion holds the shared instance and stateless helpers for "HH:mm"
 * minutes, weekday names, the Tokyo date and the current epoch second.
 */
package util

import android.bluetooth.BluetoothManager
import android.content.ContentValues
import android.content.Context
import android.os.Build
import androidx.core.app.NotificationManagerCompat
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import core.AppContext
import entity.BeaconLogEntry
import entity.ContentInfo
import entity.ContentsLogEntry
import entity.LocationLogEntry
import event.BeaconContent
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone
import mapper.BeaconLogMapper
import mapper.ContentsLogMapper
import mapper.LocationLogMapper
import org.json.JSONArray
import org.json.JSONObject

/**
 * 端末情報・日時・ログ JSON の変換処理。
 */
class DeviceInfoProvider private constructor() {

    /** ビーコンを検知したアプリ (パッケージ名)。 */
    fun getFinder(): String = AppContext.getContext().packageName

    /** UUID を大文字の 8-4-4-4-12 形式にそろえます。 */
    fun normalizeUuid(uuid: String): String {
        // Dashes are dropped first, so dashed and bare 32-hex-digit inputs regroup the same way.
        // Any other length comes back only upper-cased, e.g. "abc" becomes "ABC".
        val hex = uuid.replace("-", "").uppercase(Locale.US)
        if (hex.length != 32) return uuid.uppercase(Locale.US)
        return hex.substring(0, 8) + "-" + hex.substring(8, 12) + "-" + hex.substring(12, 16) + "-" +
            hex.substring(16, 20) + "-" + hex.substring(20)
    }

    /** 2 点間の距離 (メートル)。 */
    fun distance(lat1: Double, lng1: Double, lat2: Double, lng2: Double): Double {
        // Haversine formula on a sphere of radius 6,371,000 m. For example, points one degree of
        // latitude apart come out at about 111,195 m.
        val dLat = Math.toRadians(lat2 - lat1)
        val dLng = Math.toRadians(lng2 - lng1)
        val a = Math.sin(dLat / 2) * Math.sin(dLat / 2) +
            Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2)
        return 6371000.0 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a))
    }

    fun toContentsJson(logs: List<ContentsLogEntry>): JSONArray = toJson(logs.map { ContentsLogMapper.INSTANCE.toContentValues(it) })

    fun toBeaconsJson(logs: List<BeaconLogEntry>): JSONArray = toJson(logs.map { BeaconLogMapper.INSTANCE.toContentValues(it) })

    fun toLocationsJson(logs: List<LocationLogEntry>): JSONArray = toJson(logs.map { LocationLogMapper.INSTANCE.toContentValues(it) })

    /** Each log row goes out under its column names. */
    private fun toJson(rows: List<ContentValues>): JSONArray {
        val array = JSONArray()
        for (row in rows) {
            val item = JSONObject()
            for (column in row.keySet()) {
                // A null column value is written as JSONObject.NULL, so the key still appears in
                // the item instead of being left out.
                item.put(column, row.get(column) ?: JSONObject.NULL)
            }
            array.put(item)
        }
        return array
    }

    /** 広告 ID。Google Play 開発者サービスが無い端末では空文字。 */
    fun getAdid(context: Context): String = try {
        // A call on the main thread throws as well, and the catch turns that into an empty string
        // too.
        AdvertisingIdClient.getAdvertisingIdInfo(context).id ?: ""
    } catch (e: Exception) {
        ""
    }

    fun getDeviceModel(): String = Build.MODEL

    /**
     * Only the first configured locale counts, here and in getCountry.
     */
    fun getLanguage(context: Context): String = context.resources.configuration.locales[0].language

    fun getCountry(context: Context): String = context.resources.configuration.locales[0].country

    fun isBluetoothEnabled(): Boolean {
        // A missing Bluetooth service or adapter counts as disabled, because a null anywhere in
        // the chain fails the == true test.
        val manager = AppContext.getContext().getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager?
        return manager?.adapter?.isEnabled == true
    }

    /** 通知が許可され、チャンネルが無効にされていなければ 1。 */
    fun isNotificationEnabled(context: Context, channelId: String): Int {
        val manager = NotificationManagerCompat.from(context)
        // A channel that doesn't exist yet doesn't block. Only an existing channel set to
        // IMPORTANCE_NONE does, and app-wide notifications must be on as well.
        val channel = manager.getNotificationChannel(channelId)
        val enabled = manager.areNotificationsEnabled() &&
            (channel == null || channel.importance != NotificationManagerCompat.IMPORTANCE_NONE)
        return if (enabled) 1 else 0
    }

    companion object {
        @JvmField
        val instance = DeviceInfoProvider()

        private val dayNames = arrayOf("Sun", "Mon", "Tue", "Wed", "Thu", "Fri", "Sat")

        /** "HH:mm" を 0 時からの分に変換します。 */
        fun toMinutes(time: String): Int {
            val parts = time.split(":")
            // Missing or non-numeric parts count as 0, so "9" gives 540 and "09:30" gives 570.
            // There is no range check, so "25:00" gives 1500.
            val hour = parts.getOrNull(0)?.trim()?.toIntOrNull() ?: 0
            val minute = parts.getOrNull(1)?.trim()?.toIntOrNull() ?: 0
            return hour * 60 + minute
        }

        /** 曜日 (1:Sun ... 7:Sat) の名前。 */
        fun dayOfWeekName(dayOfWeek: Int): String = dayNames[dayOfWeek - 1]

        /** 今日の日付 (yyyy-MM-dd、Asia/Tokyo)。 */
        fun today(): String {
            val now = Calendar.getInstance(TimeZone.getTimeZone("Asia/Tokyo"))
            // Calendar months start at 0, hence the + 1, so month index 0 prints as "01".
            return String.format(Locale.US, "%04d-%02d-%02d", now[Calendar.YEAR], now[Calendar.MONTH] + 1, now[Calendar.DAY_OF_MONTH])
        }

        fun createContent(content: ContentInfo, beaconGroupId: Long, timeGroupId: Long): BeaconContent =
            BeaconContent(
                content.id, beaconGroupId, timeGroupId, content.title ?: "", content.message ?: "",
                content.contentUrl ?: "", content.richUrl ?: "", content.imageUrl ?: ""
            )

        fun nowSeconds(): Long = System.currentTimeMillis() / 1000
    }
}
