/*
 * Builds and posts local notifications for contents tied to beacon groups. Groups from
 * GeofenceInfo or TargetBeaconInfo go through buildNotifications. A content is kept when its
 * popupEvent matches the trigger, checkSendSettings allows the current time and shouldShowPopup
 * allows it from the stored shown time. registerBeaconContent then posts the notification, writes
 * a content log with the last location and stores the shown time, which later shouldShowPopup
 * calls read. getInstance hands out one shared instance, and the channel id is kept in
 * SharedPreferences through a property delegate.
 */
package app.notification

import android.annotation.SuppressLint
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Build
import android.util.Log
import androidx.annotation.RequiresApi
import androidx.core.app.NotificationCompat
import app.geo.config.BeaconConfig
import constants.ContentKey
import model.LogCategory
import model.TriggerEvent
import event.BeaconContent
import content.CreatorProvider
import app.beacon.log.AppStateHolder
import app.beacon.log.LogStore
import app.beacon.log.MonitorStore
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.TimeZone
import entity.BeaconGroup
import entity.ContentInfo
import entity.GeofenceInfo
import entity.TargetBeaconInfo
import settings.PrefsProvider
import prefs.ChannelIdStore
import util.DeviceInfoProvider
import util.Logger

/**
 * 通知処理担当クラス。
 *
 * @constructor
 * @param context コンテキスト。
 */
class BeaconNotifier private constructor(private val context: Context) {
    /**
     * Fetched once at construction and used both for channel work and for posting notifications.
     */
    val notificationManager: NotificationManager =
        context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    /**
     * These preferences hold the stored channel id and the popup_ shown time for each content.
     */
    private val prefs: SharedPreferences = PrefsProvider.getPrefs(context)
    /**
     * The store backs the channelId property with one preference key and falls back to the
     * configured channel id when nothing is stored.
     */
    private val channelIdStore = ChannelIdStore(
        sharedPref = prefs,
        key = "jp.valnerio.logic.channel.notification.channel.id",
        default = BeaconConfig.accessor.notificationChannelId
    )
    /**
     * Reads and writes go through channelIdStore, so a value set by createNotificationChannel
     * persists across instances.
     */
    var channelId: String by channelIdStore
    /** 通知アイコンリソース I D。  */
    private var iconResId = 0
    /** 最後に発行した通知ＩＤ。 */
    private var lastNotificationId = 0

    /**
     * Added as the notification subtext only when non-empty; outside code can read it but not set
     * it.
     */
    var summaryText = ""
        private set

