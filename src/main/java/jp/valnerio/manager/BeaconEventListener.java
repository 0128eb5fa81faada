package jp.valnerio.manager;

import android.location.Location;

import event.BbBeaconDetectedEvent;
import event.BbBeaconRegionDetectedEvent;
import event.BeaconContent;

import java.util.List;
import java.util.Map;

import model.BbErrorCode;

/**
 * <h1>ビーコン イベントリスナ</h1>
 *
 * これは、ビーコンのイベントを受け取るインタフェースです。
 */
public interface BeaconEventListener {
    /**
     * <h1>ビーコン エラー通知</h1>
     *
     * 指定されたエラーコードとメッセージが通知されます。
     *
     * @param errorCode エラーコード
     * @param message 付加情報
     */
    void onError(BbErrorCode errorCode, String message);

    /**
     * <h1>ビーコンデータ通知</h1>
     *
     * レンジングしたビーコンのデータが通知されます。
     *
     * @param timestampMillis タイムスタンプ (ミリ秒)
     * @param bbApiVersion APIバージョン
     * @param beacons BbBeaconDetectedEvent リスト
     * @param regionBeacons BbBeaconRegionDetectedEvent リスト
     * @param richContents リッチコンテンツ
     * @param customJsonMap 独自データ
     */
    void onBeaconsRanged(long timestampMillis, int bbApiVersion, List<BbBeaconDetectedEvent> beacons, List<BbBeaconRegionDetectedEvent> regionBeacons, List<BeaconContent> richContents, Map<String, String> customJsonMap);

    /**
     * <h1>ビーコン検知通知</h1>
     *
     * 検知したビーコンのデータが通知されます。
     *
     * @param timestampMillis タイムスタンプ (ミリ秒)
     * @param beacons BbBeaconDetectedEvent リスト
     * @param regionBeacons BbBeaconRegionDetectedEvent リスト
     * @param richContents リッチコンテンツ
     */
    void onBeaconsDetected(long timestampMillis, List<BbBeaconDetectedEvent> beacons, List<BbBeaconRegionDetectedEvent> regionBeacons, List<BeaconContent> richContents);

    /**
     * <h1>位置データ通知</h1>
     *
     * 位置情報が通知されます。
     *
     * @see android.location.Location
     * @param location 位置データ
     */
    void onLocationUpdated(Location location);
}
