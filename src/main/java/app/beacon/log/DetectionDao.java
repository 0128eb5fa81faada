/*
 * Records a detected target beacon in LogStore's BeaconLog as an ENTER event stamped with
 * DeviceInfoProvider's nowSeconds. Callers reach it through the single instance that provider
 * creates lazily.
 */
package app.beacon.log;

import kotlin.jvm.internal.DefaultConstructorMarker;

import model.BeaconCategory;
import model.TriggerEvent;

import util.DeviceInfoProvider;
import util.Logger;

/** ワイルドカードビーコン検出履歴 */
public final class DetectionDao {
	private static DetectionDao instance = null;
	public static final DetectionDaoProvider provider = new DetectionDaoProvider(null);

	private DetectionDao() {
	}

	/**
	 * Writes the detection as a BeaconLog row (uuid, major, minor, address and position).
	 */
	public void recordDetection(long beaconId, String uuid, int major, int minor, String address, double latitude, double longitude) {
		Logger.INSTANCE.log("DetectionDao", "recordDetection beaconId:" + beaconId);
		// beaconId appears only in the Logger line; the trailing nulls, 0L and 0.0F are passed as
		// given for the row's other fields.
		LogStore.getInstance().insertBeaconLogWithUuid(BeaconCategory.TARGET_BEACON, TriggerEvent.ENTER, DeviceInfoProvider.Companion.nowSeconds(),
				uuid, major, minor, address, latitude, longitude, null, null, null, 0L, null, 0.0F);
	}

	public static final class DetectionDaoProvider {
		private DetectionDaoProvider() {
		}

		public DetectionDaoProvider(DefaultConstructorMarker $constructor_marker) {
			this();
		}

		/**
		 * Synchronized on the provider, so concurrent first calls share one DetectionDao.
		 */
		public synchronized DetectionDao getInstance() {
			if (instance == null) {
				instance = new DetectionDao();
			}
			return instance;
		}
	}
}
