/*
 * Constants shared across the app: SharedPreferences file and key names, the notification id,
 * intent action strings, and the map keys that name each field of a stored clock row.
 */
package com.callanix.util;

public class FinalParasUtil {
	public static final String TAG="MYCLOCK";
	
	public static final int NOTIFICATIONID=10010;
	
	
	public static final boolean IsDebug=false;
	
	public static final String CLOCK_INFO="ClockInfo";//传递数组信息用的

	public static final String CLOCK_PARA_FILENAME = "clockpara";//设置项文件的名称
	
	public static final String CLOCK_DATA_FILENAME = "clockdata";//数据信息存储的文件名称
	
	public static final String CLOCK_DATA_KEY = "keydata";//闹钟数据在数据项文件中存储的键值
	
	public static final String ACTION = "action";//当前推送消息是否为action消息包
	
	public static final String UPDATE = "update";//更新UI
	
	public static final String musicFilePath = "clockMusic";//闹钟中的临时音乐的存储的文件名
	
	public static final String NO = "0";
	
	/**
	 * Value of isOpen that marks an enabled clock; addClock and initAllClock register alarms only
	 * for this value.
	 */
	public static final String OPEN = "1";
	
	/**
	 * Once and EveryDay are matched as substrings of the ZhouQi value in setClockAlarm.
	 */
	public static final String Once = "0";
	
	/**
	 * Contains no "0", so it never matches Once in setClockAlarm's substring test.
	 */
	public static final String EveryDay = "-1";
	
	/**
	 * setClockAlarm has no separate branch for weekday values, so they take the daily repeat.
	 */
	public static final String Zhou1 = "1";
	
	public static final String Zhou2 = "2";
	
	public static final String Zhou3 = "3";
	
	public static final String Zhou4 = "4";
	
	public static final String Zhou5 = "5";
	
	public static final String Zhou6 = "6";
	
	public static final String Zhou7 = "7";
	
	//以下是打包好之后给其他的推送服务用的key值
	public static int flag=0;
	
	/**
	 * From here on, each key names a field of a clock row map, the same map setClockAlarm puts
	 * into the CLOCK_INFO extra.
	 */
	public static String time="time";
	
	public static String ls="LingSheng";
	
	public static String zd="ZhenDong";
	
	public static String zq="ZhouQi";
	
	public static String isOpen="isOpen";
	
	public static String requestCode="requestCode";
	
	public static String tagMessage="tagMessage";
	
	public static String musicPath="musicFilePath";
	
	public static String picFilePath="picPath";
	
	public static String yh="YaoHuangYanChi";
	
	/**
	 * NotificationReceiver compares this with the ACTION extra to decide whether to open
	 * MainActivity.
	 */
	public static String DELAY_ACTION="delayClock";
	
	//以下是AndroidMainfest.xml文件中跳转需要的一些参数
	public static String SHOW_CLOCK_ACTIVITY="com.callanix.tishi";//显示闹钟的activity
	
	/**
	 * Action that OpenPhoneReceiver uses, limited to this package, to start the init service.
	 */
	public static String INIT_CLOCK_SERVICE="com.callanix.services.InitClockService";//初始化闹钟的服务
	
	/**
	 * Action sent by sendNotificationBroadcast.
	 */
	public static String UPDATE_NOTIFICATION_RECEIVER="com.callanix.receivers.NotificationReceiver";
}