    /**
     * Runs once when getInstance first builds the object, before any notification is posted.
     */
    init {
        val tag = "BbNotificationManager"
        Logger.debug(tag, "constructor start")

        // Channel APIs exist only from API 26, so older devices skip the old-channel removal.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            removeOldChannel()
        }
        Logger.debug(tag, "constructor end")
    }


    /**
     * コンテンツ通知ポップアップを表示可能かチェックします。
     *
     * @param contentId コンテンツ I D。
     * @param popupType ポップアップタイプ。
     * @return ポップアップ表示可能な場合は true。
     */
    private fun shouldShowPopup(contentId: Long, popupType: Int): Boolean = when (popupType) {
        // 0: 未表示の場合のみ、1: 1日1回、2: 毎回
        0 -> prefs.getInt(String.format(popupKeyFormat, contentId), 0) == 0

        // Interval 1 allows one popup per calendar day in the device's default time zone. For
        // example, a time stored at 09:00 today gives false, and one stored yesterday gives true.
        1 -> {
            val lastCal = Calendar.getInstance()
            val last = prefs.getInt(String.format(popupKeyFormat, contentId), 0)
            // The stored value is in seconds, and multiplying by a Long avoids Int overflow when
            // converting to milliseconds.
            lastCal.timeInMillis = last * 1000L
            val cal = Calendar.getInstance()
            // Day, month and year are all compared, so the same day of the month in another month
            // still counts as a new day.
            !(lastCal[Calendar.DAY_OF_MONTH] == cal[Calendar.DAY_OF_MONTH] &&
                    lastCal[Calendar.MONTH] == cal[Calendar.MONTH] &&
                    lastCal[Calendar.YEAR] == cal[Calendar.YEAR])
        }

        // Interval 2 always shows, and any other value never shows.
        2 -> true
        else -> false
    }

    /**
     * 次に発行すべき通知ＩＤを取得します。
     *
     * @return 通知ＩＤ。
     */
    @Synchronized
    private fun nextNotificationId(): Int {
        // Taken from the clock, but always above the last one, so ids taken in the same
        // millisecond differ too.
        lastNotificationId = maxOf(lastNotificationId + 1, (System.currentTimeMillis() % Int.MAX_VALUE).toInt())
        // For example, two calls in the same millisecond whose clock value is 5000 return 5000 and
        // then 5001.
        return lastNotificationId
    }
    /**
     * ジェオフェンス情報から通知コンテンツリストを構築します。
     *
     * @param geofenceInfo ジェオフェンス情報。
     * @param event トリガー種別。
     * @return 通知用ユーティリティクラスのリスト。
     */
    fun buildGeofenceNotifications(
        geofenceInfo: GeofenceInfo,
        event: TriggerEvent
    ): List<BeaconContent> =
        buildNotifications(geofenceInfo.beaconGroups, event)

    /**
     * 地点ビーコン情報から通知コンテンツリストを構築します。
     *
     * @param targetBeaconInfo 地点ビーコン情報。
     * @param event トリガー種別。
     * @return 通知用ユーティリティクラスのリスト。
     */
    fun buildTargetBeaconNotifications(
        targetBeaconInfo: TargetBeaconInfo,
        event: TriggerEvent
    ): List<BeaconContent> =
        if (targetBeaconInfo.popupNg != 0) {
            // A non-zero popupNg blocks every group of this beacon without looking at them.
            Logger.debug("BbNotificationManager", "targetBeaconInfo.contentPopupNg")
            mutableListOf()
        } else
            buildNotifications(
                targetBeaconInfo.groups,
                event
            )

    /**
     * 設定からコンテンツの送信条件が合致するか調べます。
     *
     * @param content コンテンツ情報。
     * @param isHoliday 祝日の場合は true。
     * @return 合致する場合は true。
     */
    fun checkSendSettings(
        content: ContentInfo,
        isHoliday: Boolean
    ): Boolean {

        // 共通判定フェーズ（期限範囲判定）
        if (!isWithinPeriod(content.pubFrom, content.pubTo))
            // A content outside its publish window fails before any send setting is looked at.
            return false

        // 設定個数分でループ（いずれかの設定と合致すればＯＫという判定）
        if (content.settings.size == 0) {
            Logger.debug(
                "BbNotificationManager",
                "checkContentSendSetting: no sendSettings"
            )
            // With no settings, only the publish window decides.
            return true // 設定が何も無い場合は送信対象とする。
        }
        Logger.debug(
            "BbNotificationManager",
            "checkContentSendSetting count:" + content.settings.size
        )

        // 今の日時を取得
        val now = Calendar.getInstance(TimeZone.getTimeZone("Asia/Tokyo"))
        // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, and dayOfWeekName turns it into
        // the token form used in popupDay.
        val dow = now[Calendar.DAY_OF_WEEK]
        // This compact date appears only in the debug log below.
        val nowDate = String.format(
            "%04d%02d%02d",
            now[Calendar.YEAR],
            now[Calendar.MONTH] + 1,
            now[Calendar.DAY_OF_MONTH]
        )
        // The hyphenated yyyy-MM-dd form is what is matched against the nopopDate tokens.
        val nowDateHyphen = String.format(
            "%04d-%02d-%02d",
            now[Calendar.YEAR],
            now[Calendar.MONTH] + 1,
            now[Calendar.DAY_OF_MONTH]
        )
        // Minutes since midnight in Tokyo time, so 13:45 gives 825.
        val nowMin = now[Calendar.HOUR_OF_DAY] * 60 + now[Calendar.MINUTE]
        Logger.debug(
            "BbNotificationManager",
            "dow:" + dow + " now_date:" + nowDate + " now_date_hyphen:" + nowDateHyphen + " now_min:" + nowMin
        )
        // Settings are combined with OR: the first setting that passes all four checks returns
        // true, and a failing check moves on to the next setting.
        for (setting in content.settings) {
            Logger.debug(
                "BbNotificationManager",
                "popupDay: [" + setting.popupDay + "]"
            )
            Logger.debug(
                "BbNotificationManager",
                "popupStartTime: [" + setting.popupStartTime + "]"
            )
            Logger.debug(
                "BbNotificationManager",
                "popupEndTime: [" + setting.popupEndTime + "]"
            )
            Logger.debug(
                "BbNotificationManager",
                "isNopopNatlholiday: [" + setting.nopopNatlholiday + "]"
            )
            Logger.debug(
                "BbNotificationManager",
                "nopopDate: [" + setting.nopopDate + "]"
            )

            // 表示日判定
            if (!isPopupDayMatch(dow, setting.popupDay)) {
                Logger.debug("BbNotificationManager", "isMatchPopupDay -> false")
                continue
            }

            // 表示時間判定
            val startTime = DeviceInfoProvider.toMinutes(setting.popupStartTime)
            // Both bounds are inclusive, so a nowMin equal to endTime still passes while one
            // minute later fails.
            val endTime = DeviceInfoProvider.toMinutes(setting.popupEndTime)
            if (nowMin < startTime || nowMin > endTime) {
                Logger.debug("BbNotificationManager", "starttime/endtime -> false")
                continue
            }

            // 祝日判定
            if (setting.nopopNatlholiday == 1 && isHoliday) {
                // Only a flag value of exactly 1 suppresses the content on holidays.
                Logger.debug("BbNotificationManager", "isHoliday -> true")
                continue
            }

            // 非表示日判定
            if (containsToken(nowDateHyphen, setting.nopopDate)) {
                // The current date must equal one semicolon-separated token exactly.
                Logger.debug("BbNotificationManager", "isMatchNopopDate -> true")
                continue
            }

            // すべての条件を乗り切ったら有効と判定
            return true
        }
        // Reached only when settings exist and none of them passed.
        return false
    }

    /**
     * トークン文字列から指定された値が含まれているかを調べます。
     *
     * @param val 判定する値。
     * @param tokenized 値をセミコロン区切りした文字列。
     * @return 含まれている場合は true。
     */
    private fun containsToken(
        `val`: String,
        tokenized: String
    ): Boolean {
        // Tokens are compared exactly, with no trimming of spaces or case folding.
        val t = tokenized.split(";").toTypedArray()
        for (a in t) {
            if (a == `val`) {
                return true
            }
        }
        return false
    }

    /**
     * 指定の曜日がポップアップ条件に含まれているか判定します
     * @param dayOfWeek 曜日（1:Sun,2:Mon,3:Tue ...）
     * @param popupDayTokenized ポップアップ条件（;区切り）
     * @return 判定結果
     */
    private fun isPopupDayMatch(dayOfWeek: Int, popupDayTokenized: String): Boolean = popupDayTokenized.split(";").contains(DeviceInfoProvider.dayOfWeekName(dayOfWeek))

    /**
     * 現在の時間が指定の範囲内であるか判定します
     *
     * @param from 開始時間
     * @param to 終了時間
     * @return 判定結果
     */
    @SuppressLint("SimpleDateFormat")
    private fun isWithinPeriod(from: String, to: String): Boolean {

        // The current time is taken before parsing and used for both bounds.
        val now = Date()

        // 日付変換
        Logger.debug(
            "BbNotificationManager",
            "isMatchPubFromTo  from:" + from + "  to:" + to
        )
        // The pattern needs a literal trailing Z and reads the time as UTC.
        val sim = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'")
        sim.timeZone = TimeZone.getTimeZone("UTC")
        // Zero stands for an open bound: no lower limit for tFrom and no upper limit for tTo.
        var tFrom: Long = 0
        var tTo: Long = 0
        try {
            // An empty from becomes 0, so every current time passes the lower bound.
            tFrom = if (from.isNotEmpty()) (sim.parse(from)?.time ?: 0L) else 0L
            tTo = if (to.isNotEmpty()) (sim.parse(to)?.time ?: 0L) else 0L
        } catch (e: Exception) {
            Logger.debug(
                "BbNotificationManager",
                "  parse error $e"
            )
            // If either bound fails to parse, the content is treated as outside its period.
            return false
        }
        // Both ends are inclusive, and a zero tTo leaves the window open-ended.
        return if (now.time >= tFrom && (tTo == 0L || now.time <= tTo)) true else false
    }

    /**
     * 指定されたトリガーイベントに従って通知コンテンツリストを構築します。
     *
     * @param groupInfo グループ情報。
     * @param triggerEvent トリガーイベント。
     * @return 通知用ユーティリティクラスのリスト。
     */
    private fun buildNotifications(
        groupInfo: List<BeaconGroup>,
        triggerEvent: TriggerEvent
    ): List<BeaconContent> {
        // The result lists each group's direct contents first and then the contents of each of its
        // user groups, in list order.
        val ret = mutableListOf<BeaconContent>()
        // The holiday flag is looked up once per call and shared by every content's setting check.
        val isHoliday = MonitorStore.getInstance().isHoliday(DeviceInfoProvider.today())
        for (group in groupInfo) {
            // グループ直下のコンテンツ
            val groupContents = group.contents
                .filter {
                    // The && chain stops early, so a content whose event does not match never runs
                    // the setting or popup checks.
                    triggerEvent.value == it.popupEvent // 有効な状勢の場合のみを対象
                    && checkSendSettings(it, isHoliday) // 配信設定等条件が有効か？
                    && shouldShowPopup(it.id, it.popupInterval ?: 0) // 表示条件が有効か？
                }
            for (content in groupContents) {
                // Direct group contents carry 0 as their user group id.
                ret.add(DeviceInfoProvider.createContent(content, group.id, 0L))
            }

            // グループ配下のコンテンツ
            for (timeGroup in group.userGroups) {
                val timeGroupContents = timeGroup.contents
                    .filter {
                        // 有効な状勢の場合のみを対象
                        triggerEvent.value == it.popupEvent && checkSendSettings(
                            it,
                            isHoliday
                        ) && shouldShowPopup(it.id, it.popupInterval ?: 0)
                    }
                for (content in timeGroupContents) {
                    // User group contents carry both the parent group id and their own user group
                    // id.
                    ret.add(DeviceInfoProvider.createContent(content, group.id, timeGroup.id))
                }
            }
        }
        return ret
    }

    /**
     * ビーコンコンテンツの通知を登録します。
     *
     * @param geofenceId ジオフェンス I D。
     * @param info 通知用ユーティリティクラス。
     */
    fun registerBeaconContent(
        geofenceId: Long,
        info: BeaconContent
    ) {
        Logger.debug("BbNotificationManager", "registerBeaconContentNotification() start")
        // The order is: post the notification, write the PUSH log, then record the shown time.
        registerLocalContent(geofenceId, info)
        registerContentLog(LogCategory.PUSH,
            info.contentId, geofenceId, info.beaconGroupId, info.beaconGroupContentId)
        // 配信確定したらpopup表示フラグを立てる。
        saveShownTime(info.contentId)
        Logger.debug("BbNotificationManager", "registerBeaconContentNotification() end")
    }

    /**
     * コンテンツ通知ポップアップ状態の保存時間を保存します。
     *
     * @param id コンテンツ I D。
     */
    fun saveShownTime(id: Long) {
        // The key is popup_ followed by the content id, and the value is the current time in
        // seconds, which shouldShowPopup reads back; apply updates memory at once and writes to
        // disk in the background.
        val editor = prefs.edit()
        val key = String.format(Companion.popupKeyFormat, id)
        editor.putInt(key, (DeviceInfoProvider.nowSeconds().toInt()))
        editor.apply()
    }

    /**
     * コンテンツ通知を行います。
     *
     * @param geofenceId ジオフェンスＩＤ。
     * @param content 通知用ユーティリティクラス。
     */
    private fun registerLocalContent(
        geofenceId: Long,
        content: BeaconContent
    ) {
        Logger.debug("BbNotificationManager", "registerLocalContentNotification() start")



        // intentの生成(ローカル通知タップ時にアプリ起動)
        val launchIntent = context.packageManager.getLaunchIntentForPackage(context.packageName)
        // Without a launch intent nothing is posted, but registerBeaconContent still writes the
        // log and the shown time afterwards.
        if (launchIntent == null) {
            Log.d("BbNotificationManager", "lunchIntent is null.")
            Logger.debug("BbNotificationManager", "registerContentNotification() end")
            return
        }
        // The launcher activity's class name is used to build an explicit intent to that activity.
        val className = launchIntent.component?.className
        if (className == null) {
            Log.d("BbNotificationManager", "className is null.")
            Logger.debug("BbNotificationManager", "registerContentNotification() end")
            return
        }
        val intent = Intent()
        intent.setClassName(context.packageName, className)
        // NEW_TASK allows starting from a non-activity context, and CLEAR_TOP brings an existing
        // instance of the activity to the front.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        intent.putExtra(ContentKey.BEACON_ID.key, geofenceId)
        intent.putExtra(ContentKey.CONTENT.key, content)
        intent.putExtra(
            ContentKey.NOTIFICATION_CREATOR.key,
            CreatorProvider.get(context)
        )

        // プッシュ発行
        val notifyId = nextNotificationId()

        // icon setting
        val useResId =
            if (iconResId == 0) context.applicationInfo.icon else iconResId

        // build the notification
        val builder = NotificationCompat.Builder(context, channelId)
        // The PendingIntent request code is a second id of its own. FLAG_IMMUTABLE is
        // mandatory when targeting API 31 and above.
        builder
            .setContentIntent(
                PendingIntent.getActivity(
                    context,
                    nextNotificationId(),
                    intent,
                    PendingIntent.FLAG_IMMUTABLE
                )
            )
            .setTicker(content.title)
            .setSmallIcon(useResId)
            .setContentTitle(content.title)
            .setContentText(content.message)
            .setWhen(System.currentTimeMillis())
            .setPriority(4)
            .setDefaults(
                NotificationCompat.DEFAULT_VIBRATE
                or NotificationCompat.DEFAULT_SOUND
                or NotificationCompat.DEFAULT_LIGHTS
            )
            .setAutoCancel(true)
        // A subtext is set only when summaryText is non-empty.
        if (summaryText.isNotEmpty())
            builder.setSubText(summaryText)


        val notification = builder.build()
        // Because notifyId is new on each call, a new notification appears alongside earlier ones
        // instead of replacing them.
        notificationManager.notify(notifyId, notification)
        Logger.debug("BbNotificationManager", "registerLocalContentNotification() end")
    }

    /**
     * 通知チャンネルを作成します。
     *
     * @param name チャンネル名（null の場合は既定名）。
     */
    fun createNotificationChannel(name: String?) {
        Logger.debug("BbNotificationManager", "createNotificationChannel() start")
        // A null name falls back to the built-in channel label.
        val name1 = name ?: "Acmeシステム"
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel uses the configured id with high importance.
            val pushChannel = NotificationChannel(
                BeaconConfig.accessor.notificationChannelId,
                name1, NotificationManager.IMPORTANCE_HIGH
            )
            notificationManager.createNotificationChannel(pushChannel)
            // Saving the id stores it in preferences for later builders; below API 26 channelId
            // keeps its stored or default value.
            channelId = BeaconConfig.accessor.notificationChannelId
        }
        Logger.debug("BbNotificationManager", "createNotificationChannel() end")
    }

    /**
     * 旧通知チャンネル削除 APIバージョン26以上でのみ呼ばれる。
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    private fun removeOldChannel() {
        Logger.debug("BbNotificationManager", "removeOldChannel() start")
        // The old channel is deleted only when the system reports that it exists.
        if (notificationManager.getNotificationChannel(BeaconConfig.accessor.oldNotificationChannelId) != null) {
            Logger.debug("BbNotificationManager", "removeOldChannel(): delete channel")
            notificationManager.deleteNotificationChannel(BeaconConfig.accessor.oldNotificationChannelId)
        }
        Logger.debug("BbNotificationManager", "removeOldChannel() end")
    }

    /**
     * コンテンツログを登録します。
     *
     * @param kind ログ種別。
     * @param contentId コンテンツ I D。
     * @param geofenceId ジオフェンス I D。
     * @param beaconGroupId グループ I D。
     * @param beaconGroupContentId グループコンテンツ I D。
     */
    private fun registerContentLog(
        kind: LogCategory,
        contentId: Long,
        geofenceId: Long,
        beaconGroupId: Long,
        beaconGroupContentId: Long
    ) {
        Logger.debug("BbNotificationManager", "registerContentLog() start")

        // The last known location from AppStateHolder supplies the coordinates and the measurement
        // time.
        val locationInfo = AppStateHolder.getInstance().locationInfo

        // 経過時間（秒）を算出
        val elapsed = (System.currentTimeMillis() - locationInfo.measuredTime)/1000


        // elapsed is the number of whole seconds since the location was measured; for example, a
        // fix taken 90,500 ms ago gives 90.
        LogStore.getInstance().insertContentsLog(
            kind,
            contentId,
            geofenceId,
            beaconGroupId,
            beaconGroupContentId,
            DeviceInfoProvider.nowSeconds(),
            locationInfo.latitude,
            locationInfo.longitude,
            locationInfo.altitude,
            locationInfo.accuracy,
            locationInfo.verticalAccuracy,
            elapsed
        )

        Logger.debug("BbNotificationManager", "registerContentLog() end")
    }

    companion object {
        /**
         * Created lazily by getInstance and kept for the process lifetime.
         */
        private var instance: BeaconNotifier? =null

        /** コンテンツ通知ポップアップ状態のキーフォーマット。  */
        private const val popupKeyFormat = "popup_%d"


        /**
         * This uses double-checked locking on the companion. Only the first caller's context is
         * stored, and the contexts of later calls are not used.
         */
        fun getInstance(context: Context): BeaconNotifier {
            if (null == instance) {
                synchronized(Companion) {
                    if (null == instance) instance =
                        BeaconNotifier(context)
                }
            }
            // Non-null here, because the block above assigned it if it was missing.
            return instance!!
        }
    }
}
