/*
 * Checks that, with the check-connections preference on, the profile list shows a green LED for a
 * profile whose port listens and a yellow one for a profile whose port does not. Two profiles on
 * loopback are stored, the preference is set, and a new list activity is then built that must show
 * both LEDs.
 */
package com.siemens.smartclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.net.InetAddress;
import java.net.ServerSocket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.preference.PreferenceManager;
import android.widget.ImageView;
import android.widget.ListView;


/** Job 10: the status LEDs of the profile list, with check connections on. */
@RunWith(RobolectricTestRunner.class)
public class ConnectionStatusTest {

	@Test
	public void ledsTellOpenFromClosedPorts() throws Exception {
		SmartClient first = ListFlow.firstRun("").get();
		try (ServerSocket open = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
				ServerSocket closing = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
			// Binding and then closing the socket yields a port number on which nothing listens
			// any more.
			int closedPort = closing.getLocalPort();
			closing.close();
			ListFlow.store(first, ListFlow.profile(first.getEncryptionKey(), "A open", "127.0.0.1", open.getLocalPort(), ""));
			ListFlow.store(first, ListFlow.profile(first.getEncryptionKey(), "B closed", "127.0.0.1", closedPort, ""));
			PreferenceManager.getDefaultSharedPreferences(first).edit()
					.putBoolean(SmartClient.CHECK_CON, true).commit();

			// Built only after the profiles and the preference are stored, so that it starts with
			// both in place.
			SmartClient list = new ListFlow().get();
			ListView rows = list.findViewById(R.id.connectionListView);
			int[] wanted = { R.drawable.led_green, R.drawable.led_yellow };
			long end = System.currentTimeMillis() + 15000;
			boolean seen = false;
			// Polls for up to 15 s, idling the main looper so that results from the background
			// checks can reach the rows; seen becomes true only when both rows exist and each
			// shows its wanted LED.
			while (!seen && System.currentTimeMillis() < end) {
				AppDriver.idle(500);
				Thread.sleep(100);
				seen = rows.getChildCount() == 2;
				for (int i = 0; seen && i < 2; i++) {
					seen = led(rows, i) == wanted[i];
				}
			}
			assertEquals(2, rows.getChildCount());
			assertEquals("open port: green", R.drawable.led_green, led(rows, 0));
			assertEquals("closed port: yellow", R.drawable.led_yellow, led(rows, 1));
			assertTrue(seen);
		}
	}

	/**
	 * Reads the resource id that the row's LED drawable was created from.
	 */
	private static int led(ListView rows, int i) {
		ImageView led = rows.getChildAt(i).findViewById(R.id.connectionLED);
		return shadowOf(led.getDrawable()).getCreatedFromResId();
	}
}
