/*
 * Checks how Rotation forwards a phone's rotation readings and dock state to a RotationListener.
 * mListener turns each callback into a string in mCalls, so a test compares the whole ordered
 * sequence with one list. RotationExample's helpers build the phone, send readings and broadcast
 * dock and undock. Rotation.destroy runs after each test so that no registration carries into the
 * next one.
 */
package com.lorletix.unityutils.sensorforwarding;

import static com.lorletix.unityutils.sensorforwarding.RotationExample.ACTION_DOCK;
import static com.lorletix.unityutils.sensorforwarding.RotationExample.ACTION_UNDOCK;
import static com.lorletix.unityutils.sensorforwarding.RotationExample.broadcast;
import static com.lorletix.unityutils.sensorforwarding.RotationExample.phone;
import static com.lorletix.unityutils.sensorforwarding.RotationExample.read;
import static com.lorletix.unityutils.sensorforwarding.RotationExample.sensors;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemProperties;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RotationTest {
	private final List<String> mCalls = new ArrayList<>();

	private final RotationListener mListener = new RotationListener() {
		public void onSensorUpdate(float x, float y, float z, float w) {
			// Concatenating floats gives 0.1 for 0.1f and 2.0 for 2, and the expected lists rely
			// on this.
			mCalls.add(x + " " + y + " " + z + " " + w);
		}
		public void onDock() {
			mCalls.add("dock");
		}
		public void onUndock() {
			mCalls.add("undock");
		}
	};

	@After
	public void destroy() {
		Rotation.destroy();
	}

	private boolean hasReceiver(Activity activity) {
		return shadowOf(activity.getApplication()).hasReceiverForIntent(new Intent(ACTION_DOCK));
	}

	@Test
	public void tellsTheStateAtOnceAndForwardsReadingsWhileUndocked() {
		ShadowSystemProperties.override("sys.hmt.connected", "false");
		Activity activity = phone();
		Rotation.register(activity, mListener);
		read(activity, 0.1f, 0.2f, 0.3f, 0.9f);
		// Register reports the state at once, as undock because the property is false, before any
		// reading arrives.
		assertEquals(List.of("undock", "0.1 0.2 0.3 0.9"), mCalls);
	}

	@Test
	public void dockStopsReadingsAndUndockBringsThemBack() {
		// Docked when the property is unset
		Activity activity = phone();
		Rotation.register(activity, mListener);
		read(activity, 1, 1, 1, 1);
		broadcast(activity, ACTION_UNDOCK);
		read(activity, 2, 2, 2, 2);
		broadcast(activity, ACTION_DOCK);
		read(activity, 3, 3, 3, 3);
		broadcast(activity, ACTION_UNDOCK);
		read(activity, 4, 4, 4, 4);
		// Readings 1 and 3 come while docked and are dropped; only 2 and 4, read after an undock,
		// reach the listener.
		assertEquals(List.of("dock", "undock", "2.0 2.0 2.0 2.0", "dock", "undock", "4.0 4.0 4.0 4.0"), mCalls);
	}

	@Test
	public void vrOnlyAppGetsNoSensorAndNoReceiver() {
		Activity activity = phone();
		Bundle vrOnly = new Bundle();
		vrOnly.putString("com.samsung.android.vr.application.mode", "vr_only");
		// The vr_only entry, no metadata at all and an empty bundle must each leave both the
		// sensor and the dock receiver unregistered. Calling destroy between cases starts each one
		// fresh.
		for (Bundle metaData : new Bundle[] { vrOnly, null, new Bundle() }) {
			shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName())
					.applicationInfo.metaData = metaData;
			Rotation.register(activity, mListener);
			assertTrue(sensors(activity).getListeners().isEmpty());
			assertTrue(!hasReceiver(activity));
			Rotation.destroy();
		}
	}

	@Test
	public void destroyUnregistersTheSensorAndTheReceiver() {
		ShadowSystemProperties.override("sys.hmt.connected", "false");
		Activity activity = phone();
		Rotation.register(activity, mListener);
		// Both are confirmed present first, so the checks after destroy show that they were
		// removed.
		assertTrue(!sensors(activity).getListeners().isEmpty() && hasReceiver(activity));
		Rotation.destroy();
		assertTrue(sensors(activity).getListeners().isEmpty());
		assertTrue(!hasReceiver(activity));
	}
}
