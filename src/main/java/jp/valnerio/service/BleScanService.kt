/*
 * Runs an Android service that turns Bluetooth LE scanning on and off on a one-second timer and
 * passes scan results to BeaconScanner. onStartCommand fetches the BbManager and BeaconScanner
 * singletons and keeps one ScanCallback. It can also move the service to the foreground with a
 * notification built from intent extras, then schedules the timer. Each tick runs
 * controlBleScanStatus, which compares the clock with locationInfo.lastUpdateTime and the
 * AuthStore scan settings to call startBleScan or stopBleScan. The running flag is read and
 * written under the service's lock, from timer ticks and from onDestroy, and gates both start and
 * stop.
 */
package jp.valnerio.service

import android.annotation.TargetApi
import android.app.Notification
import android.app.NotificationManager
import android.app.Service
import android.bluetooth.BluetoothAdapter
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.content.Intent
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import app.beacon.log.AppStateHolder
import app.beacon.log.AuthStore
import app.beacon.log.LogStore
import app.geo.config.BeaconConfig
import java.util.Timer
import java.util.TimerTask
import jp.valnerio.manager.BbManager
import model.BbErrorCode
import model.BeaconCategory
import model.PermissionStatus
import model.TriggerEvent
import pd.BeaconScanner
import util.LocationSettingsStore
import util.Logger

class BleScanService : Service() {
    private lateinit var bbManager: BbManager
    private lateinit var beaconManager: BeaconScanner
    private var bluetoothAdapter: BluetoothAdapter? = null
    private var scanCallback: ScanCallback? = null
    /**
     * True from a startBleScan that passed its permission and enable checks until the next
     * stopBleScan; controlBleScanStatus uses it to choose between starting and stopping.
     */
    private var running = false
    /**
     * One Timer thread drives every tick; once onDestroy cancels it, the Timer cannot be used
     * again.
     */
    private val scheduleTimer = Timer()

    /**
     * No binder is returned, so the service is driven through start commands.
     */
    override fun onBind(intent: Intent): IBinder? {
        return null
    }

    override fun onDestroy() {
        // Cancel the timer first so no further tick can start a scan after it is stopped here. The
        // lock waits for a tick that is running on the timer thread to end first.
        synchronized(this) {
            scheduleTimer.cancel()
            stopBleScan()
        }
        stopForeground(true)
        super.onDestroy()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        this.bbManager = BbManager.getInstance(this.applicationContext)
        this.beaconManager = BeaconScanner.getInstance(this.applicationContext)
        this.bluetoothAdapter = this.beaconManager.bluetoothAdapter
        // A running scan keeps its callback, so that stopScan gets the instance startScan used.
        this.scanCallback = this.scanCallback ?: this.createScanCallback()
        // When the system recreates this sticky service it may pass a null intent, and then no
        // foreground promotion happens here.
        if (intent != null && intent.getBooleanExtra("key.bb.isForeground", false)) {
            this.startBbForegroundService(intent)
        }
        this.startScheduleTimer()
        return START_STICKY
    }

    // タイマ設定
    private fun startScheduleTimer() {
        val inputTask: TimerTask = object : TimerTask() {
            override fun run() {
                controlBleScanStatus()
            }
        }
        // The first tick comes after 1000 ms and then every 1000 ms, on the timer's own thread
        // rather than the main thread.
        scheduleTimer.schedule(inputTask, 1000, 1000)
    }

    // BLEスキャン状態を制御
    @Synchronized
    private fun controlBleScanStatus() {
        // Both tests measure from lastUpdateTime. With scanIntervalSec 10 and restartThresholdSec
        // 5, a stopped scan restarts only after more than 15000 ms without an update. A running
        // scan stops after more than 10000 ms.
        Logger.log(TAG, "controlBleScanStatus() start")
        val scanConfig = AuthStore.getInstance().scanConfig
        val locationInfo = AppStateHolder.getInstance().locationInfo
        val interval = scanConfig.scanIntervalSec * 1000
        val threshold = scanConfig.restartThresholdSec * 1000
        if (!running && System.currentTimeMillis() - (locationInfo.lastUpdateTime + interval) > threshold
        ) {
            startBleScan()
        } else if (running && System.currentTimeMillis() - locationInfo.lastUpdateTime > interval
        ) {
            stopBleScan()
        }

        // These two calls run on every tick, whether or not the scan state changed.
        beaconManager.updateState()
        beaconManager.flushPending()
        Logger.log(TAG, "controlBleScanStatus() end")
    }

    private fun startBbForegroundService(intent: Intent) {
        Logger.log(TAG, "startBbForegroundService() start")

        val notificationResId = intent.getIntExtra("key.bb.notification.res.id", -1)
        val groupKey = intent.getStringExtra("key.bb.notification.group.key")

        val builder: NotificationCompat.Builder =
            NotificationCompat.Builder(applicationContext, BeaconConfig.accessor.notificationChannelId)
                .setContentTitle(intent.getStringExtra("key.bb.notification.title"))
                .setContentText(intent.getStringExtra("key.bb.notification.message"))
                .setPriority(NotificationCompat.PRIORITY_MIN)
        // A null or empty group key leaves the notification ungrouped.
        if (groupKey != null && groupKey.isNotEmpty()) {
            builder.setGroup(groupKey)
        }

        // -1 is the default when the extra is absent: the app's icon is used then.
        if (notificationResId != -1) {
            builder.setSmallIcon(notificationResId)
        } else {
            builder.setSmallIcon(applicationInfo.icon)
        }

        val notification: Notification = builder.build()
        val mNotificationManager =
            this.getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        val mId = 100
        // The same id goes to notify and startForeground, so the posted notification is the one
        // that keeps the service in the foreground.
        mNotificationManager.notify(mId, notification)
        startForeground(mId, notification)

        Logger.log(TAG, "startBbForegroundService() end")
    }

