/*
 * Tests the two broadcast paths. The notification-update broadcast rewrites the status
 * notification from the stored alarms, but only while isOpenNotification is true. A boot-completed
 * broadcast starts InitClockService, which registers every open alarm. Broadcasts are delivered
 * only when the main looper is idled.
 */
package com.callanix.receivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;

import com.callanix.ClockTestSupport;
import com.callanix.activities.MainActivity;
import com.callanix.services.InitClockService;
import com.callanix.util.FinalParasUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ReceiversTest extends ClockTestSupport {

	private void updateNotification() {
		app.sendBroadcast(new Intent(FinalParasUtil.UPDATE_NOTIFICATION_RECEIVER));
		idle();
	}

	@Test
	public void notificationUpdateShowsTheNextAlarmOrNoneAndOnlyWhileOn() {
		store(ONCE_OPEN, WEEKLY_CLOSED);
		updateNotification();
		assertTrue(notificationText().matches("下次闹钟时间：\\d{4}-\\d\\d-\\d\\d 07:30"));

		// An empty row list makes the receiver post its empty-state text instead of a next-alarm
		// time.
		store();
		updateNotification();
		assertEquals("暂无闹钟任务", notificationText());

		((android.app.NotificationManager) app.getSystemService(android.content.Context.NOTIFICATION_SERVICE)).cancelAll();
		// With the flag false, the receiver posts nothing. Cancelling all notifications first lets
		// the test check that the count stays at zero.
		ReflectionHelpers.setStaticField(MainActivity.class, "isOpenNotification", false);
		updateNotification();
		assertEquals(0, notificationManager().getAllNotifications().size());
	}

	@Test
	public void bootStartsTheServiceThatRegistersEveryOpenAlarm() throws Exception {
		store(ONCE_OPEN, WEEKLY_CLOSED);
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		idle();
		Intent service = shadowOf(app).getNextStartedService();
		ResolveInfo target = app.getPackageManager().resolveService(service, 0);
		assertEquals(InitClockService.class.getName(), target.serviceInfo.name);

		// The test creates the service from the exact intent the receiver sent and starts it with
		// flags 0 and start id 1. awaitInit then waits for its background registration.
		Robolectric.buildService(InitClockService.class, service).create().startCommand(0, 1);
		awaitInit();
		assertEquals(1, alarms().getScheduledAlarms().size());
		assertEquals("1001", ((java.util.HashMap<?, ?>) shadowOf(alarms().getScheduledAlarms().get(0).operation)
				.getSavedIntent().getSerializableExtra("ClockInfo")).get("requestCode"));
	}
}
