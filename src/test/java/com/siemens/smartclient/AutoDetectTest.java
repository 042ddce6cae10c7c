/*
 * Tests the profile list's auto-detect button in three cases: no Wi-Fi connection, a Wi-Fi address
 * on a subnet wider than 16 bits, and a scan that finds a listening server. Each case fakes the
 * Wi-Fi connection with joinWifi, clicks the button and checks the resulting toast, alert or
 * dialog. The scan case then adds the found server as a profile through the row's popup menu and
 * checks both the profile list and the row's "already exists" marker.
 */
package com.siemens.smartclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

/**
 * Job 11: auto-detect. The scan runs only in the network namespace that the README's test
 * command makes: a veth interface with 192.0.2.10/24, a second one with 198.18.0.10/15.
 */
@RunWith(RobolectricTestRunner.class)
public class AutoDetectTest {

	@Test
	public void withoutWifiOnlyAToast() {
		// joinWifi is not called here, so the click finds no faked Wi-Fi connection and must stop
		// at the no-WLAN toast.
		SmartClient list = ListFlow.firstRun("").get();
		list.findViewById(R.id.buttonAutoDetect).performClick();
		assertEquals(list.getString(R.string.auto_detect_no_wlan), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void subnetWiderThan16BitsGivesAnAlert() throws IOException {
		SmartClient list = ListFlow.firstRun("").get();
		joinWifi(list, "198.18.0.10");
		list.findViewById(R.id.buttonAutoDetect).performClick();
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(list.getString(R.string.alert_no_network_properties),
				shadowOf(alert).getMessage().toString());
	}

	@Test
	public void scanFindsTheServerAndAddsItAsProfile() throws Exception {
		SmartClient list = ListFlow.firstRun("").get();
		joinWifi(list, "192.0.2.10");
		try (ServerSocket server = new ServerSocket()) {
			// A real listener on port 5900 of the faked Wi-Fi address gives the scan exactly one
			// open port to find; try-with-resources closes it after the test.
			server.bind(new InetSocketAddress("192.0.2.10", 5900));
			list.findViewById(R.id.buttonAutoDetect).performClick();
			assertEquals("Scan of the Wi-Fi subnet started.", ShadowToast.getTextOfLatestToast());
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			ListView found = AppDriver.find(dialog.getWindow().getDecorView(), ListView.class);
			// Waits up to 20 s in real time, sleeping and idling the main looper in turn so that
			// scan results can post to the dialog's list; a count of 0 means nothing has been
			// found yet.
			long end = System.currentTimeMillis() + 20000;
			while (found.getAdapter().getCount() == 0 && System.currentTimeMillis() < end) {
				Thread.sleep(200);
				AppDriver.idle(100);
			}
			ListAdapter servers = found.getAdapter();
			assertEquals(1, servers.getCount());
			View row = servers.getView(0, null, found);
			assertEquals("192.0.2.10", ((TextView) row.findViewById(R.id.textView)).getText().toString());
			// An empty marker means no stored profile has this address yet; after the add, the
			// rebuilt row must show the already-exists text.
			assertEquals("", ((TextView) row.findViewById(R.id.textViewExists)).getText().toString());

			row.performClick();
			PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
			MenuItem add = menu.getMenu().getItem(0);
			assertEquals(list.getString(R.string.auto_detect_dialog_submenu_add_profile), add.getTitle());
			// Calls the popup's listener with its first item, as a tap on "add profile" would.
			shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(add);
			AppDriver.idle(10);

			ListView profiles = list.findViewById(R.id.connectionListView);
			EncryptedConnectionBean added = (EncryptedConnectionBean) profiles.getAdapter().getItem(0);
			assertEquals("192.0.2.10", added.getAddress());
			assertEquals(5900, added.getPort());
			row = servers.getView(0, null, found);
			assertEquals(list.getString(R.string.auto_detect_dialog_already_exists),
					((TextView) row.findViewById(R.id.textViewExists)).getText().toString());
			// The positive button must close the scan dialog.
			dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			AppDriver.idle(10);
			assertTrue(!dialog.isShowing());
		}
	}

	/**
	 * Fails early, with a hint, when the address belongs to no local interface; only then does it
	 * fake the Wi-Fi connection info with that address.
	 */
	private static void joinWifi(Context context, String address) throws IOException {
		// No scan may leave the test's own network namespace.
		assertNotNull("run in the README's network namespace",
				NetworkInterface.getByInetAddress(InetAddress.getByName(address)));
		WifiManager wifi = (WifiManager) context.getApplicationContext()
				.getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setInetAddress(InetAddress.getByName(address));
		shadowOf(wifi).setConnectionInfo(info);
	}
}
