package com.callanix.receivers;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.callanix.util.FinalParasUtil;
import com.callanix.util.MethodUtil;

public class OpenPhoneReceiver extends BroadcastReceiver {

	@SuppressLint("ShowToast")
	@Override
	public void onReceive(Context context, Intent intent) {
		MethodUtil.printLog("init","进入OpenPhoneReceiver");
		// This is a start by action name, within this package. The string must match the intent
		// filter declared for InitClockService.
		Intent in = new Intent();
		in.setAction(FinalParasUtil.INIT_CLOCK_SERVICE);
		in.setPackage(context.getPackageName());
		context.startService(in);
	}

}
