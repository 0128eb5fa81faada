/*
 * Checks BeaconNotifier's rules for when content may pop up, which content a beacon event yields,
 * and how it posts notifications and handles channels. The data comes from BbManager.refresh in
 * setUp. The content helper builds a ContentInfo with id 9 and the given publication window and
 * send settings, and setting builds one send setting for it. Weekdays and dates are read in
 * Asia/Tokyo, like DeviceInfoProvider.today, so they agree with what the notifier compares
 * against.
 */
package app.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

import app.beacon.log.GeoDao;
import app.beacon.log.LogStore;
import entity.ContentInfo;
import entity.ContentSendSetting;
import entity.TargetBeaconInfo;
import event.BeaconContent;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;
import jp.co.cylalix.chuun.AppHarness;
import jp.valnerio.manager.BbManager;
import model.TriggerEvent;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import util.DeviceInfoProvider;

@RunWith(RobolectricTestRunner.class)
public class BeaconNotifierTest {
    private Context ctx;
    private BeaconNotifier notifier;

    @Before
    public void setUp() throws Exception {
        ctx = AppHarness.reset();
        BbManager manager = BbManager.getInstance(ctx);
        manager.setApiKey("demo-api-key");
        manager.refresh(false);
        notifier = BeaconNotifier.Companion.getInstance(ctx);
    }

    private static ContentInfo content(String from, String to, ContentSendSetting... settings) {
        List<ContentSendSetting> list = new ArrayList<>();
        Collections.addAll(list, settings);
        return new ContentInfo(9, "", "", "", "t", "m", "", 2, 1, from, to, list);
    }

    private static ContentSendSetting setting(String days, String start, String end, int noHoliday, String noDates) {
        return new ContentSendSetting(1, 9, days, start, end, noHoliday, noDates);
    }

    @Test
    public void sendSettingsRules() {
        // Today's weekday name in Tokyo time, in the short form dayOfWeekName gives, e.g. "Wed".
        String today = DeviceInfoProvider.Companion.dayOfWeekName(Calendar.getInstance(TimeZone.getTimeZone("Asia/Tokyo")).get(Calendar.DAY_OF_WEEK));
        String all = "00:00";
        // With empty publication bounds and no send settings, the popup is allowed.
        assertTrue(notifier.checkSendSettings(content("", ""), false));
        // A past end, a far-future start and an unparsable start each block the popup.
        assertFalse(notifier.checkSendSettings(content("", "2000-01-01T00:00:00Z"), false));
        assertFalse(notifier.checkSendSettings(content("2099-01-01T00:00:00Z", ""), false));
        assertFalse(notifier.checkSendSettings(content("tomorrow", ""), false));
        // With the holiday flag at 1, passing true as the boolean argument blocks the popup while
        // false allows it. With the flag at 0, true is allowed.
        assertTrue(notifier.checkSendSettings(content("", "", setting(today, all, "23:59", 1, "")), false));
        assertFalse(notifier.checkSendSettings(content("", "", setting(today, all, "23:59", 1, "")), true));
        assertTrue(notifier.checkSendSettings(content("", "", setting(today, all, "23:59", 0, "")), true));
        // Picks a weekday other than today, so the day list cannot match.
        assertFalse(notifier.checkSendSettings(content("", "", setting(today.equals("Sun") ? "Mon" : "Sun", all, "23:59", 0, "")), false));
        // A 23:00 to 01:00 window that wraps past midnight is expected to fail whatever time the
        // test runs.
        assertFalse(notifier.checkSendSettings(content("", "", setting(today, "23:00", "01:00", 0, "")), false));
        // Today's date in the semicolon-separated no-pop dates blocks the popup.
        assertFalse(notifier.checkSendSettings(content("", "", setting(today, all, "23:59", 0, "2000-01-01;" + DeviceInfoProvider.Companion.today())), false));
        // One matching setting is enough, even when another names an unknown day.
        assertTrue(notifier.checkSendSettings(content("", "", setting("Xyz", all, "23:59", 0, ""), setting(today, all, "23:59", 0, "")), false));
    }

