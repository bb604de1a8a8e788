package com.lorletix.bluetooth.inputreceiver;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.lorletix.bluetooth.controller.StandInController;
import com.unity.affected.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * The app's start: launches TestActivity as the launcher does, lets the stand-in controller send
 * a touch, a sensor and two event packets, prints what the screen shows, then closes it.
 * Run with: mvn test -Dtest=ReceiverExample
 */
@RunWith(RobolectricTestRunner.class)
public class ReceiverExample {

	/** The launcher's intent for this app, which the manifest resolves to TestActivity. */
	public static ActivityController<TestActivity> launch() {
		Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.unity.affected");
		return Robolectric.buildActivity(TestActivity.class, intent).setup();
	}

	/** Runs the UI thread's queue, 50 ms at a time, until done holds or five seconds pass. */
	public static void waitFor(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		}
	}

	public static String text(TestActivity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void run() throws Exception {
		ActivityController<TestActivity> screen = launch();
		TestActivity activity = screen.get();

		StandInController controller = StandInController.connect();
		controller.send(1, 500, -250);
		controller.send(0, 100, -200, 300, 900);
		controller.sendEvent(2);
		controller.sendEvent(99);
		waitFor(() -> text(activity, R.id.logcat_output).contains("UNKNOWN"));

		System.out.println("touch x:    " + text(activity, R.id.editText_tx));
		System.out.println("touch y:    " + text(activity, R.id.editText_ty));
		System.out.println("rotation x: " + text(activity, R.id.editText_rx));
		System.out.println("rotation y: " + text(activity, R.id.editText_ry));
		System.out.println("rotation z: " + text(activity, R.id.editText_rz));
		System.out.println("rotation w: " + text(activity, R.id.editText_rw));
		System.out.println("log:" + text(activity, R.id.logcat_output));

		controller.close();
		screen.destroy();
	}
}
