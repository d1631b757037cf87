/*
 * Stores all clocks as one formatted string under a single SharedPreferences key, and registers
 * each open clock with AlarmManager as an activity PendingIntent whose request code is the clock's
 * requestCode. Adding, updating, deleting and initialising each read or rewrite that whole string
 * through MethodUtil, and cancelling looks the PendingIntent up again by the same code and action.
 * State shared across callers is static: delaySet holds the request codes of delayed clocks until
 * closeDelayClocks cancels and clears them, isInit guards initAllData, and allMusic caches the
 * first MP3 scan. sendNotification builds the ongoing notification from the nearest ring time.
 */
package com.callanix.util;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;

import com.callanix.R;
import com.callanix.activities.MainActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ClockServiceUtil {
	/**当前延迟的时钟服务的set集合 */
	private static Set<Integer> delaySet=new HashSet<Integer>();  
	
	/**当前是否已经初始化了所有的服务 */
	private static boolean isInit=false;
	
	/** 获取的所有的音乐 */
	private static List<HashMap<String,String>> allMusic=null; 
	
	/**
	 * Returns the shared set itself, so when closeDelayClocks clears it, every caller sees the
	 * change.
	 */
	public static Set<Integer> getDelaySet() {
		return delaySet;
	}
	
	/**
	 * 添加一个闹钟，并将此闹钟保存到sp中
	 */
	public static void addClock(Map<String,String> row, Context context,AlarmManager aManager) {
		String clockInfo=MethodUtil.getFormatClockInfo(row);//需要进行存储的字符串格式
		String oldValue=MethodUtil.readSharedPreference(context, Context.MODE_PRIVATE, FinalParasUtil.CLOCK_DATA_FILENAME, FinalParasUtil.CLOCK_DATA_KEY);
		// The new stored value is built from the old stored string plus this clock's text, and it
		// is written only after any alarm has been set.
		String newValue=MethodUtil.getFormatValue(oldValue,clockInfo);
		MethodUtil.printLog(newValue);
		
		//如果时当前时开着的，需要重新注册一下当前的闹钟服务，否则不用添加闹钟服务
		String isOpen=row.get(FinalParasUtil.isOpen);
		// A closed clock is stored but gets no alarm; a missing isOpen counts as closed.
		if(isOpen!=null&&isOpen.equals(FinalParasUtil.OPEN)){
			setClockAlarm(aManager, row, context);
		}
			
		//将闹钟信息保存到SharedPreference中,以便让他显示到主界面中
		MethodUtil.writeSharedPreference(context, Context.MODE_PRIVATE, FinalParasUtil.CLOCK_DATA_FILENAME, FinalParasUtil.CLOCK_DATA_KEY, newValue);
	}

	
	/**
	 * 给给定的闹钟注册一个服务
	 */
	public static void setClockAlarm(AlarmManager aManager, Map<String,String> clockInfo, Context context) {
		MethodUtil.printLog("添加新的闹钟任务："+clockInfo);
		String zhouqi=clockInfo.get(FinalParasUtil.zq);
		String tValue=clockInfo.get(FinalParasUtil.time);
		int h=MethodUtil.getValueType(Calendar.HOUR_OF_DAY, tValue);
		int m=MethodUtil.getValueType(Calendar.MINUTE, tValue);
		// getNextTime turns the parsed hour and minute into the next wall-clock trigger time,
		// which RTC_WAKEUP below expects.
		long time = MethodUtil.getNextTime(h, m);//获取当前需要闹钟响的时间
		
		// Throws NumberFormatException if requestCode is missing or not numeric; because the code
		// is also the PendingIntent request code, each clock needs a distinct one.
		int code=Integer.valueOf(clockInfo.get(FinalParasUtil.requestCode));
		Intent one = new Intent();
		one.setAction(FinalParasUtil.SHOW_CLOCK_ACTIVITY);
		// The cast requires the caller to pass a HashMap; any other Map type throws
		// ClassCastException.
		one.putExtra(FinalParasUtil.CLOCK_INFO, (HashMap<String,String>)clockInfo);
		
		MethodUtil.printLog("getApplicationContext","ClockServiceUtilL96getApplicationContext:"+context);
		// FLAG_CANCEL_CURRENT replaces any earlier PendingIntent with this code and action, so
		// re-setting a clock delivers the fresh extras.
		PendingIntent pi =PendingIntent.getActivity(context,code, one, PendingIntent.FLAG_CANCEL_CURRENT);
		
		MethodUtil.printLog("pi","setClockAlarm:"+pi);
		// The match is a substring test, and ZhouQi must be present. A value containing "0" fires
		// once; anything else repeats every getOneDayTime interval. For example, "-1" or "135"
		// contains no "0" and takes a repeating branch.
		if(zhouqi.indexOf(FinalParasUtil.Once)!=-1)
			aManager.set(AlarmManager.RTC_WAKEUP, time, pi);
		else if(zhouqi.indexOf(FinalParasUtil.EveryDay)!=-1)
			aManager.setRepeating(AlarmManager.RTC_WAKEUP, time, MethodUtil.getOneDayTime(), pi);
		else//一半都是这个程序
			aManager.setRepeating(AlarmManager.RTC_WAKEUP, time, MethodUtil.getOneDayTime(), pi);
	}
	
	/**关闭所有延迟的闹钟 */
	public static void closeDelayClocks(Context context) {
		if(getDelaySet().size()>0){
			AlarmManager aManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			Iterator<Integer> it=getDelaySet().iterator();
			int requestCode;
			while(it.hasNext()){
				requestCode=it.next();
				// closeClock(int) looks each PendingIntent up by request code and action alone.
				closeClock(context,aManager,requestCode);
			}
			// The set is cleared after the loop so that it is not modified while being iterated.
			getDelaySet().clear();
			// With notifications disabled, the notification is removed once the delayed clocks are
			// cancelled.
			if(!MainActivity.isOpenNotification())//如果没有开启通知的话就将通知给取消掉
				cancelNotification(context,FinalParasUtil.NOTIFICATIONID);
		}
	}
	
	/**删除相应的闹钟服务，并将闹钟信息在sp中删除*/
	public static boolean deleteClock(AlarmManager aManager, Map<String,String> clockInfo, Context context) {
		//将闹钟信息在sp中删除
		String value=MethodUtil.readSharedPreference(context, Context.MODE_PRIVATE, FinalParasUtil.CLOCK_DATA_FILENAME, FinalParasUtil.CLOCK_DATA_KEY);
		// The whole stored list is parsed, the first row with the same requestCode is removed, and
		// the list is re-serialised.
		List<Map<String,String>> allC = MethodUtil.getClockList(value);
		int n=-1;
		for(int i=0;i<allC.size();i++){
			Map<String,String> row=allC.get(i);
			String rowId=row.get(FinalParasUtil.requestCode);
			String clockId=clockInfo.get(FinalParasUtil.requestCode);
			
			// Each stored row must carry a requestCode, because rowId is dereferenced here.
			if(rowId.equals(clockId)){
				n=i;
				break;
			}
		}
		
		if(n!=-1)
			allC.remove(n);
		
		//将闹钟定时服务给取消掉
		// The alarm is cancelled even when no matching row was found in storage.
		closeClock(context, aManager, clockInfo);
		
		String newString=MethodUtil.getFormatValue(allC);
		MethodUtil.writeSharedPreference(context, FinalParasUtil.CLOCK_DATA_FILENAME, FinalParasUtil.CLOCK_DATA_KEY, newString);
		// Returns true whether or not a stored row matched.
		return true;
	}
	
	
	/**获取相应的pendingIntent */
	public static PendingIntent getGoalPendingIntent(Context context, Map<String, String> info) {
		int code=Integer.valueOf(info.get(FinalParasUtil.requestCode));
		Intent one = new Intent();
		one.setAction(FinalParasUtil.SHOW_CLOCK_ACTIVITY);
		// The Intent carries no extras but still finds the one set by setClockAlarm, because
		// PendingIntent matching compares request code and action, not extras; FLAG_NO_CREATE
		// returns null instead of creating one when none exists.
		return PendingIntent.getActivity(context,code, one, PendingIntent.FLAG_NO_CREATE);
	}
	
	/**初始化所有的闹钟 */
	public static void initAllClock(AlarmManager aManager,Context context) {
		String value=MethodUtil.readSharedPreference(context, Context.MODE_PRIVATE, FinalParasUtil.CLOCK_DATA_FILENAME, FinalParasUtil.CLOCK_DATA_KEY);
		List<Map<String,String>> allc = MethodUtil.getClockList(value);
		for(Map<String,String> row:allc){
			// Every row must have isOpen, since its value is dereferenced; only rows equal to OPEN
			// get an alarm.
			if(row.get(FinalParasUtil.isOpen).equals(FinalParasUtil.OPEN)){
				setClockAlarm(aManager, row, context);
			}
		}
	}

	/**
	 * Replaces the row whose requestCode matches newInfo by removing it and appending newInfo at
	 * the end, so that clock's position in the list changes. With no match, the list is saved
	 * unchanged. The caller's list is modified in place before being written, and AlarmManager is
	 * not touched, so a changed time or open state needs a separate setClockAlarm or closeClock.
	 */
	public static void updateClockInfo(Context context, Map<String, String> newInfo,List<Map<String,String>> allClock) {
		String newId = newInfo.get(FinalParasUtil.requestCode);
		int n=-1;
		for(int i=0;i<allClock.size();i++){
			Map<String,String> row=allClock.get(i);
			if(newId.equals(row.get(FinalParasUtil.requestCode))){
				n=i;
				break;
			}
		}
		if(n!=-1){
			allClock.remove(n);
			allClock.add(newInfo);
		}
		String newValue=MethodUtil.getFormatValue(allClock);
		MethodUtil.writeSharedPreference(context, Context.MODE_PRIVATE, FinalParasUtil.CLOCK_DATA_FILENAME, FinalParasUtil.CLOCK_DATA_KEY, newValue);
	}
	
	/**
	 * 将某个闹钟取消，即将其注册的服务删除
	 */
	public static void closeClock(Context context, AlarmManager aManager,
			Map<String, String> info) {
		PendingIntent pi=getGoalPendingIntent(context,info);
		MethodUtil.printLog("pi","getGoalPendingIntent:"+pi);
		// A clock that was never registered in this process has no PendingIntent to cancel.
		if(pi!=null)
			aManager.cancel(pi);
	}
	
	/**
	 * 将某个闹钟取消，即将其注册的服务删除
	 */
	public static void closeClock(Context context, AlarmManager aManager,int code) {
		Intent one = new Intent();
		one.setAction(FinalParasUtil.SHOW_CLOCK_ACTIVITY);
		// Same code-and-action lookup as getGoalPendingIntent, keyed by a bare request code taken
		// from delaySet.
		PendingIntent pi=PendingIntent.getActivity(context,code, one, PendingIntent.FLAG_NO_CREATE);
		MethodUtil.printLog("pi", "closeClock:"+pi);
		aManager.cancel(pi);
	}
	
	/**
	 * 根据最近的闹钟的时间，执行对通知栏发送Notification消息
	 */
	public static void sendNotification(
			NotificationManager manage, Context context) {
		Intent main=new Intent(context, MainActivity.class);
		// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent that opens
		// MainActivity.
		PendingIntent pi=PendingIntent.getActivity(context, 0, main, PendingIntent.FLAG_UPDATE_CURRENT);
		
		String value=MethodUtil.getLatelyRingTime(context);
		// Posting the notification always cancels any delayed clocks first.
		closeDelayClocks(context);
		sendNotification(manage, context,R.drawable.alarm_hdpi, value, context.getResources().getString(R.string.app_name), pi,true);
	}

	/**
	 * 发送给定的通知
	 */
	public static void sendNotification(
			NotificationManager manage, Context context,int icon,String tx, String title,PendingIntent pi,boolean isContinue) {
		Notification notify=new Notification();
		notify.icon=icon;
		notify.when=0;
		// An ongoing notification stays until it is cancelled in code; otherwise it clears itself
		// when tapped.
		if(isContinue){
			notify.flags |=Notification.FLAG_ONGOING_EVENT;
			notify.flags |=Notification.FLAG_NO_CLEAR;
		}else{
			notify.flags |=Notification.FLAG_AUTO_CANCEL;
		}
		notify.setLatestEventInfo(context,title , tx,pi);
		// The fixed NOTIFICATIONID means each call replaces the previous notification instead of
		// adding another.
		manage.notify(FinalParasUtil.NOTIFICATIONID, notify);
	}
	
	/**
	 * 发送更新通知栏的广播
	 */
	public static void sendNotificationBroadcast(Context context) {
		Intent in=new Intent();
		in.setAction(FinalParasUtil.UPDATE_NOTIFICATION_RECEIVER);
		// Implicit broadcast, delivered to whatever receiver is registered for this action.
		context.sendBroadcast(in);
	}

	/**
	 * 取消通知
	 */
	public static void cancelNotification(Context context,int id) {
		NotificationManager manage=(NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		manage.cancel(id);
	}
	
	public static void initAllData(final AlarmManager aManager,final Context context) {
		// isInit is set only at the end of the thread's run, so only calls made after a completed
		// run are skipped.
		if(!isInit){
			MethodUtil.printLog("ClockService","进入initAllData方法");
			try{
				// The work runs off the caller's thread because the MP3 scan walks the whole
				// external storage tree; the catch covers only starting the thread, not failures
				// inside run.
				new Thread(){
					public void run() {
						initAllClock(aManager, context);
						sendNotificationBroadcast(context);
						// Fills the allMusic cache for later callers.
						getAllMusicData();
						isInit=true;
					}
				}.start();
			}catch(Exception e){
				e.printStackTrace();
			}
			
		}
		
	}
	
	
	/**获取sdCard上的所有Mp3文件,获取的内容包括路径和文件名，注意：必须得是文件结尾名为Mp3的文件*/
	public static List<HashMap<String,String>> getAllMusicData(){
		// After the first call, files added later are not seen; if storage is not mounted, an
		// empty list is cached.
		if(allMusic!=null)//如果第二次获取的话就不需要重新查询sdcard
			return allMusic;
		//判断当前时候有sd卡
		allMusic=new ArrayList<HashMap<String, String>>();
		if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
			File file=Environment.getExternalStorageDirectory();//获取根目录
			diguiFiles(file, allMusic);//递归
		}
		return allMusic;
	}
	
	
	/**
	 * Depth-first walk that appends a name/path row for each file whose name ends in lowercase
	 * ".mp3", in directory listing order. Empty directories, and those whose listFiles returns
	 * null, are skipped.
	 */
	private static void diguiFiles(File file,List<HashMap<String,String>> rows){
		if(file.isDirectory()){//如果为目录的话
			if(file.listFiles()!=null&&file.listFiles().length>0){//如果当前目录下的文件不为空话就递归该目录下的所有目录和文件
				for(File f:file.listFiles()){
					diguiFiles(f,rows);
				}
			}
		}else{//如果不是目录的话就判断之后保存到list中
			if(file.getName().endsWith(".mp3")){//如果是Mp3结尾的文件
				HashMap<String,String> row=new HashMap<String, String>();
				row.put("name", file.getName());
				row.put("path", file.getAbsolutePath());
				rows.add(row);
			}
		}
	}
	
}
