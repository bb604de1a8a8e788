package com.lorletix.unityutils.sensorforwarding;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowSystemProperties;

/**
 * Stand-in for Unity, the plug-in's host, which is not rebuilt here: the game calls
 * Rotation.register on its activity with a listener, and Rotation.destroy when it ends.
 * Robolectric's shadows play the phone: the rotation sensor, the headset's dock broadcasts and
 * the sys.hmt.connected property. Run with: mvn test -Dtest=RotationExample
 */
@RunWith(RobolectricTestRunner.class)
public class RotationExample {
	public static final String ACTION_DOCK = "com.samsung.intent.action.HMT_CONNECTED";
	public static final String ACTION_UNDOCK = "com.samsung.intent.action.HMT_DISCONNECTED";

	/** A launched activity on a phone with a game rotation vector sensor. */
	public static Activity phone() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		sensors(activity).addSensor(ShadowSensor.newInstance(Sensor.TYPE_GAME_ROTATION_VECTOR));
		return activity;
	}

	public static ShadowSensorManager sensors(Activity activity) {
		return shadowOf((SensorManager) activity.getSystemService(Context.SENSOR_SERVICE));
	}

	/** The sensor reports x, y, z, w to whoever listens. */
	public static void read(Activity activity, float x, float y, float z, float w) {
		Sensor sensor = sensors(activity).getSensorList(Sensor.TYPE_GAME_ROTATION_VECTOR).get(0);
		sensors(activity).sendSensorEventToListeners(
				SensorEventBuilder.newBuilder(sensor, new float[] { x, y, z, w }).build());
	}

	public static void broadcast(Activity activity, String action) {
		activity.sendBroadcast(new Intent(action));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void run() {
		ShadowSystemProperties.override("sys.hmt.connected", "false");
		Activity activity = phone();

		// Unity's part
		Rotation.register(activity, new RotationListener() {
			public void onSensorUpdate(float x, float y, float z, float w) {
				System.out.println("game: onSensorUpdate(" + x + ", " + y + ", " + z + ", " + w + ")");
			}
			public void onDock() {
				System.out.println("game: onDock()");
			}
			public void onUndock() {
				System.out.println("game: onUndock()");
			}
		});

		System.out.println("phone: reading 1 while undocked");
		read(activity, 0.1f, 0.2f, 0.3f, 0.9f);
		System.out.println("phone: dock broadcast");
		broadcast(activity, ACTION_DOCK);
		System.out.println("phone: reading 2 while docked");
		read(activity, 0.4f, 0.5f, 0.6f, 0.5f);
		System.out.println("phone: undock broadcast");
		broadcast(activity, ACTION_UNDOCK);
		System.out.println("phone: reading 3 while undocked");
		read(activity, 0.7f, 0.0f, 0.0f, 0.7f);

		// Unity's part
		Rotation.destroy();
		System.out.println("after destroy: sensor listeners " + sensors(activity).getListeners().size()
				+ ", dock receivers " + shadowOf(activity.getApplication()).getReceiversForIntent(new Intent(ACTION_DOCK)).size());
	}
}
