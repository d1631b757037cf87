/*
 * Checks the parsing and formatting helpers in MethodUtil. This covers reading the "##" and "&"
 * separated string into row maps and writing it back, computing the next ring time for each kind
 * of cycle, and the time-left toast text. The expected next ring time is computed independently by
 * walking forward a day at a time.
 */
package com.callanix.util;

import static org.junit.Assert.assertEquals;

import com.callanix.ClockTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MethodUtilTest extends ClockTestSupport {

	@Test
	public void storedStringRoundTripsAndListsByRequestCode() {
		List<Map<String, String>> rows = MethodUtil.getClockList("2026-12-16 22:15&0&1&135&0&30&&无声&null&0##"
				+ "2026-12-16 07:30&1&1&0&1&1001&起床&/sdcard/a.mp3&content://media/7&1##"
				+ "2026-12-16 09:00&1&0&-1&1&205&&默认铃声&null&0");
		// The rows come back sorted by request code as numbers, giving 30, 205, 1001. Sorted as
		// strings they would start with "1001".
		assertEquals(Arrays.asList("30", "205", "1001"),
				Arrays.asList(rows.get(0).get("requestCode"), rows.get(1).get("requestCode"), rows.get(2).get("requestCode")));
		assertEquals("", rows.get(0).get("tagMessage"));
		assertEquals("content://media/7", rows.get(2).get("picPath"));
		// Formatting the rows back into a string and parsing it again must give equal maps, and an
		// empty string gives no rows.
		assertEquals(rows, MethodUtil.getClockList(MethodUtil.getFormatValue(rows)));
		assertEquals(0, MethodUtil.getClockList("").size());
	}

	/** The first time at hh:mm after now on one of the cycle's days (Monday 1 to Sunday 7). */
	private static String expectedNextRing(String cycle, int h, int m) {
		Calendar c = Calendar.getInstance();
		c.set(Calendar.HOUR_OF_DAY, h);
		c.set(Calendar.MINUTE, m);
		c.set(Calendar.SECOND, 0);
		boolean anyDay = cycle.contains("0") || cycle.contains("-1");
		// The loop moves forward a day at a time. It stops at the first moment that is after now
		// and falls on a cycle day; cycles "0" and "-1" accept any day.
		while (c.getTimeInMillis() <= System.currentTimeMillis()
				|| !(anyDay || cycle.contains("" + ((c.get(Calendar.DAY_OF_WEEK) + 5) % 7 + 1))))
			c.add(Calendar.DAY_OF_MONTH, 1);
		return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(c.getTime());
	}

	@Test
	public void nextRingTimeForOnceEveryDayAndWeekdays() {
		int today = (Calendar.getInstance().get(Calendar.DAY_OF_WEEK) + 5) % 7 + 1;
		// Every weekday except today, so the first match is never today. For example, today 3
		// gives "124567".
		String others = "1234567".replace("" + today, "");
		for (String cycle : new String[] { "0", "-1", "" + today, "7", "1", "135", "246", others }) {
			for (String time : new String[] { "00:00", "12:00", "23:59" }) {
				Map<String, String> row = MethodUtil.getOneClockInfo("2026-01-01 " + time + "&1&1&" + cycle + "&1&1&&x&null&0");
				assertEquals(cycle + " at " + time, expectedNextRing(cycle, Integer.parseInt(time.substring(0, 2)),
						Integer.parseInt(time.substring(3))), MethodUtil.formatDate(MethodUtil.getNextRingTime(row)));
			}
		}
		// A closed alarm has no next ring time and yields -1.
		assertEquals(-1, MethodUtil.getNextRingTime(MethodUtil.getOneClockInfo(WEEKLY_CLOSED)));
	}

	@Test
	public void timeLeftText() {
		long now = System.currentTimeMillis();
		String[] expected = { "距离该闹钟提醒要有1天1时1分", "距离该闹钟提醒要有2时5分", "距离该闹钟提醒要有30分", "距离该闹钟提醒不到1分钟" };
		// 90061 s is 86400 + 3600 + 60 + 1, giving 1 day 1 hour 1 minute, and 7500 s gives 2 hours
		// 5 minutes. 30 s falls under one minute. The extra 500 ms covers the time that passes
		// before nextShowTime reads the clock.
		long[] ahead = { 90061, 2 * 3600 + 5 * 60, 30 * 60, 30 };
		for (int i = 0; i < ahead.length; i++) {
			MethodUtil.nextShowTime(app, now + ahead[i] * 1000 + 500);
			assertEquals(expected[i], ShadowToast.getTextOfLatestToast());
		}
	}
}
