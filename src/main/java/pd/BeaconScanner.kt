/*
 * Turns raw BLE advertisements into enter and exit events for beacons that GeoDao knows, and fans
 * each event out to the log store, the notifier, the BbManager listener and popup activities. Scan
 * callbacks feed processScanResult, which only records sightings under the object lock.
 * flushPending and updateState take snapshots under the same lock and deliver after releasing it.
 * Unknown beacons that match a wildcard are handed to WildcardBeaconWorker, at most once per key.
 */
package pd

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.content.Intent
import androidx.work.Data
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import app.beacon.log.AppStateHolder
import app.beacon.log.AuthStore
import app.beacon.log.GeoDao
import app.beacon.log.LogStore
import app.geo.config.BeaconConfig
import app.notification.BeaconNotifier
import entity.TargetBeaconInfo
import event.BbBeaconDetectedEvent
import event.BbBeaconRegionDetectedEvent
import jp.valnerio.activity.BbPopupActivity
import jp.valnerio.manager.BbManager
import jp.valnerio.worker.api.wildcardbeacon.WildcardBeaconWorker
import model.BeaconCategory
import model.TriggerEvent
import org.json.JSONObject
import scan.BeaconInputKey
import util.DeviceInfoProvider
import util.Logger

/**
 * iBeacon のスキャン結果を監視対象ビーコンと照合し、入域・退域を通知します。
 *
 * A beacon found by a scan result waits in the pending queue until flushPending delivers it as
 * ENTER; it stays in range while it is seen, and updateState turns it into EXIT once it has not been
 * seen for the scan interval.
 */
class BeaconScanner private constructor(private val context: Context) {

    /**
     * One tracked beacon: the matched row plus the identity and address it advertised. rssi,
     * distance and lastSeen are overwritten on each new sighting.
     */
    private class Sighting(
        val info: TargetBeaconInfo,
        val uuid: String,
        val major: Int,
        val minor: Int,
        val address: String,
        var rssi: Int,
        var distance: Double,
        var lastSeen: Long
    )

    /**
     * Beacons seen but not yet announced, keyed by target beacon id; insertion order makes
     * flushPending deliver them in the order they were first seen.
     */
    private val pending = LinkedHashMap<Long, Sighting>()
    /**
     * Beacons already announced as ENTER; an entry leaves only through updateState, which then
     * reports EXIT.
     */
    private val inRange = HashMap<Long, Sighting>()
    /**
     * Keys already sent to the wildcard worker; the set is never cleared, so each key is queried
     * at most once per scanner instance.
     */
    private val wildcardRequested = HashSet<String>()

    /**
     * Null when the Bluetooth service or its adapter is unavailable.
     */
    val bluetoothAdapter: BluetoothAdapter?
        get() = (context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager?)?.adapter

    /** iBeacon (Apple 0x004C, 0x02 0x15) のみ。 */
    fun getScanFilters(): List<ScanFilter> = listOf(
        ScanFilter.Builder().setManufacturerData(0x4C, byteArrayOf(0x02, 0x15), byteArrayOf(-1, -1)).build()
    )

    /**
     * Low-latency mode scans at the highest duty cycle, giving the quickest sightings at the cost
     * of battery.
     */
    fun buildScanSettings(): ScanSettings =
        ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build()

    fun processBatchResults(results: List<ScanResult>) {
        for (result in results) {
            // Results without Apple manufacturer data are skipped; processScanResult checks the
            // payload format itself.
            val data = result.scanRecord?.getManufacturerSpecificData(0x4C) ?: continue
            processScanResult(result.device, result.rssi, data)
        }
    }

