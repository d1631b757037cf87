/*
 * Main screen of the alarm app: it lists the stored alarms, opens the edit screen to add or change
 * one, and hosts a settings dialog with a notification switch. onCreate loads preferences, builds
 * the layout, gets the AlarmManager, passes it to ClockServiceUtil.initAllData and requests a
 * launcher shortcut once. onResume rebuilds the list from the "clockdata" preference, so changes
 * made on other screens show up. Long-clicking a row stores its map in nowRow, which the context
 * menu then edits or deletes. Each row's toggle schedules or cancels that alarm and writes the
 * changed flag back to storage.
 */
package com.callanix.activities;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.callanix.R;
import com.callanix.util.ClockServiceUtil;
import com.callanix.util.FinalParasUtil;
import com.callanix.util.MethodUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 主Activity，用于展示所有闹钟和添加闹钟的入口
 */
public class MainActivity extends Activity implements AdapterView.OnItemLongClickListener,
		View.OnCreateContextMenuListener, CompoundButton.OnCheckedChangeListener, View.OnLongClickListener,
		AdapterView.OnItemClickListener, View.OnClickListener {

	AssetManager asset;
	ListView list = null;
	// 被点击的一行数据
	HashMap<String, String> nowRow = null;
	AlarmManager aManager = null;
	Resources res = null;
	Button setButton = null;
	Button addButton = null;
	/**
	 * 用于读取配置文件
	 */
	private static SharedPreferences sha = null;
	/**
	 * 是否打开能够快速关闭闹钟的通知标志
	 */
	private static boolean isOpenNotification = true;
	LayoutInflater layoutInflater = null;
	/**
	 * 设置对话框
	 */
	private AlertDialog setDialog = null;
	/**
	 * 设置的View组件
	 */
	private View settingsView = null;
	/**
	 * 设置对话框，开启通知图标
	 */
	private ToggleButton is_icon = null;

	/**
	 * @return 是否是打开快速关闭闹钟的通知
	 */
	public static boolean isOpenNotification() {
		// Static so other classes can read the switch without an instance; it is only as current
		// as this activity's last onCreate, onResume or switch change.
		return isOpenNotification;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		MethodUtil.printLog("method", "onCreate:" + this);
		super.onCreate(savedInstanceState);
		// The "clockpara" preferences hold the notification switch and the shortcut marker; sha
		// must be opened before addShortcut or the switch handler use it.
		sha = this.getSharedPreferences("clockpara", Activity.MODE_PRIVATE);
		// 取出与用户设置，是否开启通知栏通知
		isOpenNotification = sha.getBoolean("isOpenNotification", true);
		init();
		layoutInflater = LayoutInflater.from(getApplicationContext());
		// 获取闹钟服务
		aManager = (AlarmManager) getSystemService(ALARM_SERVICE);
		res = getResources();
		// aManager is fetched first because it is passed here, and res is set first because
		// addShortcut reads the app name from it.
		ClockServiceUtil.initAllData(aManager, getApplicationContext());
		// 创建快捷方式
		this.addShortcut();
	}

	/**
	 * 初始化布局文件管理器等
	 */
	private void init() {
		// 设置主布局文件
		setContentView(R.layout.main_layout);
		list = (ListView) findViewById(R.id.main_list);
		addButton = (Button) findViewById(R.id.main_add);
		setButton = (Button) findViewById(R.id.main_set);

		addButton.setOnClickListener(this);
		setButton.setOnClickListener(this);
		list.setOnItemClickListener(this);
		// 设置长按listView触发方法
		list.setOnItemLongClickListener(this);
		// 设置长按listView触发方法
		list.setOnCreateContextMenuListener(this);
	}

	/**
	 * 更新ListView
	 */
	private void updateListView() {
		// 创建适配器对象，绑定适配器
		list.setAdapter(new ClockAdapter(getApplicationContext(), getClockData()));
	}

	/**
	 * 创建快捷方式
	 */
	private void addShortcut() {
		// The marker is committed before the broadcast, so the install request is sent at most
		// once per app data; clearing the app's preferences would send it again.
		String isCreate = sha.getString("isCreate", null);
		// 为null时，说明没有创建，则开始创建
		if (isCreate == null) {
			SharedPreferences.Editor edit = sha.edit();
			edit.putString("isCreate", "true");
			edit.commit();
			// 发送广播，创建快捷方式
			Intent in = new Intent();
			// 设置action
			in.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
			// 设置快捷方式的名字
			in.putExtra(Intent.EXTRA_SHORTCUT_NAME, res.getString(R.string.app_name));
			// Asks the launcher not to add a second icon with the same name.
			in.putExtra("duplicate", false);
			// 点击快捷方式后，进入主Activity
			Intent start = new Intent(getApplicationContext(), MainActivity.class);
			start.setAction(Intent.ACTION_MAIN);
			start.addCategory(Intent.CATEGORY_LAUNCHER);
			// 设置快捷方式触发的Activity
			in.putExtra(Intent.EXTRA_SHORTCUT_INTENT, start);
			// 设置快捷方式的图标
			Intent.ShortcutIconResource iconres = Intent.ShortcutIconResource.fromContext(this, R.drawable.alarm_hdpi);
			in.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconres);
			sendBroadcast(in);
		}
	}

	@Override
	protected void onResume() {
		MethodUtil.printLog("method", "onResume:" + this);
		// 更新闹钟
		updateListView();
		// 是否打开快速关闭闹钟的notification
		isOpenNotification = sha.getBoolean("isOpenNotification", true);
		super.onResume();
	}

	@Override
	protected void onPause() {
		MethodUtil.printLog("method", "onPause:" + this);
		super.onPause();
	}

	@Override
	protected void onStop() {
		MethodUtil.printLog("method", "onStop:" + this);
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		MethodUtil.printLog("method", "onDestroy:" + this);
		super.onDestroy();
	}

	/**
	 * 得到所有闹钟的List映像，每一个Map是一个闹钟数据
	 * 
	 * @return 所有闹钟的List映像
	 */
	public List<Map<String, String>> getClockData() {
		// Reads the serialized alarm list stored under "keydata" in the "clockdata" preferences
		// and parses it into one map per alarm.
		String value = MethodUtil.readSharedPreference(this, "clockdata", "keydata");
		return MethodUtil.getClockList(value);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		// 在列表上长按后，弹出菜单
		menu.add(0, 0, 0, "修改闹钟");
		// Item ids 0 and 1 are the ones onContextItemSelected dispatches on; the long-click
		// handlers have already stored the pressed row in nowRow before this menu opens.
		menu.add(0, 1, 1, "删除闹钟");
		super.onCreateContextMenu(menu, v, menuInfo);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		if (item.getItemId() == 0) {
			// 修改闹钟
			MethodUtil.printLog("修改闹钟nowRow:" + nowRow);
			Intent in = new Intent();
			in.setAction("com.callanix.activities.AddActivity");
			// 将要修改的数据作为参数
			in.putExtra("ClockInfo", nowRow);
			in.putExtra("action", "update");
			startActivity(in);
		} else if (item.getItemId() == 1) {
			// 删除闹钟
			if (ClockServiceUtil.deleteClock(aManager, nowRow, getApplicationContext())) {
				// 更新listview
				updateListView();
				// 重新发送通知
				ClockServiceUtil.sendNotificationBroadcast(getApplicationContext());
			}
		}
		return super.onContextItemSelected(item);
	}

	// 监听ListView的children长按事件
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		MethodUtil.printLog("进入onItemLongClick方法");
		if (view != null) {
			Object ob = view.getTag();
			if (ob != null) {
				nowRow = (HashMap<String, String>) ob;
			}
		}
		// Returning false leaves the long click unconsumed, so the ListView goes on to open the
		// context menu registered in init.
		return false;
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// 是否显示通知图标
		if (buttonView == is_icon) {
			if (!isChecked) {
				// Turning the switch off cancels each pending snooze whose request code the
				// ringing screen recorded, then empties the set and removes the snooze
				// notification so no stale codes remain.
				Iterator<Integer> it = ClockServiceUtil.getDelaySet().iterator();
				// 循环，关闭所有已经开启的闹钟
				while (it.hasNext()) {
					int requestCode = it.next();
					// 关闭延迟闹钟
					ClockServiceUtil.closeClock(getApplicationContext(), aManager, requestCode);
				}
				// 清空延迟闹钟请求码
				ClockServiceUtil.getDelaySet().clear();
				// 取消延迟闹钟的通知栏通知
				ClockServiceUtil.cancelNotification(getApplicationContext(), FinalParasUtil.NOTIFICATIONID);
			} else {
				ClockServiceUtil.sendNotificationBroadcast(getApplicationContext());
			}
			// 改变标志位
			isOpenNotification = isChecked;
			// Committed so that onCreate and onResume read the new value back.
			SharedPreferences.Editor edit = sha.edit();
			edit.putBoolean("isOpenNotification", isOpenNotification);
			edit.commit();
		}
	}

	@Override
	public boolean onLongClick(View view) {
		MethodUtil.printLog("进入onLongClick方法");
		if (view != null) {
			Object ob = view.getTag();
			if (ob != null) {
				nowRow = (HashMap<String, String>) ob;
			}
		}
		return false;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		MethodUtil.printLog("执行onItemClick方法");
		// getView set the row map as this view's tag, so a plain tap opens the edit screen without
		// going through the context menu.
		nowRow = (HashMap<String, String>) view.getTag();
		// 修改闹钟
		MethodUtil.printLog("修改闹钟nowRow:" + nowRow);
		Intent in = new Intent();
		in.setAction("com.callanix.activities.AddActivity");
		in.putExtra("ClockInfo", nowRow);
		in.putExtra("action", "update");
		startActivity(in);
	}

	@Override
	public void onClick(View view) {
		if (view == setButton) {
			// 显示设置Dialog
			this.getSettingsDialog().show();
		} else if (view == addButton) {
			Intent in = new Intent();
			in.setAction("com.callanix.activities.AddActivity");
			startActivity(in);
		}
	}

	/**
	 * @return 设置的View组件
	 */
	public View getSettingsView() {
		// 如果是第一次执行，则获取组件对象
		if (settingsView == null) {
			// Inflated once and cached, so the dialog keeps a single toggle whose state follows
			// isOpenNotification.
			settingsView = layoutInflater.inflate(R.layout.set_layout, null);
			is_icon = (ToggleButton) settingsView.findViewById(R.id.set_notification);
			// 设置通知开关的状态
			is_icon.setChecked(isOpenNotification);
			// The saved state is applied before the listener is attached, so restoring it does not
			// run onCheckedChanged.
			if (is_icon != null) {
				is_icon.setOnCheckedChangeListener(this);
			}
		}
		return settingsView;
	}

	/**
	 * 得到设置对话框对象(如果dialog已经存在，就返回原先的，不创建新的，减少开销)
	 * 
	 * @return 设置对话框
	 */
	public AlertDialog getSettingsDialog() {
		// Built on first use and reused on later clicks, together with the cached settings view.
		if (setDialog == null) {
			setDialog = new AlertDialog.Builder(this).setTitle(res.getString(R.string.settings))
					.setView(getSettingsView()).create();
		}
		return setDialog;
	}

	/**
	 * 用于显示所有闹钟的Adapter，每一行是一个闹钟
	 */
	class ClockAdapter extends BaseAdapter {

		private LayoutInflater layoutInflater = null;

		/**
		 * A snapshot from getClockData; updateListView replaces the whole adapter rather than
		 * changing this list.
		 */
		private List<Map<String, String>> data;

		public ClockAdapter(Context context, List<Map<String, String>> data) {
			// 获取布局装载器
			layoutInflater = LayoutInflater.from(context);
			this.data = data;
		}

		@Override
		public int getCount() {
			return data.size();
		}

		@Override
		public Object getItem(int position) {
			return data.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Row ids are just positions, not stored alarm identifiers.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Recycled row views are reused; every shown value is set again below, so data from
			// the previous row is overwritten.
			if (convertView == null) {
				// 装载一行的布局文件
				convertView = layoutInflater.inflate(R.layout.show_clock_adataper_layout, null);
			}
			final Map<String, String> row = (Map<String, String>) getItem(position);
			ToggleButton status = (ToggleButton) convertView.findViewById(R.id.show_status);
			// 显示时间
			TextView time = (TextView) convertView.findViewById(R.id.show_time);
			// 显示重复周期
			TextView zq = (TextView) convertView.findViewById(R.id.show_zq);
			MethodUtil.printLog("getView:" + row.toString());
			// 复用的View上还带着上一行的监听器，先移除，避免设置状态时触发
			status.setOnCheckedChangeListener(null);

			if (row != null) {
				// 设置是否开启闹钟
				status.setChecked(row.get(FinalParasUtil.isOpen).equals("1"));
				time.setText(MethodUtil.formatStringDate(row.get(FinalParasUtil.time)));
				String zq_data = row.get(FinalParasUtil.zq);
				//铃声
				String ls = row.get(FinalParasUtil.ls);
				//震动
				String zd = row.get(FinalParasUtil.zd);
				
				String value = "";
				// The repeat string is decoded in this order: any "0" means once only, "-1" or the
				// full run "1234567" means every day, otherwise each digit 1 to 7 appends Monday
				// to Sunday in string order, so "135" gives 周一周三周五; other digits add nothing.
				if (zq_data.indexOf("0") != -1) {
					value = "仅一次";
				} else if (zq_data.indexOf("-1") != -1) {
					value = "每天";
				} else if (zq_data.indexOf("1234567") != -1) {
					value = "每天";
				} else {
					for (int i = 0; i < zq_data.length(); i++) {
						char c = zq_data.charAt(i);
						int b = Integer.valueOf("" + c);
						switch (b) {
						case 1:
							value = value + "周一";
							break;
						case 2:
							value = value + "周二";
							break;
						case 3:
							value = value + "周三";
							break;
						case 4:
							value = value + "周四";
							break;
						case 5:
							value = value + "周五";
							break;
						case 6:
							value = value + "周六";
							break;
						case 7:
							value = value + "周日";
							break;
						default:
							break;
						}
					}
				}
				
				//重复周期值如果有铃响和震动值，则再次显示
				if(ls.equals("1") && zd.equals("1")){
					value = value + "\n铃声  震动";
				}else if(ls.equals("1")){
					value = value+"\n铃声";
				}else if(zd.equals("1")){
					value = value+"\n震动";
				}
				
				
				
				zq.setText(value);

				// 保存时间实例对象,数据是Map结构的闹钟参数
				time.setTag(row);
				// 保存一行的数据
				convertView.setTag(row);
			}

			// The listener captures this row's map and is replaced on every getView call, so a
			// recycled view always acts on the row it currently shows.
			status.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					// 通过SP获取list闹钟数据
					List<Map<String, String>> allClock = MethodUtil.getClockList(getApplicationContext());
					MethodUtil.printLog("onCheckedChanged修改事件：" + row);
					MethodUtil.printLog("getApplicationContext", "MainActivityL311getApplicationContext:"
							+ getApplicationContext());
					
					if (isChecked) {
						// 设置闹钟
						ClockServiceUtil.setClockAlarm(aManager, row, getApplicationContext());
						row.put(FinalParasUtil.isOpen, "1");
						// 将修改后的row数据，放到List中再保存在SP中
						ClockServiceUtil.updateClockInfo(getApplicationContext(), row, allClock);
						long nextTime = MethodUtil.getNextRingTime(row);
						MethodUtil.nextShowTime(getApplicationContext(), nextTime);
					} else {
						// 关闭闹钟
						ClockServiceUtil.closeClock(getApplicationContext(), aManager, row);
						row.put(FinalParasUtil.isOpen, "0");
						ClockServiceUtil.updateClockInfo(getApplicationContext(), row, allClock);
					}
					// 重新发送通知
					ClockServiceUtil.sendNotificationBroadcast(getApplicationContext());
				}
			});
			return convertView;
		}
	}

}
