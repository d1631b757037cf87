/*
 * Instrumented test that logs the SD-card MP3 scan result without asserting anything.
 */
package com.callanix.test;

import android.test.AndroidTestCase;

import com.callanix.util.ClockServiceUtil;
import com.callanix.util.MethodUtil;

public class CommonTest extends AndroidTestCase {
	
	public void testGetAllMusicData(){
		ClockServiceUtil clockServiceUtil=new ClockServiceUtil();
		MethodUtil.printLog("sdCard所有的音乐信息："+ClockServiceUtil.getAllMusicData());
		
		
	}

}
