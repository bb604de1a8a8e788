/*
 * Drives TestActivity end to end. Before each test, launch opens the screen as the launcher would.
 * A StandInController then connects to the app's RFCOMM server and writes packets, and waitFor
 * runs the UI thread's queue until the expected text appears. The six EditText fields and the log
 * TextView are then read through text. InputForwarding.destroy runs after every test.
 */
package com.lorletix.bluetooth.inputreceiver;

import static com.lorletix.bluetooth.inputreceiver.ReceiverExample.launch;
import static com.lorletix.bluetooth.inputreceiver.ReceiverExample.text;
import static com.lorletix.bluetooth.inputreceiver.ReceiverExample.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import com.lorletix.bluetooth.controller.StandInController;
import com.unity.affected.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class TestActivityTest {
	/**
	 * Indexes 0 and 1 are touch x and y, and 2 to 5 are rotation x, y, z and w; field(index) reads
	 * them in this order.
	 */
	private static final int[] FIELDS = { R.id.editText_tx, R.id.editText_ty, R.id.editText_rx,
			R.id.editText_ry, R.id.editText_rz, R.id.editText_rw };

	private ActivityController<TestActivity> mScreen;
	private TestActivity mActivity;

	@Before
	public void open() {
		mScreen = launch();
		mActivity = mScreen.get();
	}

	@After
	public void close() {
		InputForwarding.destroy();
	}

	private String field(int index) {
		return text(mActivity, FIELDS[index]);
	}

	/** The furthest the log can scroll. */
	private static int scrollEnd(ScrollView scroll) {
		// This is positive only when the log text is taller than the ScrollView.
		return scroll.getChildAt(0).getHeight() - scroll.getHeight();
	}

	@Test
	public void openingShowsTheLayoutAndStartsTheServer() throws Exception {
		assertEquals(TestActivity.class.getName(), mActivity.getIntent().getComponent().getClassName());
		for (int id : FIELDS) {
			assertTrue(mActivity.findViewById(id) instanceof EditText);
		}
		ScrollView scroll = mActivity.findViewById(R.id.logcat_scroller);
		assertTrue(scroll.getChildAt(0) instanceof TextView);
		assertEquals(R.id.logcat_output, scroll.getChildAt(0).getId());
		// connect fails when nothing listens
		StandInController.connect();
	}

	@Test
	public void touchPacketShowsTheTouchDividedBy1000() throws Exception {
		StandInController controller = StandInController.connect();
		controller.send(1, 500, -250);
		waitFor(() -> !field(0).isEmpty());
		// Type 1 carries two shorts: 500 and -250 divided by 1000 give 0.5 and -0.25.
		assertEquals("0.5", field(0));
		assertEquals("-0.25", field(1));
		// A packet that arrives in two reads is decoded once whole
		controller.sendSplit(4, 1, -750, 125);
		// Split after byte 4, the first read holds the type byte, the short -750 and one byte of
		// 125; the second holds the remaining five bytes.
		waitFor(() -> field(0).equals("-0.75"));
		assertEquals("0.125", field(1));
	}

	@Test
	public void sensorPacketShowsTheRotationDividedBy1000() throws Exception {
		StandInController.connect().send(0, 707, -1, 0, 1000);
		waitFor(() -> !field(2).isEmpty());
		// Type 0 carries four shorts, so 707, -1, 0 and 1000 become 0.707, -0.001, 0.0 and 1.0.
		assertEquals("0.707", field(2));
		assertEquals("-0.001", field(3));
		assertEquals("0.0", field(4));
		assertEquals("1.0", field(5));
	}

	@Test
	public void eventPacketsAreLoggedByNameAndTheLogScrollsToItsEnd() throws Exception {
		StandInController controller = StandInController.connect();
		controller.sendEvent(0);
		controller.sendEvent(11);
		controller.sendEvent(12);
		controller.sendEvent(-1);
		for (int i = 0; i < 30; i++) {
			controller.sendEvent(2);
		}
		ScrollView scroll = mActivity.findViewById(R.id.logcat_scroller);
		// Thirty-four events each add a line that begins with a newline. Splitting therefore gives
		// a leading empty string plus 34 parts, 35 in all. The wait also holds until the log has
		// scrolled to its end.
		waitFor(() -> text(mActivity, R.id.logcat_output).split("\n").length == 35
				&& scroll.getScrollY() == scrollEnd(scroll));
		// Codes 12 and -1 have no name, so they log as UNKNOWN.
		assertTrue(text(mActivity, R.id.logcat_output).startsWith(
				"\n[0] EVENT_DOWN\n[11] EVENT_GESTURE_DOWN_LONG\n[12] UNKNOWN\n[-1] UNKNOWN\n[2] EVENT_GESTURE_TAP\n"));
		assertTrue(scrollEnd(scroll) > 0);
		assertEquals(scrollEnd(scroll), scroll.getScrollY());
	}

	@Test
	public void unknownTypeIsIgnoredAndTheNextControllerIsServedAfterOneCloses() throws Exception {
		StandInController first = StandInController.connect();
		// Type 7 is neither touch nor sensor, so every field must stay empty. The event sent after
		// it shows in the log once the reader has got past that packet.
		first.send(7, 500, -250, 300, 400);
		first.sendEvent(1);
		waitFor(() -> !text(mActivity, R.id.logcat_output).isEmpty());
		for (int i = 0; i < FIELDS.length; i++) {
			assertEquals("", field(i));
		}
		first.close();

		StandInController.connect().send(1, 100, 200);
		waitFor(() -> !field(0).isEmpty());
		assertEquals("0.1", field(0));
		// A closed connection stops reading rather than repeating its last packet
		assertEquals("\n[1] EVENT_UP", text(mActivity, R.id.logcat_output));
	}

	@Test
	public void closingTheScreenStopsTheServer() throws Exception {
		// The server listens once a controller gets through
		StandInController.connect();
		mScreen.destroy();
		try {
			StandInController.connect().send(1, 500, -250);
		} catch (IOException e) {
			// The app hung up first
		}
		// The pause and idle give any packet that did get through time to reach the field.
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("", field(0));
	}
}
