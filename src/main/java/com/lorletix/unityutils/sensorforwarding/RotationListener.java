/*
 * Gets rotation quaternions from Rotation while undocked, plus every dock change.
 */
package com.lorletix.unityutils.sensorforwarding;

public interface RotationListener {

	void onSensorUpdate(float x, float y, float z, float w);
	
	void onDock();
	void onUndock();

}
