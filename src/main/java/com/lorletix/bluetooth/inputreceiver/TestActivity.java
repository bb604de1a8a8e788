/*
 * A test screen that starts the Bluetooth input server when created and stops it when destroyed.
 * It shows the latest touch and rotation values in six text fields and adds each event to a
 * scrolling log. Callbacks come on background threads, so they store values in fields and hand the
 * view updates to the UI thread.
 */
package com.lorletix.bluetooth.inputreceiver;

import android.app.Activity;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import com.unity.affected.R;

public class TestActivity extends Activity {

	
	/**
	 * Written by listener callbacks on reading threads and read by mUpdater on the UI thread.
	 */
	private float mLatestTouchX;
	private float mLatestTouchY;
	private float mLatestRotationX;
	private float mLatestRotationY;
	private float mLatestRotationZ;
	private float mLatestRotationW;
	private Runnable mUpdater = new Runnable() {
		
		// Reused on every refresh so floats are formatted into a char array without creating a new
		// String each time.
		private final char[] mChars = new char[16];
		private final StringBuilder mStringBuilder = new StringBuilder(16);
		private void setText(EditText view, float f) {
			mStringBuilder.setLength(0);
			mStringBuilder.append(f);
			mStringBuilder.getChars(0, mStringBuilder.length(), mChars, 0);
			view.setText(mChars, 0, mStringBuilder.length());
		}

		// Rewrites all six fields on every run, so a touch update also refreshes the rotation
		// fields.
		public void run() {
			setText(findViewById(R.id.editText_tx), mLatestTouchX);
			setText(findViewById(R.id.editText_ty), mLatestTouchY);
			setText(findViewById(R.id.editText_rx), mLatestRotationX);
			setText(findViewById(R.id.editText_ry), mLatestRotationY);
			setText(findViewById(R.id.editText_rz), mLatestRotationZ);
			setText(findViewById(R.id.editText_rw), mLatestRotationW);
					
		}
	};

	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.back_button);
		
		InputForwarding.init(new InputForwardingListener() {
			
			@Override
			public void onSensor(int rotX, int rotY, int rotZ, int rotW) {
				// Rotation values come scaled by 1000 like touch values; for example, 707 becomes
				// 0.707.
				mLatestRotationX = rotX / 1000.0f;
				mLatestRotationY = rotY / 1000.0f;
				mLatestRotationZ = rotZ / 1000.0f;
				mLatestRotationW = rotW / 1000.0f;
				
				// The same Runnable is posted each time and reads the fields when it runs, so it
				// always shows the newest values.
				runOnUiThread(mUpdater);
			}

			@Override
			public void onEvent(final int evt) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						TextView logcatOutput = findViewById(R.id.logcat_output);
						logcatOutput.setText( logcatOutput.getText() + "\n[" + evt + "] " + getReadableEvent(evt) );
						
					}
				});
				
				// The 50 ms delay gives the line appended on the UI thread time to be laid out
				// before the view scrolls to the bottom of its child.
				final ScrollView scroll = findViewById(R.id.logcat_scroller);
				scroll.postDelayed(new Runnable()
				{
				    public void run()
				    {
				        scroll.scrollTo(0, scroll.getChildAt(0).getBottom());
				    }
				}, 50L);
			}

			@Override
			public void onTouch(float touchX, float touchY) {
				mLatestTouchX = touchX;
				mLatestTouchY = touchY;
				
				runOnUiThread(mUpdater);
				
			}
		});
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		// Stop listening
		InputForwarding.destroy();
	}

	private String getReadableEvent(int evt) {
		// Event codes index EVENT_READABLE directly: 0 to 11 map to names, and values such as -1
		// or 12 give UNKNOWN.
		if (evt < 0 || evt >= EVENT_READABLE.length) {
			return "UNKNOWN";
		}
		return EVENT_READABLE[evt];
	}
	
	private static final String[] EVENT_READABLE = new String[] {
		"EVENT_DOWN",
		"EVENT_UP",
		"EVENT_GESTURE_TAP",
	    "EVENT_GESTURE_LEFT",
	    "EVENT_GESTURE_RIGHT",
	    "EVENT_GESTURE_UP",
	    "EVENT_GESTURE_DOWN",
	    "EVENT_GESTURE_TAP_LONG",
	    "EVENT_GESTURE_LEFT_LONG",
	    "EVENT_GESTURE_RIGHT_LONG",
	    "EVENT_GESTURE_UP_LONG",
	    "EVENT_GESTURE_DOWN_LONG",
	};
}
