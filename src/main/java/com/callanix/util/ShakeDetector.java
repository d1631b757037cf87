/*
 * Turns accelerometer readings into shake callbacks. start() registers this object with the
 * default accelerometer at game rate, and stop() unregisters it. Every reading whose total
 * acceleration exceeds twice Earth gravity calls each registered listener. The listener list holds
 * no duplicates. On a device with no accelerometer, start() registers nothing and no callback ever
 * comes.
 */
package com.callanix.util;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import java.util.ArrayList;
import java.util.List;

/**
 * 摇晃检测：启动后监听加速度传感器，手机被用力摇晃时通知所有的监听者
 */
public class ShakeDetector implements SensorEventListener {
	/** 加速度超过重力的这个倍数时算作摇晃 */
	private static final float SHAKE_G_FORCE = 2.0f;

	private SensorManager sensorManager;

	private List<OnShakeListener> listeners = new ArrayList<OnShakeListener>();

	public ShakeDetector(Context context) {
		sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
	}

	public void registerOnShakeListener(OnShakeListener listener) {
		if (!listeners.contains(listener))
			listeners.add(listener);
	}

	public void unregisterOnShakeListener(OnShakeListener listener) {
		listeners.remove(listener);
	}

	/** 开始监听加速度传感器 */
	public void start() {
		Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		if (sensor != null)
			sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_GAME);
	}

	/** 停止监听 */
	public void stop() {
		sensorManager.unregisterListener(this);
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		float x = event.values[0];
		float y = event.values[1];
		float z = event.values[2];
		// The vector length divided by standard gravity gives the force in g. Readings 25, 9.8, 10
		// give about 28.65 m/s², or 2.92 g, which counts as a shake. Readings 3, 9.8, 2 give about
		// 1.07 g and do not.
		double gForce = Math.sqrt(x * x + y * y + z * z) / SensorManager.GRAVITY_EARTH;
		if (gForce > SHAKE_G_FORCE) {
			// 监听者可能在onShake中注销自己，所以遍历一份副本
			for (OnShakeListener listener : new ArrayList<OnShakeListener>(listeners)) {
				listener.onShake();
			}
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	public interface OnShakeListener {
		void onShake();
	}
}
