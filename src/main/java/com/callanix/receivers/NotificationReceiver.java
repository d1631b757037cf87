/*
 * Handles a broadcast in three steps: it cancels every delayed clock alarm and shows a toast,
 * opens MainActivity in a new task when the intent's action extra equals DELAY_ACTION, and then
 * reposts the status-bar notification if MainActivity reports notifications enabled.
 */
package com.callanix.receivers;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.callanix.activities.MainActivity;
import com.callanix.util.ClockServiceUtil;
import com.callanix.util.FinalParasUtil;
import com.callanix.util.MethodUtil;

public class NotificationReceiver extends BroadcastReceiver{
	@Override
	public void onReceive(Context context, Intent in) {
		MethodUtil.printLog("init", "进入NotificationReceiver");
		//先进行延迟的关闭
		if(ClockServiceUtil.getDelaySet().size()>0){
			ClockServiceUtil.closeDelayClocks(context);
			Toast.makeText(context, "以关闭延迟的闹钟!", Toast.LENGTH_SHORT).show();
		}
		String action = null;
		// The assignment inside the condition reads the extra only once, and the short-circuit
		// checks skip the launch when the intent or the extra is null.
		if(in!=null&&(action = in.getStringExtra(FinalParasUtil.ACTION))!=null&&action.equals(FinalParasUtil.DELAY_ACTION)){
			in.removeExtra(FinalParasUtil.ACTION);
			Intent intent=new Intent(context,MainActivity.class); 
			// A receiver's context is not an Activity, so starting an activity from it needs
			// FLAG_ACTIVITY_NEW_TASK.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent); 
			
		}
		
		//然后再进行通知的显示
		if(MainActivity.isOpenNotification()){
			NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			ClockServiceUtil.sendNotification(manager, context);
		}
	}

}
