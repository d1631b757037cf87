/*
 * Static helpers for an alarm-clock feature: they compute the next ring time of an alarm, format
 * and parse times, and turn alarm records to and from one delimited string kept in
 * SharedPreferences. Each alarm is a map whose ten fields are joined with "&", and alarms are
 * joined with "##"; getClockList reads that string back and sorts it by requestCode.
 * getNextRingTime uses the stored "yyyy-MM-dd HH:mm" time and the zq digit string to pick the next
 * weekday, and getLatelyRingTime takes the earliest result over all stored alarms.
 */
package com.callanix.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.widget.Toast;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 常用数据需要调用的工具
 * 
 */
@SuppressLint({ "SimpleDateFormat", "ShowToast" })
public class MethodUtil {

	// Shared formatters: every stored time string is parsed with sdf1, so it must follow
	// "yyyy-MM-dd HH:mm"; sdf2 gives only the hour and minute.
	public static final SimpleDateFormat sdf2 = new SimpleDateFormat("HH:mm");
	public static final SimpleDateFormat sdf1 = new SimpleDateFormat(
			"yyyy-MM-dd HH:mm");

	/**
	 * 当前时间凌晨的下一个时间点（可以是明天的该时间，也可以是当天的）
	 * 
	 * @param h
	 *            小时 24小时制
	 * @param m
	 * @return
	 */
	public static long getNextTime(int h, int m) {
		Calendar goalNow = Calendar.getInstance();
		goalNow.set(Calendar.HOUR_OF_DAY, h);
		goalNow.set(Calendar.MINUTE, m);
		goalNow.set(Calendar.SECOND, 0);

		long goalTime = goalNow.getTimeInMillis();
		long nowTime = System.currentTimeMillis();
		// If today's h:m has already passed (or is exactly now), the same time tomorrow is used
		// instead, so the result is always in the future.
		if (goalTime <= nowTime)
			goalTime = goalTime + MethodUtil.getOneDayTime();
		return goalTime;
	}

	/**
	 * 提示距离闹钟下次提醒还有多久
	 * 
	 * @param context
	 * @param nextTime
	 */
	public static void nextShowTime(Context context, long nextTime) {
		// Whole seconds left, split into days, hours and minutes; e.g. 90061 s gives d=1, h=1,
		// m=1. Leftover seconds are dropped, so anything under 60 s takes the last branch.
		long jiange = (nextTime - System.currentTimeMillis()) / 1000;
		long d = jiange / (24 * 3600);
		long h = jiange % (24 * 3600) / 3600;
		long m = jiange % 3600 / 60;
		String result;
		if (d > 0) {
			result = "距离该闹钟提醒要有" + d + "天" + h + "时" + m + "分";
		} else if (h > 0) {
			result = "距离该闹钟提醒要有" + h + "时" + m + "分";
		} else if (m >= 1) {
			result = "距离该闹钟提醒要有" + m + "分";
		} else {
			result = "距离该闹钟提醒不到1分钟";
		}
		Toast.makeText(context, result, Toast.LENGTH_SHORT).show();
	}

	/**
	 * 延迟5分钟
	 * 
	 * @param startTime
	 * @return
	 */
	public static long delayClock(long startTime) {
		// Five minutes is 300000 ms.
		long delayTime = 5 * 60 * 1000L;
		return delayTime + startTime;
	}

	/**
	 * 获取某个时间的某个类型的值
	 * 
	 * @param type
	 * @param time
	 * @return
	 */
	public static int getValueType(int type, String time) {
		int result;
		Calendar c = Calendar.getInstance();
		try {
			c.setTime(sdf1.parse(time));
			result = c.get(type);
		} catch (ParseException e) {
			e.printStackTrace();
			// -1 tells the caller that the string did not match sdf1.
			result = -1;
		}
		return result;
	}

	public static String formatDate(long time) {
		return sdf1.format(new Date(time));
	}

	public static String formatDate2(long time) {
		return sdf2.format(new Date(time));
	}