    private List<Long> build(TargetBeaconInfo beacon, TriggerEvent event) {
        List<Long> ids = new ArrayList<>();
        for (BeaconContent c : notifier.buildTargetBeaconNotifications(beacon, event)) {
            ids.add(c.getContentId());
        }
        return ids;
    }

    @Test
    public void contentsByEventPopupTypeAndPopupNg() {
        TargetBeaconInfo beacon = GeoDao.provider.getInstance().getTargetBeacon(1);
        assertEquals(List.of(1L, 1L), build(beacon, TriggerEvent.ENTER));
        List<BeaconContent> exit = notifier.buildTargetBeaconNotifications(beacon, TriggerEvent.EXIT);
        assertEquals(3, exit.get(0).getContentId());
        // After EXIT's content 3 is registered, it no longer comes up for EXIT. Registering
        // ENTER's content 1 leaves ENTER's result unchanged.
        notifier.registerBeaconContent(1, exit.get(0));
        assertEquals(List.of(), build(beacon, TriggerEvent.EXIT));
        notifier.registerBeaconContent(1, notifier.buildTargetBeaconNotifications(beacon, TriggerEvent.ENTER).get(0));
        assertEquals(List.of(1L, 1L), build(beacon, TriggerEvent.ENTER));

        // After the second content's popup interval is changed to 1, EXIT yields nothing until the
        // stored popup time below is moved back.
        beacon.getGroups().get(0).getContents().get(1).setPopupInterval(1);
        assertEquals(List.of(), build(beacon, TriggerEvent.EXIT));
        // Stores content 3's last popup time as two days ago in epoch seconds, at 86400 s per day,
        // so it passes again. commit makes the write land before the next build.
        ctx.getSharedPreferences("jp.valnerio.setting.pref", 0).edit().putInt("popup_3", (int) (System.currentTimeMillis() / 1000 - 86400 * 2)).commit();
        assertEquals(List.of(3L), build(beacon, TriggerEvent.EXIT));

        // popupNg on the beacon blocks every content, ENTER included.
        beacon.setPopupNg(1);
        assertEquals(List.of(), build(beacon, TriggerEvent.ENTER));
    }

    @Test
    public void registeredContentIsPostedAndLoggedOncePerMinute() {
        notifier.createNotificationChannel(null);
        BeaconContent content = notifier.buildTargetBeaconNotifications(GeoDao.provider.getInstance().getTargetBeacon(1), TriggerEvent.ENTER).get(0);
        notifier.registerBeaconContent(1, content);
        // Registering the same content twice in a row posts it and leaves exactly one contents log
        // row, as the last assertion checks.
        notifier.registerBeaconContent(1, content);
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals("bb_systems", shadowOf(nm).getAllNotifications().get(0).getChannelId());
        assertEquals("ようこそ", shadowOf(nm).getAllNotifications().get(0).extras.getString("android.title"));
        assertEquals(1, LogStore.getInstance().getContentsLogs(System.currentTimeMillis() / 1000 + 1, 10).size());
    }

    @Test
    public void channelIsCreatedAndOldChannelRemoved() throws Exception {
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        // Creates the old "bb_systems_nobadge" channel first, so the test can check that a fresh
        // notifier deletes it.
        nm.createNotificationChannel(new NotificationChannel("bb_systems_nobadge", "old", NotificationManager.IMPORTANCE_LOW));
        AppHarness.reset();
        BeaconNotifier fresh = BeaconNotifier.Companion.getInstance(ctx);
        assertNull(nm.getNotificationChannel("bb_systems_nobadge"));
        // Even after setChannelId("other"), the channel created and the id reported stay
        // "bb_systems".
        fresh.setChannelId("other");
        fresh.createNotificationChannel(null);
        assertNotNull(nm.getNotificationChannel("bb_systems"));
        assertEquals("bb_systems", BeaconNotifier.Companion.getInstance(ctx).getChannelId());
    }
}
