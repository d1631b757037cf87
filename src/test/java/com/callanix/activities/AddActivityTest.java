/*
 * Drives the add-alarm screen end to end. Each test opens MainActivity, waits for its
 * initialisation, and clicks the add button. It then follows the started intent to AddActivity.
 * Fields are changed through the real widgets and dialogs, and the test checks what OK or cancel
 * leaves in the stored rows, in the AlarmManager, in toasts and in the notification. Results are
 * read back through the stored preference string, not through the activity's fields.
 */
package com.callanix.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;
import android.widget.TimePicker;

import com.callanix.ClockTestSupport;
import com.callanix.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AddActivityTest extends ClockTestSupport {

	/**
	 * awaitInit must come before the click so that the background load has finished and the list
	 * and ringtone data exist when AddActivity starts.
	 */
	private AddActivity openAddScreen() throws InterruptedException {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		awaitInit();
		main.findViewById(R.id.main_add).performClick();
		return follow(shadowOf(main).getNextStartedActivity(), AddActivity.class);
	}

	@Test
	public void okStoresAndRegistersTheNewAlarm() throws Exception {
		AddActivity add = openAddScreen();
		TimePicker time = add.findViewById(R.id.add_time);
		time.setCurrentHour(6);
		time.setCurrentMinute(45);
		((TextView) add.findViewById(R.id.add_tishi)).setText("跑步");
		add.findViewById(R.id.add_ok).performClick();

		Map<String, String> row = stored().get(0);
		// The date part depends on today, so only the time suffix is compared.
		assertTrue(row.get("time").endsWith(" 06:45"));
		assertEquals("跑步", row.get("tagMessage"));
		assertEquals("1", row.get("isOpen"));
		assertEquals("0", row.get("ZhouQi"));
		assertEquals(1, alarms().getScheduledAlarms().size());
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("距离该闹钟提醒"));
		assertTrue(add.isFinishing());
		// The notification update is posted rather than done at once, so it is visible only after
		// the main looper has run.
		idle();
		assertTrue(notificationText().endsWith(" 06:45"));
	}

	@Test
	public void cancelStoresNothing() throws Exception {
		AddActivity add = openAddScreen();
		add.findViewById(R.id.add_no).performClick();
		assertTrue(add.isFinishing());
		assertEquals(0, stored().size());
		assertEquals(0, alarms().getScheduledAlarms().size());
	}

	/** Opens the field's dialog, clicks the items and presses OK. */
	private void choose(View field, int... items) {
		field.performClick();
		idle();
		for (int item : items)
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
	}

	@Test
	public void cycleDialogStoresWeekdayDigitsAndAllSevenAsEveryDay() throws Exception {
		AddActivity add = openAddScreen();
		TextView zq = add.findViewById(R.id.add_zq);
		// Clicking items 0, 2, 4 and 6 is expected to produce the Monday, Wednesday and Friday
		// label and the digits "135" in the current info, before anything is stored.
		choose(zq, 0, 2, 4, 6);
		assertEquals("周一,三,五", zq.getText().toString());
		assertEquals("135", add.getCurrentInfo().get("ZhouQi"));

		// The second pass adds to the checks the dialog still holds from the first pass. The
		// expected result is the every-day label, and a stored cycle of "-1" instead of seven
		// digits.
		choose(zq, 3, 5, 7, 8);
		assertEquals("每天", zq.getText().toString());
		add.findViewById(R.id.add_ok).performClick();
		assertEquals("-1", stored().get(0).get("ZhouQi"));
	}

	@Test
	public void ringtoneDialogListsMp3FilesThenSilentThenDefault() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File music = new File(Environment.getExternalStorageDirectory(), "Music");
		music.mkdirs();
		File morning = new File(music, "morning_song.mp3");
		morning.createNewFile();
		new File(music, "evening.mp3").createNewFile();
		new File(music, "notes.txt").createNewFile();
		AddActivity add = openAddScreen();
		TextView ls = add.findViewById(R.id.add_ls);

		ls.performClick();
		idle();
		List<String> names = new ArrayList<String>();
		ListAdapter items = ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter();
		for (int i = 0; i < items.getCount(); i++)
			names.add(items.getItem(i).toString());
		// The two mp3 files fill the first two places, in an order not fixed here, so only the two
		// fixed entries after them are compared. notes.txt is expected to be left out, which keeps
		// the list at these four entries.
		assertEquals(Arrays.asList("无声", "默认铃声"), names.subList(2, 4));
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(names.indexOf("morning_song.mp3"));
		assertTrue(add.mPlayer.isPlaying());
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		// The label is expected to show only the last 12 characters of "morning_song.mp3", while
		// the full absolute path goes into musicFilePath.
		assertEquals("ing_song.mp3", ls.getText().toString());
		assertEquals(morning.getAbsolutePath(), add.getCurrentInfo().get("musicFilePath"));
		assertEquals("1", add.getCurrentInfo().get("LingSheng"));

		ls.performClick();
		idle();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
		assertTrue(add.mPlayer.isPlaying());
		// Cancelling the dialog instead of pressing OK is expected to stop the preview and drop
		// the player, which leaves mPlayer null.
		ShadowAlertDialog.getLatestAlertDialog().cancel();
		idle();
		assertEquals(null, add.mPlayer);

		// Item 2 is the silent entry. Once saved, it stores LingSheng "0", where the mp3 choice
		// above gave "1".
		choose(ls, 2);
		add.findViewById(R.id.add_ok).performClick();
		assertEquals("0", stored().get(0).get("LingSheng"));
	}

	@Test
	public void pictureIsAskedForAndItsUriStored() throws Exception {
		AddActivity add = openAddScreen();
		TextView pic = add.findViewById(R.id.add_picPath);
		pic.performClick();
		ShadowActivity.IntentForResult request = shadowOf(add).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_GET_CONTENT, request.intent.getAction());
		assertEquals("image/*", request.intent.getType());

		Uri chosen = Uri.parse("content://media/external/images/media/42");
		// The result is fed back as if the picker returned this Uri. The label shows its last path
		// segment "42", and the full Uri string is stored in picPath.
		shadowOf(add).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(chosen));
		assertEquals("42", pic.getText().toString());
		add.findViewById(R.id.add_ok).performClick();
		assertEquals(chosen.toString(), stored().get(0).get("picPath"));
	}
}
