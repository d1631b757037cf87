/*
 * Ringing screen opened with a "ClockInfo" alarm map: it unlocks and wakes the screen, shows the
 * time, message and optional picture, and in onResume rings and vibrates according to the map's
 * flags. Alarms whose repeat days exclude today close at once, and once-only alarms are switched
 * off in storage. The stop button ends the alarm; the next button, a shake, the StopThread timeout
 * or onStop all snooze it through delay. delay is synchronized and checks the volatile isClose
 * flag shared by these paths, so only the first schedules a new alarm, which reopens this
 * activity.
 */
package com.callanix.activities;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.PowerManager;
import android.os.Vibrator;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.callanix.R;
import com.callanix.receivers.NotificationReceiver;
import com.callanix.util.ClockServiceUtil;
import com.callanix.util.FinalParasUtil;
import com.callanix.util.MethodUtil;
import com.callanix.util.ShakeDetector;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 闹钟响铃界面，主要用于展示、响铃和关闭，以及延迟闹钟
 */
public class ShowActivity extends Activity {
	// 铃声服务
	MediaPlayer mPlayer = null;
	// 震动服务
	Vibrator zdPlayer = null;
	// 闹钟服务
	AlarmManager aManager = null;
	// 电源服务
	PowerManager pManager = null;
	// 创建 一个原语锁，可以使屏幕点亮
	PowerManager.WakeLock wakelock = null;
	// 键盘管理员
	KeyguardManager kManager = null;
	// 键盘锁
	KeyguardManager.KeyguardLock lock = null;
	// 存储闹钟参数
	HashMap<String, String> clockInfo = null;
	// 自动停止线程
	StopThread stopThread = null;

	// 铃声
	String ls = null;
	// 震动
	String zd = null;
	// 摇晃
	String yh = null;
	// 歌曲地址
	String musicPath = null;
	// 本次延迟的起始时间
	long startTime = 0;
	// 闹铃是否已经关闭
	volatile boolean isClose = false;