	public static String formatStringDate(String time) {
		String result = null;
		try {
			// Converts a full sdf1 string to its "HH:mm" part; returns null if parsing fails.
			result = sdf2.format(sdf1.parse(time));
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return result;
	}

	public static long formatDate(String time) {
		long time1;
		try {
			time1 = sdf1.parse(time).getTime();
		} catch (ParseException e) {
			e.printStackTrace();
			// As in getValueType, -1 means the string could not be parsed.
			time1 = -1;
		}
		return time1;
	}

	/**
	 * 下面是格式化全部的存储信息
	 * 
	 * @param old
	 * @param newInfo
	 * @return
	 */
	private static final String ch2 = "##";

	public static String getFormatValue(String old, String newInfo) {
		// An empty or null accumulator means this is the first entry, so no leading "##" is added.
		if (old == null || old.equals(""))
			return newInfo;
		else
			return old + ch2 + newInfo;
	}

	public static String getFormatValue(List<Map<String, String>> allClock) {
		String result = "";
		for (Map<String, String> row : allClock) {
			String value = getFormatClockInfo(row);
			result = getFormatValue(result, value);
		}
		return result;
	}

	/**
	 * 设置用于各个信息的分隔符
	 */
	private static final String ch1 = "&";

	/**
	 * 格式化单条闹钟信息
	 * 
	 * @param info
	 * @return
	 */
	public static String getFormatClockInfo(Map<String, String> info) {
		// The field order here sets the positions that getOneClockInfo reads back, so the two
		// lists must change together. A missing key is written as the text "null".
		return info.get(FinalParasUtil.time) + ch1
				+ info.get(FinalParasUtil.ls) + ch1
				+ info.get(FinalParasUtil.zd) + ch1
				+ info.get(FinalParasUtil.zq) + ch1
				+ info.get(FinalParasUtil.isOpen) + ch1
				+ info.get(FinalParasUtil.requestCode) + ch1
				+ info.get(FinalParasUtil.tagMessage) + ch1
				+ info.get(FinalParasUtil.musicPath) + ch1
				+ info.get(FinalParasUtil.picFilePath) + ch1
				+ info.get(FinalParasUtil.yh);
	}

	/**
	 * 获取某条闹钟的信息
	 * 
	 * @param value
	 * @return
	 */
	public static Map<String, String> getOneClockInfo(String value) {
		Map<String, String> m = new HashMap<String, String>();
		// The ten fields are read by position from the "&"-split string, in the same order
		// getFormatClockInfo writes them.
		String[] info = value.split("\\" + ch1);
		m.put(FinalParasUtil.time, info[0]);
		m.put(FinalParasUtil.ls, info[1]);
		m.put(FinalParasUtil.zd, info[2]);
		m.put(FinalParasUtil.zq, info[3]);
		m.put(FinalParasUtil.isOpen, info[4]);
		m.put(FinalParasUtil.requestCode, info[5]);
		m.put(FinalParasUtil.tagMessage, info[6]);
		m.put(FinalParasUtil.musicPath, info[7]);
		m.put(FinalParasUtil.picFilePath, info[8]);
		m.put(FinalParasUtil.yh, info[9]);
		return m;
	}

	/**
	 * 获取闹钟列表
	 * 
	 * @param context
	 * @return
	 */
	public static List<Map<String, String>> getClockList(Context context) {
		String value = readSharedPreference(context, Context.MODE_PRIVATE,
				"clockdata", "keydata");
		return getClockList(value);
	}

	/**
	 * 下面是解析全部的存储信息
	 * 
	 * @param value
	 * @return
	 */
	public static List<Map<String, String>> getClockList(String value) {
		List<Map<String, String>> result = new ArrayList<Map<String, String>>();
		// A null value (no saved preference) or an empty one gives an empty list.
		if (value != null && !value.equals("")) {
			String[] cs = value.split("\\" + MethodUtil.ch2);
			for (String c : cs) {
				Map<String, String> m = getOneClockInfo(c);
				String newCode = m.get(FinalParasUtil.requestCode);
				int new_int = Integer.valueOf(newCode);
				int len = result.size();
				// Insertion sort by numeric requestCode, ascending. The new entry goes before the
				// first row with a larger code; e.g. codes 5, 9, 2 end as 2, 5, 9. Equal codes
				// keep their read order.
				for (int j = 0; j < len; j++) {
					Map<String, String> row = result.get(j);
					String code = row.get(FinalParasUtil.requestCode);
					int code_int = Integer.valueOf(code);
					if (new_int < code_int) {
						result.add(j, m);
						break;
					}
				}
				// The size did not change, so no larger code was found and the entry goes at the
				// end.
				if (len == result.size())
					result.add(m);// 最新
			}
		}
		return result;
	}

	public static void printLog(String value) {
	}

	public static void printLog(String tag, String value) {
	}

	// Only this overload writes to the log, and only when flag is true. The other two do nothing.
	public static void printLog(boolean flag, String tag, String value) {
		if (flag)
			Log.i(tag, value);
	}

	/**
	 * 返回该闹钟下次响铃的准确时间
	 * 
	 * @param info
	 * @return
	 */
	public static long getNextRingTime(Map<String, String> info) {
		long result;
		if (info.get(FinalParasUtil.isOpen).equals("1")) {// 等于1的时候才说明该闹钟打开了
			String zq = info.get(FinalParasUtil.zq);
			String tValue = info.get(FinalParasUtil.time);
			int h = MethodUtil.getValueType(Calendar.HOUR_OF_DAY, tValue);
			int m = MethodUtil.getValueType(Calendar.MINUTE, tValue);
			// A zq holding neither "-1" nor "0" is treated as a string of weekday digits.
			// Otherwise the alarm is handled as one-time.
			if (zq.indexOf("-1") == -1 && zq.indexOf("0") == -1) {// 执行周期
				// 前面标识星期天是1，所以要减1
				Calendar cal = Calendar.getInstance();
				// Weeks run Monday to Sunday here, whatever the locale, so that setting DAY_OF_WEEK
				// stays in this Monday-first week.
				cal.setFirstDayOfWeek(Calendar.MONDAY);
				// n maps DAY_OF_WEEK to a Monday=1 … Sunday=7 scale, the scale the zq digits are
				// compared on.
				int nowD = cal.get(Calendar.DAY_OF_WEEK);
				int n;
				if (nowD == Calendar.SUNDAY)
					n = 7;
				else
					n = nowD - 1;
				int zMin = Integer.MAX_VALUE;// 最小正数天数差
				int fMin = 0;// 最小负数天数差
				int v, cha;
				for (int i = 0; i < zq.length(); i++) {
					v = Integer.valueOf(zq.charAt(i) + "");
					cha = v - n;
					// A matching digit for today only returns if today's h:m is still ahead. If it
					// has passed, cha stays 0 and counts toward neither minimum.
					if (cha == 0) {
						// 该闹钟响铃时间是今天的一个时间点
						cal.set(Calendar.HOUR_OF_DAY, h);
						cal.set(Calendar.MINUTE, m);
						result = System.currentTimeMillis();
						if (result < cal.getTimeInMillis()) {
							result = cal.getTimeInMillis();
							return result;
						}

					}
					// zMin holds the nearest later weekday this week. fMin holds the most negative
					// difference, which is the earliest weekday, used for next week.
					if (cha > 0) {
						if (cha < zMin)
							zMin = cha;
					} else if (cha < 0) {
						if (cha < fMin)
							fMin = cha;
					}
				}

				// No later day this week. Example: n=5 (Friday), zq "13" gives fMin=-4, so xq=1,
				// which becomes 2 (Calendar.MONDAY) and then moves ahead one week. If only today's
				// digit matched and its time had passed, fMin=0 and the same weekday next week is
				// chosen.
				if (zMin == Integer.MAX_VALUE) {
					// 没有找到比n大的
					int xq = fMin + n;
					// The shift by one turns the Monday=1 scale back into Calendar constants,
					// where Sunday is 1 and Monday is 2.
					if (xq == 7)
						xq = Calendar.SUNDAY;
					else
						// 如1+1=2
						xq++;
					cal.set(Calendar.DAY_OF_WEEK, xq);
					// No later day is left this week, so the chosen weekday moves into the
					// following week, across the end of the year too.
					cal.add(Calendar.WEEK_OF_YEAR, 1);
				} else {
					// Example: n=3 (Wednesday), zq "15" gives zMin=2, so xq=5, which becomes 6
					// (Calendar.FRIDAY) in the current week.
					int xq = zMin + n;
					if (xq == 7)
						xq = Calendar.SUNDAY;
					else
						// 如1+1=2
						xq++;
					cal.set(Calendar.DAY_OF_WEEK, xq);
				}
				cal.set(Calendar.HOUR_OF_DAY, h);
				cal.set(Calendar.MINUTE, m);
				result = cal.getTimeInMillis();
			} else {
				// 只有一次
				result = MethodUtil.getNextTime(h, m);
			}
		} else {
			// -1 marks a closed alarm. getLatelyRingTime skips it.
			result = -1;
		}
		return result;
	}

	/**
	 * 获取最近一次闹钟响的时间
	 * 
	 * @param context
	 * @return
	 */
	public static String getLatelyRingTime(Context context) {
		List<Map<String, String>> list = getClockList(context);
		long min = Long.MAX_VALUE;
		for (Map<String, String> row : list) {
			long value = MethodUtil.getNextRingTime(row);
			// The smallest ring time over all open alarms wins. If it stays at Long.MAX_VALUE, no
			// alarm is open or none is stored.
			if (value != -1 && value < min)
				min = value;
		}
		String result;
		if (min == Long.MAX_VALUE)
			result = "暂无闹钟任务";
		else
			result = "下次闹钟时间：" + sdf1.format(new Date(min));
		return result;
	}

	/**
	 * 向指定文件写入key=value值
	 * 
	 * @param cont
	 * @param mode
	 *            一般为0
	 * @param fileName
	 * @param key
	 * @param value
	 */
	public static void writeSharedPreference(Context cont, int mode,
			String fileName, String key, String value) {
		SharedPreferences sp = cont.getSharedPreferences(fileName, mode);
		SharedPreferences.Editor ed = sp.edit();
		ed.putString(key, value);
		// commit writes synchronously, so a later read sees the value.
		ed.commit();// 完成存储
	}

	/**
	 * 读取指定文件
	 * 
	 * @param cont
	 * @param mode
	 * @param fileName
	 * @param key
	 */
	public static String readSharedPreference(Context cont, int mode,
			String fileName, String key) {
		SharedPreferences sp = cont.getSharedPreferences(fileName, mode);
		// Returns null when the key is absent.
		return sp.getString(key, null);
	}

	/**
	 * 向默认文件写入key=value值（默认模式）
	 * 
	 * @param cont
	 * @param fileName
	 * @param key
	 * @param value
	 */
	public static void writeSharedPreference(Context cont, String fileName,
			String key, String value) {
		SharedPreferences sp = cont.getSharedPreferences(fileName,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor ed = sp.edit();
		ed.putString(key, value);
		ed.commit();// 完成存储
	}

	/**
	 * 读取默认模式文件
	 * 
	 * @param cont
	 * @param fileName
	 * @param key
	 */
	public static String readSharedPreference(Context cont, String fileName,
			String key) {
		SharedPreferences sp = cont.getSharedPreferences(fileName,
				Context.MODE_PRIVATE);
		return sp.getString(key, null);
	}

	/**
	 * 获取1天的长时间
	 * 
	 * @return
	 */
	public static long getOneDayTime() {
		// 86,400,000 fits in an int, so the product does not overflow.
		return 24 * 60 * 60 * 1000;
	}

	/**
	 * 获取2分钟
	 * 
	 * @return
	 */
	public static long getTiXingTime() {
		// Two minutes is 120000 ms.
		return 2 * 60 * 1000;
	}

	/**
	 * 随机获取一个不重复的requestCode（一般不会重复）
	 */
	public static int getNewRequestCode() {
		int value2 = 0;
		SimpleDateFormat sdf = new SimpleDateFormat("ddHHmmss");
		// Day-of-month and time to the second ("ddHHmmss"), plus one random digit 0–9. Example:
		// day 05 at 14:30:15 with digit 7 gives "051430157", which parses to 51430157. Two codes
		// can match only within the same second with the same digit.
		String value = sdf.format(new Date());

		value2 = (int) (Math.random() * 10);
		value = value + value2;
		Log.i("MYCLOCK", "新requestCode=" + value);
		return Integer.valueOf(value);
	}
}
