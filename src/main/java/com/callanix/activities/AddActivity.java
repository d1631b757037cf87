/*
 * Screen for creating a new alarm or editing an existing one. onCreate reads an optional
 * "ClockInfo" map and an "action" extra, attaches one shared click listener to the buttons and
 * labels, and then initData fills the widgets from that map or, for a new alarm, sets the picker
 * to the current hour. The repeat and ringtone dialogs write into shared fields (flags, zqString,
 * musicPath, wh), and a picked image comes back through onActivityResult into picPath. On confirm,
 * getCurrentInfo gathers the widget state into a string map that ClockServiceUtil either updates,
 * cancelling and re-arming the alarm, or adds as a new alarm, and then the activity finishes.
 */
package com.callanix.activities;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.ToggleButton;

import com.callanix.R;
import com.callanix.util.ClockServiceUtil;
import com.callanix.util.FinalParasUtil;
import com.callanix.util.MethodUtil;

import java.io.File;
import java.io.Serializable;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AddActivity extends Activity {
	ToggleButton isopen;//开关
	TimePicker time;//时间
	ToggleButton zd ;//震动
	ToggleButton yh ;//摇晃
	String musicPath;//铃声的路径
	TextView zq = null;//闹钟重复周期
	String zqString = "";//重复周期对应的字符串
	String zqShowValue = "";//重复周期显示值
	String[] zqs = null;//周期值
	/**
	 * Nine slots parallel to zqs: index 0 means once, index 1 means every day, and indexes 2 to 8
	 * are single days, where slot i is stored in zqString as the digit i-1.
	 */
	boolean[] flags = null;//周期标志值
	EditText tishi;//提示内容
	TextView picPathView = null;//图片路径
	final int picRequestCode = 10000;//图片返回id
	String picPath = null ;//图片的路径
	String picName = null ;//图片的文件名
	HashMap<String,String> row = null;//用于接收传递的数据
	TextView ls ;//闹钟铃声
	Resources res;
	String action = null;//操作类型
	/**
	 * Index checked in the ringtone dialog: values below size pick a listed track, size means no
	 * sound and size+1 means the default ringtone.
	 */
	int wh = 0;
	MediaPlayer mPlayer = null; 
	AudioManager audioManager = null; 
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MethodUtil.printLog("memory", "AddActivity:"+this);
		setContentView(R.layout.add_layout);
		res = getResources();
		zqs = res.getStringArray(R.array.zhArray) ;
		// Only the "once" slot starts checked, which matches the zqs[0] label set on zq below.
		flags = new boolean[]{true,false,false,false,false,false,false,false,false};

		Intent in = getIntent();
		Serializable ob = in.getSerializableExtra("ClockInfo");
		action = in.getStringExtra("action");
		if(ob != null){
			 // The extra is cast unchecked, so the caller must pass a HashMap<String,String>.
			 row = (HashMap<String,String>)ob;
		}
		
		time = (TimePicker) this.findViewById(R.id.add_time);
		time.setIs24HourView(true);//24小时制
		
		final Button ok = (Button) this.findViewById(R.id.add_ok);
		final Button no = (Button) this.findViewById(R.id.add_no);
		ls = (TextView) this.findViewById(R.id.add_ls);
		
		zd = (ToggleButton) this.findViewById(R.id.add_zd);
		zd.setChecked(true);
		yh = (ToggleButton) this.findViewById(R.id.add_yh);
		yh.setChecked(true);
		isopen = (ToggleButton) this.findViewById(R.id.add_open);
		isopen.setChecked(true);
		zq = (TextView) this.findViewById(R.id.add_zq);
		zq.setText(zqs[0]);
		
		picPathView = (TextView) this.findViewById(R.id.add_picPath);
		tishi = (EditText) this.findViewById(R.id.add_tishi);
		final AlarmManager aManager = (AlarmManager) this
				.getSystemService(Activity.ALARM_SERVICE);
		// 设置监听器
		View.OnClickListener bListen = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (v == ls) {// 设置铃声
					setMusicPath();
				} else if(v==zq){//设置周期
					setZqValue();
				}else if ( v == picPathView) {//设置图片
					 Intent intent = new Intent();  
		             intent.setType("image/*");  
		             intent.setAction(Intent.ACTION_GET_CONTENT);  
		                  
					startActivityForResult(intent, picRequestCode); 
				}
				else if (v == ok) {// 确定
					HashMap<String,String> info = null;
					// The update path needs both the "update" action and a passed map; any other
					// combination adds a new alarm, even when a map was passed.
					if(action!=null&&action.equals("update")&&row!=null){
						info = getCurrentInfo();
						// Reusing the stored request code lets closeClock cancel the old alarm
						// before setClockAlarm arms the edited one under the same code.
						info.put(FinalParasUtil.requestCode,row.get(FinalParasUtil.requestCode));
						
						//关闭
						ClockServiceUtil.closeClock(getApplicationContext(), aManager, info);
						 // 开启闹钟
						 ClockServiceUtil.setClockAlarm(aManager, info, getApplicationContext());
						 //更新
						List<Map<String,String>> allClock = MethodUtil.getClockList(getApplicationContext());  
						ClockServiceUtil.updateClockInfo(getApplicationContext(), info, allClock);
						//通知
						ClockServiceUtil.sendNotificationBroadcast(getApplicationContext());
						finish();
					}
					else{
						// 添加闹钟
						 info = getCurrentInfo();
						// A new alarm gets a fresh request code, which later updates carry through
						// the passed map.
						info.put(FinalParasUtil.requestCode,MethodUtil.getNewRequestCode()+"");
						// 添加闹钟
						ClockServiceUtil.addClock(info, getApplicationContext(),
								aManager);
						ClockServiceUtil.sendNotificationBroadcast(getApplicationContext());
						finish();
					}
					 // This still runs after finish(), because finish() does not return from
					 // onClick; isOpen is always "1" or "0" here, as set in getCurrentInfo.
					 if(info.get(FinalParasUtil.isOpen).equals("1")){//表示开着
						 long nextTime = MethodUtil.getNextRingTime(info);//It's the next time;
						 MethodUtil.nextShowTime(getApplicationContext(),nextTime);
					 }
					
				} else if (v == no) {// 设置取消
					finish();
				}
			}
		};
		ok.setOnClickListener(bListen);// 为各个按钮监听
		no.setOnClickListener(bListen);
		ls.setOnClickListener(bListen);
		zq.setOnClickListener(bListen);
		picPathView.setOnClickListener(bListen);
		initData();
	}

	/**获得闹钟当前数据*/
	public HashMap<String,String> getCurrentInfo(){
		 // Clearing focus makes the picker commit a value that is still being typed before the
		 // hour and minute are read.
		 time.clearFocus();
		 int h = time.getCurrentHour();// 小时
		 int m = time.getCurrentMinute();// 分钟
		 String zhouqi = getZhouQiString();
		 String lsValue = ls.getText().toString();
		 // When the label shows the default-ringtone text, that text itself becomes the stored
		 // music path; otherwise the path chosen in the dialog is stored.
		 if(!lsValue.equals(res.getString(R.string.musicDefault))){
		   lsValue = musicPath;		 
		 }
		 String zdValue = "1";//震动
		 if(zd.isChecked()){
			 zdValue = "1";
		 }
		 else{
			 zdValue = "0";
		 }
		 String open = "1";//开关 （打开或 关闭）
		 if(isopen.isChecked()){
			open="1";
		 }else{
			 open="0";
		 }
		 String yhValue = "1";//摇晃
		 if(yh.isChecked()){
			 yhValue = "1";
		 }
		 else{
			 yhValue = "0";
		 }
		     String message =tishi.getText().toString(); //tishi 
		  	String s = "1";//表示播放音乐
		  	// The no-sound choice is recognised by comparing against the same resource string that
		  	// the ringtone dialog stores in musicPath.
		  	if(lsValue.equals(this.getString(R.string.nomusic)))
				s = "0";
		    // Only the hour and minute come from the picker; getNextTime turns them into a
		    // timestamp, and it is saved as a formatted string.
		    long nextTime = MethodUtil.getNextTime(h, m);
		    HashMap<String,String> row = new HashMap<String,String>();
		    row.put(FinalParasUtil.time, MethodUtil.formatDate(nextTime));
		    row.put(FinalParasUtil.ls, s);
		    row.put(FinalParasUtil.zd, zdValue);
		    row.put(FinalParasUtil.yh, yhValue);
		    row.put(FinalParasUtil.zq, zhouqi);
		    row.put(FinalParasUtil.musicPath,lsValue);
		    row.put(FinalParasUtil.picFilePath, picPath);
		    row.put(FinalParasUtil.tagMessage,message);
		    row.put(FinalParasUtil.isOpen,open);
		    return row;
	}
	/**设置为当前小时*/
	public void set24Time(){
		int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
		time.setCurrentHour(hour);
	}
	
	/**
	 * Fills the widgets from row when editing; with no row, only the hour is set and every other
	 * widget keeps the defaults from onCreate.
	 */
	private void initData() {
		           if(row == null){//初始化
		        	   set24Time();
		           }
                   else{ //当前值数据
                    	
                    	String timeValue = row.get(FinalParasUtil.time);
                    	// Hour and minute are pulled back out of the formatted time string saved
                    	// by getCurrentInfo.
                    	time.setCurrentHour(MethodUtil.getValueType(Calendar.HOUR_OF_DAY, timeValue));
                    	time.setCurrentMinute(MethodUtil.getValueType(Calendar.MINUTE, timeValue));
                    	
                    	String lsValue =row.get(FinalParasUtil.musicPath);
                    	if(lsValue!=null&&!lsValue.equals("")){
                    		musicPath  = lsValue;
                    		ls.setText(getShortName(lsValue));
                    	}
                    	String zdValue =row.get(FinalParasUtil.zd);
                    	if(zdValue!=null)
                    		zd.setChecked(zdValue.equals("1"));//震动
                    	
                    	String yhValue =row.get(FinalParasUtil.yh);
                    	if(yhValue!=null)
                    		yh.setChecked(yhValue.equals("1"));//摇晃
                    	
                    	// An edited alarm is always shown as switched on, whatever the stored
                    	// isOpen value is.
                    	isopen.setChecked(true);//isopen 开关 true 表示打开

                    	String zqValue = row.get(FinalParasUtil.zq);
                    	if (zqValue != null) {
                    		String zqShowString = "";
                    		// The default "once" flag is cleared so that only the stored repeat
                    		// mode ends up checked.
                    		flags[0] = false;
                    		// Stored repeat codes are "0" for once, "-1" for every day, or a
                    		// string of day digits; for example "13" sets flags[2] and flags[4]
                    		// and builds the label from the xq text plus the last character of
                    		// zqs[2] and of zqs[4], separated by a comma.
                    		if (zqValue.indexOf("0") != -1) {// 一次
                    			zqShowString = res.getString(R.string.norepeat);
                    			flags[0] = true;
                    		} else if (zqValue.indexOf("-1") != -1) {//每天
                    			zqShowString = res.getString(R.string.evenyday);
                    			flags[1] = true;
                    		} else {// 周期
                    			char[] chs = zqValue.toCharArray();
                    			for (int i = 0; i < chs.length; i++) {
                    				// Each character is read as a single digit, and value+1 gives
                    				// its slot in flags and zqs.
                    				int value = Integer.valueOf(chs[i]+"");
                    				flags[value+1]=true;
                    				if(zqShowString.equals(""))
                    					zqShowString = res.getString(R.string.xq)+zqs[value+1].substring(zqs[value+1].length()-1,zqs[value+1].length());
                    				else
                    					zqShowString = zqShowString+","+zqs[value+1].substring(zqs[value+1].length()-1,zqs[value+1].length()) ;
                    			}
                    		}
                    		zq.setText(zqShowString);// zq
                    		// Keeping the loaded code means that saving without opening the repeat
                    		// dialog keeps the same schedule.
                    		zqString=zqValue;
                    	}
                    	
                    	String ts = row.get(FinalParasUtil.tagMessage);
                    	if(ts!=null&&!ts.equals(""))
                    		tishi.setText(ts);
                    	
                 	    String pp = row.get(FinalParasUtil.picFilePath);
                 	    // The literal string "null" and the placeholder picture text are also
                 	    // treated as "no picture".
                 	    if(pp!=null&&!pp.equals("")&&!pp.equals("null")&&!pp.equals(res.getString(R.string.picPath))){
                 	    	picPath = pp;
                        	picName = getShortName(picPath);
                        	picPathView.setText(picName);
                    	}
            }

	}
	
   /**
    * An empty zqString, meaning the repeat dialog never produced a value, is saved as "0" (no
    * repeat).
    */
   private String getZhouQiString(){
	   if(zqString.equals("")){
		   return "0";//不重复
	   }
	   return zqString;
   }
	//设置周期值
	 public void setZqValue(){
		 new AlertDialog.Builder(this).setTitle(res.getString(R.string.zqChoic))
			.setMultiChoiceItems(zqs, flags, new DialogInterface.OnMultiChoiceClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which,boolean isChecked) {
					// Flags change as each box is ticked; zqString is only rebuilt when OK is
					// pressed.
					flags[which] = isChecked;
					}
				})
					.setPositiveButton(res.getString(R.string.ok),new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Because flags[0] and flags[1] are tested on every pass, either one
							// ends the loop at once; otherwise only slots 2 to 8 add digits, in
							// ascending order.
							zqString = "";
							for (int i = 0; i < flags.length; i++) {
								if (flags[0]) {// 一次
									zqString = "0";
									zqShowValue = zqs[0];
									break;
								} else if (flags[1]) {// 每天
									zqString = "-1";
									zqShowValue = zqs[1];
									break;
								}else {
									if (flags[i]) {// 为真
										if(zqString.equals(""))
											zqShowValue = res.getString(R.string.xq)+zqs[i].substring(zqs[i].length()-1,zqs[i].length());
										else
											zqShowValue = zqShowValue+","+zqs[i].substring(zqs[i].length()-1,zqs[i].length());
										zqString = zqString+(i-1);
									}
								}
								}
							
							// Since digits are appended in ascending order, ticking all seven days
							// yields exactly "1234567", which is folded into the every-day code
							// "-1".
							if(zqString.indexOf("1234567")!=-1){//每天value值，出现每天，周1-周日
								zqShowValue = res.getString(R.string.evenyday);
								zqString = "-1";
							}
							
							zq.setText(zqShowValue);// zq
							}
					})
				.setNegativeButton(res.getString(R.string.no),new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,int which) {
							dialog.dismiss();
						}
					})
				.show();
		 MethodUtil.printLog("点击了周期面板");
	 }
	/**
	 * 设置铃声
	 */
	public void setMusicPath() {
		 // The list gets two extra entries after the tracks: no sound at index size and the
		 // default ringtone at size+1.
		 final List<HashMap<String,String>> rows = ClockServiceUtil.getAllMusicData();
		 final int  size = rows.size();
		 String lsName = ls.getText().toString();
		 String[] names = new String[size+2];
		 for (int i=0;i < size;i++){
			String name = rows.get(i).get("name");
			names[i] = name;
			if(name.equalsIgnoreCase(lsName))
				wh = i;
		  }
		 names[size] = res.getString(R.string.nomusic);//无声
		 names[size+1] = res.getString(R.string.musicDefault);
		 // This overwrites any match from the first loop; the second loop then compares shortened
		 // names, and the last match wins, with the default ringtone as the fallback.
		 wh = size+1;//设置默认值为系统自带铃声
		 for (int i=0;i < names.length;i++){
			if(getShortName(names[i]).equalsIgnoreCase(lsName))
				wh = i;
		  }
		 
		new AlertDialog.Builder(this)
				.setTitle(res.getString(R.string.clockls))
				.setSingleChoiceItems(names, wh, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								wh = which;
								// Each tap previews its choice; null stops playback without
								// starting anything new.
								if(wh == size){
									playMusic(null);
								}
								else if(wh == size+1){
									//设置系统铃声
									playMusic("Default");
								}
								else {
									playMusic(rows.get(wh).get("path"));
								}
							}

				})
				.setPositiveButton(res.getString(R.string.ok), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						MethodUtil.printLog("wh:"+wh+",size:"+size);
						String name = "";
						// For the two special entries, musicPath holds the display text itself,
						// which getCurrentInfo later compares against.
						if(wh == size){
							name = res.getString(R.string.nomusic);//无声
							musicPath = name;
						}
						 else if(wh == size+1){
							 name = res.getString(R.string.musicDefault);
							 musicPath = name;
						} 
						else {
							name = getShortName(rows.get(wh).get("name"));
							musicPath = rows.get(wh).get("path");
						}		
						ls.setText(name);
						// The preview player is released on OK, on the negative button and on
						// cancel, so no sound carries on after the dialog closes.
						closeMusic();
						}
					})
				.setNegativeButton(res.getString(R.string.no),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,int which) {
								closeMusic();//去掉铃声播放
								dialog.dismiss();
							}

						})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						closeMusic();//返回键或点击外部关闭时，也停止铃声播放
					}
				}).show();
	}
	 @Override  
	 protected void onActivityResult(int requestCode, int resultCode, Intent data) {  
	  super.onActivityResult(requestCode, resultCode, data);  
	   // Only a successful result for the image request is handled; any other result leaves
	   // picPath as it was.
	   if ( RESULT_OK == resultCode&& requestCode==picRequestCode ) {  
	    Uri uri =data.getData();  
	    try {
	    	// The content URI string is stored as the picture path, and its text after the last
	    	// separator is shown as the name.
	    	picPath = uri.toString();
	    	picName = getShortName(picPath);
	    	} 
	    catch (Exception e) {  
	     e.printStackTrace();  
	    }  
	    // If reading the URI throws, the label shows the previous picName.
	    picPathView.setText(picName);
	   }  
	  }  
	  
	/**
	 * 播放铃声
	 * 
	 * @param musicPath
	 */
	public void playMusic(String musicPath) {
		try {
			// The player is created lazily and reused; closeMusic releases it and sets it to null,
			// so the next preview builds a new one.
			if (mPlayer == null) {
				mPlayer = new MediaPlayer();
			}
			if (mPlayer.isPlaying()) {
				mPlayer.stop();
			}
			if (musicPath != null) {
				// "Default" plays the system alarm ringtone URI; any other value is treated as a
				// file path and is played only if that file exists.
				if(musicPath.equals("Default")){
					//播放系统默认铃声
					mPlayer.reset();
					mPlayer.setDataSource(this,RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM));
					mPlayer.prepare();
					mPlayer.start();
				}
				else{
					File file = new File(musicPath);
					if (file.exists()) {
						MethodUtil.printLog("铃声路径："+musicPath);
						mPlayer.reset();
						mPlayer.setDataSource(musicPath);
						mPlayer.prepare();
						mPlayer.start();
						}
				  }
			}
		} catch (Exception e) {
			// Playback errors are only printed, so a failed preview leaves the dialog working.
			e.printStackTrace();
			}
	}
	/**关闭铃声*/
	private void closeMusic(){
		
		if (mPlayer == null) {
			return ;
		}
		if (mPlayer.isPlaying()) {
			mPlayer.stop();
		}
		mPlayer.release();
		mPlayer = null;
	}
    /**
     * Keeps the part after the last separator and then at most its last 12 characters; for example
     * "/sdcard/music/alarm_tone_long.mp3" becomes "alarm_tone_long.mp3" (19 characters) and then
     * "one_long.mp3".
     */
    private String getShortName(String path){
    	 String name = path;
    	 if(name.indexOf(File.separatorChar)!=-1)
             name = path.substring(path.lastIndexOf(File.separatorChar) + 1);
    	  return getNewStringBylength(name,12);
     }
	private String getNewStringBylength(String value,int len){
		 // The tail of the string is kept rather than the head, so a file extension stays visible.
		 return value.length()>len?value.substring(value.length()-len):value;
	 }
 }
