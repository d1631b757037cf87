/*
 * Started service that hands the AlarmManager fetched in onCreate to ClockServiceUtil.initAllData
 * on each start and then stops itself; binding returns null.
 */
package com.callanix.services;

import android.app.AlarmManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.callanix.util.ClockServiceUtil;
import com.callanix.util.MethodUtil;

public class InitClockService extends Service{
	AlarmManager aManager;
	@Override
	public void onCreate() {
		aManager=(AlarmManager)getSystemService(Context.ALARM_SERVICE);
		super.onCreate();
	}
	
	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		MethodUtil.printLog("init", "进入InitClockService");
		
		ClockServiceUtil.initAllData(aManager, getApplicationContext());
		// Stopping at once is fine because initAllData returns as soon as its worker thread
		// starts.
		stopSelf();
	}
    

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

}