    /**
     * Parses iBeacon manufacturer data: 0x02 0x15, 16-byte UUID, major, minor, tx power.
     */
    @Synchronized
    fun processScanResult(device: BluetoothDevice?, rssi: Int, data: ByteArray) {
        // Index 22 is the last byte read, so shorter arrays are dropped before any indexing.
        if (data.size < 23 || data[0] != 0x02.toByte() || data[1] != 0x15.toByte()) return
        // The 16 UUID bytes become 32 upper-case hex digits, which normalizeUuid then shapes for
        // the GeoDao lookups and the worker input.
        val uuid = DeviceInfoProvider.instance.normalizeUuid(data.copyOfRange(2, 18).joinToString("") { "%02X".format(it) })
        // Big-endian unsigned 16 bits: bytes 0x01 0x02 give 258, and the 0xFF mask keeps negative
        // bytes from sign-extending.
        val major = ((data[18].toInt() and 0xFF) shl 8) or (data[19].toInt() and 0xFF)
        val minor = ((data[20].toInt() and 0xFF) shl 8) or (data[21].toInt() and 0xFF)
        // Kotlin bytes are signed, so this reads as a negative dBm value, for example -59.
        val txPower = data[22].toInt()
        // Distance in metres from the path loss between the 1 m power and the received power.
        val distance = Math.pow(10.0, (txPower - rssi) / 20.0)
        // When no device is given, the configured unknown label stands in, so the address is never
        // null.
        val address = device?.address ?: BeaconConfig.getUnknownLabel()
        val now = System.currentTimeMillis()
        val location = AppStateHolder.getInstance().locationInfo
        val geoDao = GeoDao.provider.getInstance()

        // The match uses the current location as well as the beacon identity.
        val info = geoDao.findBeacon(uuid, major, minor, address, location.latitude, location.longitude)
        if (info != null) {
            // A beacon that is already announced or waiting only has its signal and time
            // refreshed; this refresh is what keeps an announced beacon from expiring in
            // updateState.
            val seen = inRange[info.id] ?: pending[info.id]
            if (seen != null) {
                seen.rssi = rssi
                seen.distance = distance
                seen.lastSeen = now
            } else {
                // On the first sighting the beacon is only queued; the next flushPending sends its
                // ENTER.
                pending[info.id] = Sighting(info, uuid, major, minor, address, rssi, distance, now)
            }
            return
        }

        // 未登録ビーコン: ワイルドカードに一致すればサーバーに問い合わせる (同じビーコンは 1 回)
        geoDao.findWildcardBeacon(uuid, major) ?: return
        // HashSet.add returns false for a key already present, so a repeat stops here; the key
        // includes the address, so the same ids seen from another device are queried again.
        if (!wildcardRequested.add("$uuid/$major/$minor/$address")) return
        Logger.log(TAG, "wildcard beacon $uuid $major $minor")
        // The worker gets this sighting's identity, signal, location and estimated distance;
        // timelag is the number of seconds since the location fix, truncated to Int.
        val input = Data.Builder()
            .putString(BeaconInputKey.UUID.key, uuid)
            .putInt(BeaconInputKey.MAJOR.key, major)
            .putInt(BeaconInputKey.MINOR.key, minor)
            .putInt(BeaconInputKey.RSSI.key, rssi)
            .putDouble(BeaconInputKey.LATITUDE.key, location.latitude)
            .putDouble(BeaconInputKey.LONGITUDE.key, location.longitude)
            .putDouble(BeaconInputKey.ALTITUDE.key, location.altitude)
            .putString(BeaconInputKey.ADDRESS.key, address)
            .putDouble(BeaconInputKey.ACCURACY_HORIZONTAL.key, location.accuracy.toDouble())
            .putDouble(BeaconInputKey.ACCURACY_ALTITUDE.key, location.verticalAccuracy.toDouble())
            .putInt(BeaconInputKey.TIMELAG.key, timelag(now, location.measuredTime).toInt())
            .putDouble(BeaconInputKey.DETECTED_DISTANCE.key, distance)
            .build()
        // The server query runs as one-time background work instead of inside the scan callback.
        WorkManager.getInstance(context)
            .enqueue(OneTimeWorkRequest.Builder(WildcardBeaconWorker::class.java).setInputData(input).build())
    }

    /** 検知待ちのビーコンを入域として通知します。 */
    fun flushPending() {
        // Entries move to inRange under the lock, so a concurrent scan result refreshes the moved
        // entry instead of queuing it again.
        val found = synchronized(this) {
            val list = pending.values.toList()
            pending.clear()
            list.forEach { inRange[it.info.id] = it }
            list
        }
        // Delivery runs after the lock is released, because it writes logs, calls listeners and
        // starts activities.
        found.forEach { deliver(it, TriggerEvent.ENTER) }
    }

