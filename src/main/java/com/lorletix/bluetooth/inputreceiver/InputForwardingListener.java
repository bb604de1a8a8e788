/*
 * Gets decoded packets from InputForwarding, called on each client's reading thread.
 */
package com.lorletix.bluetooth.inputreceiver;

public interface InputForwardingListener {

	void onSensor(int rotX, int rotY, int rotZ, int rotW);
	void onEvent(int evt);
	void onTouch(float x, float y);

}