    // スキャンコールバック
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private fun createScanCallback(): ScanCallback {
        return object : ScanCallback() {
            override fun onBatchScanResults(results: MutableList<ScanResult>?) {
                super.onBatchScanResults(results)
                // A null batch is ignored.
                beaconManager.processBatchResults(results ?: return)
            }

            override fun onScanFailed(errorCode: Int) {
                super.onScanFailed(errorCode)
                // Each known ScanCallback failure code maps to a fixed message, and any other code
                // is embedded in a generic one.
                val message = when (errorCode) {
                    SCAN_FAILED_ALREADY_STARTED -> "既にBLEスキャンを実行中です"
                    SCAN_FAILED_APPLICATION_REGISTRATION_FAILED -> "BLEスキャンを開始できませんでした"
                    SCAN_FAILED_INTERNAL_ERROR -> "内部エラーが発生しました"
                    SCAN_FAILED_FEATURE_UNSUPPORTED -> "BLEの検索をサポートしていません。"
                    else -> {
                        "想定外のエラーが発生しました(エラーコード：$errorCode)"
                    }
                }
                // The error log entry below records the time in whole seconds, milliseconds
                // divided by 1000, under NOT_TARGET_BEACON and SCAN_ERROR.
                Logger.log(TAG, "BLE Scan error : $message")

                // ビーコンログ送信
                LogStore.getInstance()
                    .insertErrorBeaconLog(
                        BeaconCategory.NOT_TARGET_BEACON,
                        TriggerEvent.SCAN_ERROR,
                        System.currentTimeMillis() / 1000,
                        message
                    )
            }

            override fun onScanResult(callbackType: Int, result: ScanResult?) {
                super.onScanResult(callbackType, result)
                if (result == null) {
                    return
                }
                val bluetoothDevice = result.device
                val rssi = result.rssi
                val scanRecord = result.scanRecord
                // Results without a scan record, or without manufacturer data under id 0x4C, are
                // dropped. The rest go to the beacon scanner with the device and its signal
                // strength.
                val manufacturerData = scanRecord?.getManufacturerSpecificData(0x4C) ?: return
                beaconManager.processScanResult(bluetoothDevice, rssi, manufacturerData)
            }
        }
    }

    // BLE Scan開始処理
    private fun startBleScan() {
        Logger.log(TAG, "startBleScan() start")

        // 位置情報の取得権限がある
        val status = LocationSettingsStore.checkPermission(applicationContext)
        // Only the NOT status stops here. The failure is reported through bbManager and running
        // stays false, so a later tick can try again.
        if (status == PermissionStatus.NOT) {
            Logger.log(TAG, "パーミッションエラー (ACCESS_FINE_LOCATION)")
            bbManager.notifyStatus(
                BbErrorCode.BB_ERROR_PERMISSION_DENIED,
                "Permission denied (ACCESS_FINE_LOCATION)"
            )
            Logger.log(TAG, "startScan() end")
            return
        }

        // ビーコンスキャンが有効
        if (!bbManager.isScanEnabled() || running) {
            // Scanning disabled in bbManager, or a scan already marked running, leaves everything
            // unchanged.
            Logger.log(
                TAG, "startBleScan() skip. (isEnableScan: ${bbManager.isScanEnabled()} " +
                        "isRunning: $running)"
            )
            Logger.log(TAG, "startBleScan() end")
            return
        }

        // The adapter is read again from the beacon scanner on every start. If it is missing,
        // disabled or not STATE_ON, startScan is not called.
        bluetoothAdapter = beaconManager.bluetoothAdapter
        if (bluetoothAdapter != null && bluetoothAdapter!!.isEnabled
            && (bluetoothAdapter!!.state == BluetoothAdapter.STATE_ON)
        ) {
            // Any exception from startScan is printed and swallowed, and execution still falls
            // through to the bookkeeping below.
            try {
                if (scanCallback == null) {
                    scanCallback = createScanCallback()
                }
                bluetoothAdapter?.bluetoothLeScanner?.startScan(
                    beaconManager.getScanFilters(),
                    beaconManager.buildScanSettings(),
                    scanCallback
                )
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        // 最新のスキャン開始時間を更新
        AppStateHolder.getInstance().locationInfo = AppStateHolder.getInstance().locationInfo.copy(lastScanTime = System.currentTimeMillis())
        // After the permission and enable checks pass, running becomes true whatever the adapter
        // state was, so stopBleScan will later run its own adapter check and clear it.
        running = true
        Logger.log(TAG, "startBleScan() end")
    }

    // BLE Scan停止処理
    private fun stopBleScan() {
        Logger.log(TAG, "stopBleScan() start")
        // Stopping when no scan is marked running does nothing, which lets onDestroy call this
        // without checking first.
        if (!running) {
            Logger.log(TAG, "stopBleScan() end")
            return
        }
        try {
            // As in startBleScan, stopScan is called only when the adapter is present, enabled and
            // STATE_ON, and exceptions are printed and ignored.
            bluetoothAdapter = beaconManager.bluetoothAdapter
            if (bluetoothAdapter != null && bluetoothAdapter!!.isEnabled
                && (bluetoothAdapter!!.state == BluetoothAdapter.STATE_ON)
            ) {
                if (scanCallback == null) {
                    scanCallback = createScanCallback()
                }
                bluetoothAdapter?.bluetoothLeScanner?.stopScan(scanCallback)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // running is cleared whatever happened above, so the next qualifying tick may start a scan
        // again.
        running = false
        Logger.log(TAG, "stopBleScan() end")
    }

    companion object {
        private const val TAG = "BleScanService"
    }
}
