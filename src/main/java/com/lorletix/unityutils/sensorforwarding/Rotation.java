/*
 * Forwards game rotation vector readings to a RotationListener while the device is undocked. Dock
 * state starts from a system property and then follows dock and undock broadcasts. register and
 * destroy manage a single static instance. In VR-only mode no sensor or receiver is set up, and
 * the listener only gets the default docked state. The sensor is registered at construction,
 * unregistered on dock and registered again on undock. Readings are dropped whenever the state is
 * docked.
 */
package com.lorletix.unityutils.sensorforwarding;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

public class Rotation implements SensorEventListener {
	private static final String ACTION_DOCK = "com.samsung.intent.action.HMT_CONNECTED";
	private static final String ACTION_UNDOCK = "com.samsung.intent.action.HMT_DISCONNECTED";
	/**
	 * An app counts as VR-only when this manifest meta-data key is missing or equals
	 * META_VALUE_VR.
	 */
	private static final String META_KEY = "com.samsung.android.vr.application.mode";
	private static final String META_VALUE_VR = "vr_only";
	private static final String SYS_PROP_DOCKED = "sys.hmt.connected"; 
	
	private static Rotation sRotation = null;
	
	/**
	 * Starts as true, so VR-only mode reports docked, and true is also the value passed when
	 * reading the property.
	 */
	private boolean mDocked = true;
	private BroadcastReceiver mReceiver;
	private RotationListener mListener;
	private final Context mContext;
	private final SensorManager mSensorManager;
	private final Sensor mRotationSensor;
	
	public static void register(Activity activity, RotationListener listener) {
		// The first call that has an activity builds the instance; later calls reuse it and only
		// replace the listener.
		getInstance(activity).setListener(listener);
	}
	
	public static void destroy() {
		if( sRotation != null ) {
			sRotation.unregisterSensor();
			sRotation.unregisterReceiver();
			sRotation = null;
		}
	}
	
	private static Rotation getInstance(Activity activity) {
		if( sRotation == null && activity != null ) {
			sRotation = new Rotation(activity);
		}
		return sRotation;
	}
	
	public Rotation(Activity activity) {
		if( isVrOnly(activity) ) {
			mContext = null;
			mSensorManager = null;
			mRotationSensor = null;
		} else {
			mContext = activity;
			mSensorManager = (SensorManager) mContext.getSystemService(Activity.SENSOR_SERVICE);
			mRotationSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_GAME_ROTATION_VECTOR);

			mDocked = SystemProperties.getBoolean(SYS_PROP_DOCKED, mDocked);
			
			registerReceiver();
			// Registered even when docked; onRotation drops readings until an undock.
			registerSensor();
		}
	}

	/**
	 * Defaults to true when the package info, its meta-data or the mode key is missing.
	 */
	private boolean isVrOnly(Activity activity) {
		try {
			ApplicationInfo app = activity.getPackageManager().getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA);
			if( app.metaData != null ) {
				String mode = app.metaData.getString(META_KEY);
				// Any other explicit mode value returns false; a missing key returns true.
				return mode == null || mode.equals(META_VALUE_VR);
			}
			
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		
		return true;
	}
	
	public void registerSensor() {
		if( mSensorManager != null && mRotationSensor != null )
		{
			// SENSOR_DELAY_FASTEST asks for readings as often as the hardware can give them.
			mSensorManager.registerListener(this, mRotationSensor, SensorManager.SENSOR_DELAY_FASTEST);
		}
	}

	public void unregisterSensor() {
		if( mSensorManager != null )
		{
			mSensorManager.unregisterListener(this); 
		}
	}

	public void registerReceiver() {
		mReceiver = new BroadcastReceiver() {
			public void onReceive(Context context, Intent intent) {
				if( intent.getAction().equals(ACTION_DOCK) ) {
					Rotation.this.onDock();
				}
				if( intent.getAction().equals(ACTION_UNDOCK) ) {
					Rotation.this.onUndock();
				}
			}
		};
		
		IntentFilter intents = new IntentFilter();
		intents.addAction(ACTION_DOCK);
		intents.addAction(ACTION_UNDOCK);
		mContext.registerReceiver(mReceiver, intents);
	}

	public void unregisterReceiver() {
		// No receiver is registered in VR-only mode
		if( mContext != null && mReceiver != null ) {
			mContext.unregisterReceiver(mReceiver);
		}
	}

	public void setListener(RotationListener listener) {
		mListener = listener;
		
		// Tells the new listener the current state at once, without waiting for a broadcast.
		if( mDocked ) {
			mListener.onDock();
		} else {
			mListener.onUndock();
		}
	}
	
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {}

	@Override
	public void onSensorChanged(SensorEvent event) {
		switch (event.sensor.getType()) {
			case Sensor.TYPE_GAME_ROTATION_VECTOR:
				onRotation(event);
				break;
			default:
				break;
		}
	}

	private void onRotation(SensorEvent event) {
		// Readings are dropped while docked or before a listener is set.
		if( mListener != null && !mDocked ) {
			// For a game rotation vector, values 0 to 3 are the quaternion's x, y, z and scalar
			// parts.
			mListener.onSensorUpdate(event.values[0], event.values[1], event.values[2], event.values[3]);
		}
    }
	
	
	private void onDock() {
		// Dock changes that arrive before a listener is set are ignored and leave mDocked
		// unchanged.
		if( mListener != null ) {
			mDocked = true;
			mListener.onDock();
			unregisterSensor();
		}
	}
	
	private void onUndock() {
		if( mListener != null ) {
			mDocked = false;
			mListener.onUndock();
			registerSensor();
		}
	}
}
