package com.callanix.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.callanix.ClockTestSupport;
import com.callanix.R;
import com.callanix.util.FinalParasUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends ClockTestSupport {

	@Test
	public void startListsStoredAlarmsAndRegistersTheOpenOne() throws Exception {
		store(ONCE_OPEN, WEEKLY_CLOSED);
		Intent launch = app.getPackageManager().getLaunchIntentForPackage("com.callanix");
		MainActivity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
		awaitInit();

		ListView list = main.findViewById(R.id.main_list);
		assertEquals(2, list.getAdapter().getCount());
		android.view.View first = list.getAdapter().getView(0, null, list);
		android.view.View second = list.getAdapter().getView(1, null, list);
		assertEquals("07:30", ((TextView) first.findViewById(R.id.show_time)).getText().toString());
		assertEquals("仅一次\n铃声  震动", ((TextView) first.findViewById(R.id.show_zq)).getText().toString());
		assertEquals("22:15", ((TextView) second.findViewById(R.id.show_time)).getText().toString());
		assertEquals("周一周三周五\n震动", ((TextView) second.findViewById(R.id.show_zq)).getText().toString());

		assertEquals(1, alarms().getScheduledAlarms().size());
		ShadowAlarmManager.ScheduledAlarm alarm = alarms().getScheduledAlarms().get(0);
		Intent ring = shadowOf(alarm.operation).getSavedIntent();
		assertEquals(FinalParasUtil.SHOW_CLOCK_ACTIVITY, ring.getAction());
		assertEquals("1001", ((HashMap<?, ?>) ring.getSerializableExtra("ClockInfo")).get("requestCode"));

		Notification n = shadowOf((NotificationManager) app.getSystemService(android.content.Context.NOTIFICATION_SERVICE)).getNotification(FinalParasUtil.NOTIFICATIONID);
		assertTrue(n.extras.getCharSequence(Notification.EXTRA_TEXT).toString().startsWith("下次闹钟时间："));
		assertEquals(1, shadowOf(app).getBroadcastIntents().stream()
				.filter(b -> "com.android.launcher.action.INSTALL_SHORTCUT".equals(b.getAction())).count());
	}
}