	/**
	 * Created in onCreate only after the day check passes; onPause checks it for null before
	 * stopping it.
	 */
	ShakeDetector shake;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		MethodUtil.printLog("method", "onCreate");
		// 打印内存地址
		MethodUtil.printLog("memory", "ShowActivity:" + this);
		super.onCreate(savedInstanceState);
		// 实例化AlarmManager
		aManager = (AlarmManager) getSystemService(ALARM_SERVICE);
		// 记录开始时间
		startTime = System.currentTimeMillis();
		// 实例化音乐播放服务
		mPlayer = new MediaPlayer();
		// 实例化震动
		zdPlayer = (Vibrator) getSystemService(VIBRATOR_SERVICE);
		// 获取键盘服务
		kManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
		// 参数是LogCat里用的Tag
		lock = kManager.newKeyguardLock("解锁");
		// 解锁
		lock.disableKeyguard();
		// 获取电源服务
		pManager = (PowerManager) getSystemService(POWER_SERVICE);
		// 防止手机屏幕变黑
		wakelock = pManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "屏幕点亮");
		// 从启动的Intent中，得到参数
		Intent getIn = getIntent();
		// ls, zd and yh are flags that onResume compares with "1" to decide on ringing, vibration
		// and shake detection.
		clockInfo = (HashMap<String, String>) getIn.getSerializableExtra("ClockInfo");
		String zq_data = clockInfo.get(FinalParasUtil.zq);
		ls = clockInfo.get(FinalParasUtil.ls);
		zd = clockInfo.get(FinalParasUtil.zd);
		yh = clockInfo.get(FinalParasUtil.yh);
		String message = clockInfo.get(FinalParasUtil.tagMessage);
		String picPath = clockInfo.get(FinalParasUtil.picFilePath);
		// 获得音乐文件的地址
		musicPath = clockInfo.get(FinalParasUtil.musicPath);

		MethodUtil.printLog("进入ShowActivity,clockInfo:" + clockInfo);
		// 设置装载的布局文件
		this.setContentView(R.layout.clock_tishi_layout);
		TextView text = (TextView) findViewById(R.id.tishi_value);
		// 显示时保持屏幕常亮
		text.setKeepScreenOn(true);
		// 绑定事件
		final Button next = (Button) findViewById(R.id.tishi_next);
		final Button stop = (Button) findViewById(R.id.tishi_no);
		// 获取当前时间
		String nowTime = MethodUtil.sdf2.format(new Date());

		String value = "当前时间：" + nowTime + "\n" + message;
		text.setText(value);

		setBackgroundImage(text, picPath);

		View.OnClickListener listen = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The next button snoozes right away; the snooze time comes from
				// delayClock(startTime), where startTime was taken when the screen opened.
				if (next == v) {
					delay(clockInfo, MethodUtil.delayClock(startTime));
					finish();
				} else if (stop == v) {
					// 关闭闹铃
					isClose = true;
					// 以短暂震动替换持续震动
					zdPlayer.vibrate(new long[] { 10, 100, 20, 200 }, -1);
					// isClose is already set, so the delay call in onStop schedules nothing; the
					// pattern {10,100,20,200} with repeat -1 plays once and replaces the looping
					// vibration.
					finish();
				}
			}
		};

		// 绑定监听事件
		next.setOnClickListener(listen);
		stop.setOnClickListener(listen);

		// 判断重复周期
		// 如果zq_data决定今天不需要响铃，则要进行相应处理
		if (zq_data != null) {
			// 获得当前星期几
			int day = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
			// 判断当前星期对应的值
			if (day == Calendar.SUNDAY) {
				// Calendar counts Sunday as 1 and Saturday as 7; this maps it to the zq digits
				// where 1 is Monday and 7 is Sunday, so Wednesday (4) becomes 3 and zq "135"
				// rings.
				day = 7;
			} else {
				day = day - 1;
			}

			// Once-only, every-day and today's-digit alarms continue; any other closes the screen
			// before the timeout thread and shake detector are created.
			if (zq_data.indexOf("-1") != -1 || zq_data.indexOf("0") != -1 || zq_data.indexOf(day + "") != -1) {
				// 表示仅一次和每天，以及今天必须要铃响的情况，不进行额外的处理
			} else {
				// 关闭当前Activity
				finish();
				return;
			}

			// 如果周期包含0，则表示仅铃响一次(不考虑和其他数据共存)
			if (zq_data.indexOf("0") != -1) {
				List<Map<String, String>> allClock = MethodUtil.getClockList(getApplicationContext());
				// 关闭Alarm中的，相应的Map数据表示的闹钟
				ClockServiceUtil.closeClock(getApplicationContext(), aManager, clockInfo);
				clockInfo.put(FinalParasUtil.isOpen, "0");
				ClockServiceUtil.updateClockInfo(getApplicationContext(), clockInfo, allClock);
			}
		}

		// 启动自动关闭闹钟的线程
		stopThread = new StopThread();
		// The thread reads isClose from this activity and stops looping once any path sets it.
		stopThread.start();

		// 实例化搖晃检測
		shake = new ShakeDetector(this);
		// 实例化擺動響應對象
		shake.registerOnShakeListener(new ShakeDetector.OnShakeListener() {
			@Override
			public void onShake() {
				MethodUtil.printLog("进入onShake方法");
				delay(clockInfo, MethodUtil.delayClock(startTime));
				// The listener removes itself and stops the detector, so one shake triggers a
				// single snooze.
				shake.unregisterOnShakeListener(this);
				shake.stop();
				finish();
			}
		});

		// 发送通知
		ClockServiceUtil.sendNotificationBroadcast(getApplicationContext());
	}

	/**
	 * 用于延迟闹钟响铃的方法
	 * 
	 * @param clockInfo
	 *            闹钟的参数
	 * @param nextTime
	 *            下次闹铃的时间
	 */
	public synchronized void delay(HashMap<String, String> clockInfo, long nextTime) {
		// 必须保证此方法只调用一次
		if (!isClose) {
			// 重新展示本次闹铃的意图
			Intent in = new Intent();
			// 设置能够触发的意图的action
			in.setAction(FinalParasUtil.SHOW_CLOCK_ACTIVITY);
			// 设置数据的键值对
			in.putExtra("ClockInfo", clockInfo);
			// 获取唯一值，用于生成不同的Intent
			int code = MethodUtil.getNewRequestCode();
			// A fresh request code with FLAG_CANCEL_CURRENT keeps each snooze a separate
			// PendingIntent; RTC_WAKEUP fires at wall-clock time nextTime even while the device
			// sleeps, and the code is recorded in the delay set so the settings switch can cancel
			// it.
			PendingIntent pi = PendingIntent.getActivity(getApplicationContext(), code, in, PendingIntent.FLAG_CANCEL_CURRENT);
			MethodUtil.printLog("pi", "delay:" + pi);
			// 注册闹钟(参数：1、闹钟类型；2、触发时间；3、pendingIntent对象)
			aManager.set(AlarmManager.RTC_WAKEUP, nextTime, pi);
			// 发送延迟闹钟的通知
			sendDelayNotification(code);
			//标志停止线程停止
			isClose = true;
		}

	}

	/**
	 * 发送延迟闹钟广播的通知
	 * 
	 * @param requestCode
	 *            请求码
	 */
	@SuppressWarnings("deprecation")
	private void sendDelayNotification(int requestCode) {
		NotificationManager manage = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		Intent in = new Intent(this, NotificationReceiver.class);
		in.putExtra("action", FinalParasUtil.DELAY_ACTION);
		// 设置发送通知的信息
		String nr = "以延迟,点击关闭延迟!下次闹钟时间：" + MethodUtil.formatDate2(MethodUtil.delayClock(startTime));
		// The notification's broadcast always uses request code 0 with FLAG_CANCEL_CURRENT, so
		// each new snooze replaces the previous notification intent.
		PendingIntent pi = PendingIntent.getBroadcast(getApplicationContext(), 0, in, PendingIntent.FLAG_CANCEL_CURRENT);
		ClockServiceUtil.sendNotification(manage, this, R.drawable.clock_logo_stop, nr, getResources().getString(R.string.app_name_stop),
				pi, true);
		// 设置延迟闹钟对应的请求码
		ClockServiceUtil.getDelaySet().add(requestCode);
	}

	@Override
	protected void onResume() {
		MethodUtil.printLog("method", "onResume");
		MethodUtil.printLog("showTime", "闹钟显示的时间：" + (new Date(System.currentTimeMillis())).toLocaleString());
		// The keyguard is disabled and the wake lock acquired on each resume, and both are given
		// back in onPause, keeping them paired.
		super.onResume();
		// 解锁
		lock.disableKeyguard();
		// 点亮屏幕
		wakelock.acquire();

		// 如果需要开启摇晃，则启动摇晃检测
		if (yh.equals("1")) {
			// Started on each resume and stopped in onPause, so detection only runs while this
			// screen is in front.
			shake.start();
		}

		// 如果开启铃声
		if (ls.equals("1")) {
			try {
				// 如果存在SD卡，并且音乐文件存在，则播放该文件
				if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) && (new File(musicPath)).exists()) {
					mPlayer.setDataSource(musicPath);
				}
				// 以默认闹钟铃声播放
				else {
					mPlayer.setDataSource(this, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM));
				}
				mPlayer.setLooping(true);
				mPlayer.prepare();
				mPlayer.start();
			} catch (Exception e) {
				e.printStackTrace();
				// 音乐文件无法播放时，改用默认闹钟铃声
				try {
					// reset returns the player to idle so a new data source can be set after the
					// failed attempt; if this also fails, no sound plays.
					mPlayer.reset();
					mPlayer.setDataSource(this, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM));
					mPlayer.setLooping(true);
					mPlayer.prepare();
					mPlayer.start();
				} catch (Exception e1) {
					e1.printStackTrace();
				}
			}
		}

		// 如果需要震动，则发震动
		if (zd.equals("1")) {
			// Values alternate off and on times in milliseconds: wait 1000, vibrate 2000, pause
			// 3000, vibrate 4000; repeat index 1 loops from the 2000 ms vibration until cancel.
			zdPlayer.vibrate(new long[] { 1000, 2000, 3000, 4000 }, 1);
		}
	}

	@Override
	protected void onPause() {
		MethodUtil.printLog("method", "onPause");
		super.onPause();
		// Balances the acquire in onResume; leaving the screen also lets the keyguard return.
		wakelock.release();
		lock.reenableKeyguard();
		// 取消摇晃检测
		if (shake != null) {
			shake.stop();
		}

	}

	@Override
	protected void onStop() {
		MethodUtil.printLog("method", "onStop");
		super.onStop();
		// 铃声和震动停止，延后闹钟
		close();
		// Leaving the screen by any route stops sound and vibration and snoozes, unless the stop
		// button, an earlier snooze or the timeout already set isClose.
		delay(clockInfo, MethodUtil.delayClock(startTime));
		finish();
	}

	/**
	 * 关闭音乐和震动服务
	 */
	public void close() {
		// A released player cannot be used again, which is why close runs only on the way out.
		if (mPlayer != null) {
			if (mPlayer.isPlaying())
				mPlayer.stop();
			// 如果不release()，音乐资源就一直锁定， 其它程序/其他Activity无法播放音乐。
			mPlayer.release();
		}
		if (zdPlayer != null) {
			zdPlayer.cancel();
		}
	}

	/**
	 * 设置图片为背景图片
	 * 
	 * @param textView
	 *            TextView对象
	 * @param imgPath
	 *            图片路径
	 */
	public void setBackgroundImage(TextView textView, String imgPath) {
		MethodUtil.printLog("文件路径为：" + imgPath);
		// No background is set for a null, empty or "null" path, or for the default picPath string
		// resource.
		if (imgPath == null || imgPath.equals("") || imgPath.equals("null") || imgPath.equals(this.getString(R.string.picPath))) {

		} else {
			Uri uri = Uri.parse(imgPath);
			try {
				// The path is parsed as a URI and opened through the content resolver, not as a
				// plain file path. The stream is closed once the picture is decoded.
				InputStream in = getContentResolver().openInputStream(uri);
				textView.setBackgroundDrawable(new BitmapDrawable(BitmapFactory.decodeStream(in)));
				textView.setPadding(0, 0, 0, 0);
				in.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

	}

	@Override
	protected void onDestroy() {
		MethodUtil.printLog("method", "onDestroy");
		super.onDestroy();
		// 释放内存
		mPlayer = null;
		// References are dropped so the finished activity no longer holds the system services.
		zdPlayer = null;
		aManager = null;
		pManager = null;
		wakelock = null;
		kManager = null;
		shake = null;
	}

	/**
	 * 用于控制当闹铃到指定时间后，自动关闭闹钟，并且延迟闹钟的线程
	 */
	class StopThread extends Thread {
		@Override
		public void run() {
			// 得到提醒时间
			long i = MethodUtil.getTiXingTime();
			// The loop checks every 5 s, so the timeout is noticed up to about 5 s late; with a
			// reminder time of 60000 ms the snooze happens between 60 and 65 s after the thread
			// starts, unless another path set isClose first.
			long start = System.currentTimeMillis();

			while (!isClose) {
				// 超过提醒时间，则延迟闹钟并关闭界面
				if ((System.currentTimeMillis() - start) > i) {
					delay(clockInfo, MethodUtil.delayClock(startTime));
					finish();
					break;
				}
				try {
					// 如果没有超过提醒时间，就休眠5秒
					Thread.sleep(5000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