    /** スキャン間隔の間に検知されなかったビーコンを退域として通知します。 */
    fun updateState() {
        // 1000L keeps the product in Long; with a 10 s interval and now at 100000 ms, a beacon
        // last seen before 90000 ms counts as gone.
        val limit = System.currentTimeMillis() - AuthStore.getInstance().scanConfig.scanIntervalSec * 1000L
        val gone = synchronized(this) {
            // filter returns a new list, so removing entries from inRange below does not disturb
            // the iteration.
            val list = inRange.values.filter { it.lastSeen < limit }
            list.forEach { inRange.remove(it.info.id) }
            list
        }
        gone.forEach { deliver(it, TriggerEvent.EXIT) }
    }

    private fun deliver(sighting: Sighting, event: TriggerEvent) {
        val info = sighting.info
        if (event == TriggerEvent.ENTER) {
            // Only an ENTER touches the stored beacon row.
            GeoDao.provider.getInstance().touchTargetBeacon(info.id)
        }
        val notifier = BeaconNotifier.getInstance(context)
        // With an empty content list the event is still logged and reported to the listener, but
        // no popup starts.
        val contents = notifier.buildTargetBeaconNotifications(info, event)

        val now = System.currentTimeMillis()
        val location = AppStateHolder.getInstance().locationInfo
        // Logged with the time in epoch seconds; noticed is 1 when any content was found, and
        // group ids 1 and 2 are joined as "1,2".
        LogStore.getInstance().insertBeaconEvent(
            BeaconCategory.TARGET_BEACON, event, now / 1000, info.id, sighting.address, if (contents.isEmpty()) 0 else 1,
            location.latitude, location.longitude, location.altitude, location.accuracy, location.verticalAccuracy,
            timelag(now, location.measuredTime), sighting.rssi, info.groups.joinToString(",") { it.id.toString() },
            info.wildcardId, sighting.distance.toFloat()
        )
        for (content in contents) {
            notifier.registerBeaconContent(info.id, content)
        }

        val manager = BbManager.getInstance(context)
        val beacons = listOf(BbBeaconDetectedEvent(info.id, sighting.uuid, sighting.major, sighting.minor, sighting.address, sighting.rssi, event.value))
        // One region event for each group the beacon belongs to.
        val regions = info.groups.map { BbBeaconRegionDetectedEvent(it.id, info.id, event.value) }
        // Found beacons go out ranged with their attributes, exits as detected.
        if (event == TriggerEvent.ENTER) {
            // When no listener is set, nothing is reported.
            manager.listener?.onBeaconsRanged(now, API_VERSION, beacons, regions, contents, attributes(info.attributesJson))
        } else {
            manager.listener?.onBeaconsDetected(now, beacons, regions, contents)
        }
        // One popup activity starts for each content; NEW_TASK is needed because the application
        // context is not an activity.
        if (manager.dialogEnabled) {
            for (content in contents) {
                context.startActivity(
                    Intent(context, BbPopupActivity::class.java)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        .putExtra(BbPopupActivity.Companion.DialogExtra.DIALOG_TITLE.key, content.title)
                        .putExtra(BbPopupActivity.Companion.DialogExtra.DIALOG_MESSAGE.key, content.message)
                )
            }
        }
    }

    /** 位置の測位から経過した秒数。 */
    private fun timelag(now: Long, measuredTime: Long): Long = if (measuredTime > 0) (now - measuredTime) / 1000 else 0L

    private fun attributes(json: String?): Map<String, String> {
        val map = HashMap<String, String>()
        // Null or empty JSON gives an empty map.
        if (json.isNullOrEmpty()) return map
        try {
            val attributesObject = JSONObject(json)
            // optString gives each value as text, so numbers and nested objects become their
            // string form.
            for (key in attributesObject.keys()) map[key] = attributesObject.optString(key)
        } catch (e: Exception) {
            // Malformed JSON is logged and yields an empty map, and delivery goes on.
            Logger.log(TAG, "attributes_json: $e")
        }
        return map
    }

    companion object {
        private const val TAG = "BeaconScanner"
        private const val API_VERSION = 1

        @Volatile
        private var instance: BeaconScanner? = null

        fun getInstance(context: Context): BeaconScanner =
            instance ?: synchronized(this) {
                instance ?: BeaconScanner(context.applicationContext).also { instance = it }
            }
    }
}
