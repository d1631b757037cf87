/*
 * Exercises the main screen against alarms seeded in preferences. It checks the row texts, and
 * that only the open alarm is registered with its request code in the ClockInfo extra. It also
 * covers the status notification, the shortcut broadcast, editing by tap, deleting through the
 * long-press menu, the per-row toggle, and the settings switch for the notification. Each test
 * starts MainActivity after store() and waits for awaitInit() before it touches the list.
 */
package com.callanix.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.ToggleButton;

import com.callanix.ClockTestSupport;
import com.callanix.R;
import com.callanix.util.FinalParasUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends ClockTestSupport {

	@Test
	public void startListsStoredAlarmsAndRegistersTheOpenOne() throws Exception {
		store(ONCE_OPEN, WEEKLY_CLOSED);
		Intent launch = app.getPackageManager().getLaunchIntentForPackage("com.callanix");
		MainActivity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
		awaitInit();

		ListView list = main.findViewById(R.id.main_list);
		// Rows are built through the adapter with no parent layout. The second line of each row
		// lists the cycle and then the sound and vibrate flags. The closed, silent alarm shows
		// only the vibrate word.
		assertEquals(2, list.getAdapter().getCount());
		View first = list.getAdapter().getView(0, null, list);
		View second = list.getAdapter().getView(1, null, list);
		assertEquals("07:30", ((TextView) first.findViewById(R.id.show_time)).getText().toString());
		assertEquals("仅一次\n铃声  震动", ((TextView) first.findViewById(R.id.show_zq)).getText().toString());
		assertEquals("22:15", ((TextView) second.findViewById(R.id.show_time)).getText().toString());
		assertEquals("周一周三周五\n震动", ((TextView) second.findViewById(R.id.show_zq)).getText().toString());

		// The closed alarm stays in the list but gets no AlarmManager entry; only request code
		// 1001 is scheduled.
		assertEquals(1, alarms().getScheduledAlarms().size());
		ShadowAlarmManager.ScheduledAlarm alarm = alarms().getScheduledAlarms().get(0);
		Intent ring = shadowOf(alarm.operation).getSavedIntent();
		assertEquals(FinalParasUtil.SHOW_CLOCK_ACTIVITY, ring.getAction());
		assertEquals("1001", ((HashMap<?, ?>) ring.getSerializableExtra("ClockInfo")).get("requestCode"));

		assertTrue(notificationText().startsWith("下次闹钟时间："));
		// Exactly one shortcut install broadcast is expected from a launch through the launcher
		// intent.
		assertEquals(1, shadowOf(app).getBroadcastIntents().stream()
				.filter(b -> "com.android.launcher.action.INSTALL_SHORTCUT".equals(b.getAction())).count());
	}

	private MainActivity startWith(String... rows) throws InterruptedException {
		store(rows);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		awaitInit();
		return main;
	}

	private View row(MainActivity main, int position) {
		ListView list = main.findViewById(R.id.main_list);
		// The ListView creates its child row views only after a measure and layout pass. The fixed
		// 480 by 800 bounds are enough to hold both rows, so getChildAt returns them.
		list.measure(0, 0);
		list.layout(0, 0, 480, 800);
		return list.getChildAt(position);
	}

	@Test
	public void tapOnRowEditsThatAlarmKeepingItsRequestCode() throws Exception {
		MainActivity main = startWith(ONCE_OPEN, WEEKLY_CLOSED);
		ListView list = main.findViewById(R.id.main_list);
		list.performItemClick(row(main, 0), 0, 0);
		AddActivity add = follow(shadowOf(main).getNextStartedActivity(), AddActivity.class);
		TimePicker time = add.findViewById(R.id.add_time);
		assertEquals(7, (int) time.getCurrentHour());
		time.setCurrentMinute(50);
		add.findViewById(R.id.add_ok).performClick();

		List<Map<String, String>> rows = stored();
		assertEquals(2, rows.size());
		// Editing replaces the row in place. It keeps its position, its request code 1001 and its
		// message, and only the minute changes.
		assertEquals("1001", rows.get(0).get("requestCode"));
		assertTrue(rows.get(0).get("time").endsWith("07:50"));
		assertEquals("起床", rows.get(0).get("tagMessage"));
		// The edited alarm replaces the earlier registration instead of adding a second one, and
		// the scheduled intent carries the new time.
		assertEquals(1, alarms().getScheduledAlarms().size());
		assertTrue(((HashMap<?, ?>) shadowOf(alarms().getScheduledAlarms().get(0).operation).getSavedIntent()
				.getSerializableExtra("ClockInfo")).get("time").toString().endsWith("07:50"));
	}

	@Test
	public void longPressThenDeleteRemovesTheAlarmClosedOrOpen() throws Exception {
		MainActivity main = startWith(ONCE_OPEN, WEEKLY_CLOSED);
		// Row 1 is the closed weekly alarm. Deleting it must remove it from storage and from the
		// adapter.
		row(main, 1).performLongClick();
		idle();
		AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("修改闹钟", menu.getListView().getAdapter().getItem(0).toString());
		assertEquals("删除闹钟", menu.getListView().getAdapter().getItem(1).toString());
		shadowOf(menu).clickOnItem(1);
		idle();
		assertEquals(1, stored().size());
		assertEquals("1001", stored().get(0).get("requestCode"));
		// The count stays at one because the deleted alarm was never registered; the open alarm
		// 1001 remains.
		assertEquals(1, alarms().getScheduledAlarms().size());
		assertEquals(1, ((ListView) main.findViewById(R.id.main_list)).getAdapter().getCount());

		row(main, 0).performLongClick();
		idle();
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
		idle();
		assertEquals(0, stored().size());
		assertEquals(0, alarms().getScheduledAlarms().size());
		// With no alarms left, the notification falls back to its fixed empty-state text.
		assertEquals("暂无闹钟任务", notificationText());
	}

	@Test
	public void rowToggleRegistersOrCancelsTheAlarm() throws Exception {
		MainActivity main = startWith(ONCE_OPEN, WEEKLY_CLOSED);
		((ToggleButton) row(main, 1).findViewById(R.id.show_status)).performClick();
		assertEquals("1", stored().get(1).get("isOpen"));
		assertEquals(2, alarms().getScheduledAlarms().size());
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("距离该闹钟提醒"));

		((ToggleButton) row(main, 0).findViewById(R.id.show_status)).performClick();
		// Turning the open alarm off stores isOpen "0" and cancels its registration, leaving only
		// the other alarm.
		assertEquals("0", stored().get(0).get("isOpen"));
		assertEquals(1, alarms().getScheduledAlarms().size());
	}

	@Test
	public void settingsToggleTurnsSnoozesAndTheNotificationOffAndOn() throws Exception {
		// Replacing the cycle 0 with -1 makes this an every-day alarm. After the snooze, both the
		// repeating alarm and the snooze entry are scheduled.
		MainActivity main = startWith(ONCE_OPEN.replace("&0&1&1001", "&-1&1&1001"));
		ShowActivity show = fire(alarms().getScheduledAlarms().get(0), ShowActivity.class).get();
		idle();
		show.findViewById(R.id.tishi_next).performClick();
		assertEquals(2, alarms().getScheduledAlarms().size());

		main.findViewById(R.id.main_set).performClick();
		ToggleButton notify = ShadowDialog.getLatestDialog().findViewById(R.id.set_notification);
		assertTrue(notify.isChecked());
		notify.performClick();
		idle();
		// Switching the notification off is expected to cancel the pending snooze as well as
		// remove the notification. It also writes false under isOpenNotification in the
		// "clockpara" preferences.
		assertEquals(1, alarms().getScheduledAlarms().size());
		assertEquals(null, notificationManager().getNotification(FinalParasUtil.NOTIFICATIONID));
		assertEquals(false, app.getSharedPreferences("clockpara", 0).getBoolean("isOpenNotification", true));

		notify.performClick();
		idle();
		assertTrue(notificationText().startsWith("下次闹钟时间："));
	}
}
