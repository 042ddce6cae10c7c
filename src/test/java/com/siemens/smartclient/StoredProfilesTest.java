/*
 * Checks the storage rules that profiles rely on. Profiles are written through
 * EncryptedConnectionBean into VncDatabase and read back through fillList under the static
 * ENCRYPTION_KEY, which every getter uses to decrypt. The tests cover the column format,
 * re-encryption under a new key and IV, lookup by id, and the upgrade of version 1 to 3 database
 * files built by hand. The last test seeds a version-2 row whose password is encrypted with a key
 * taken from a faked Wi-Fi MAC, then checks the row after a first run with a new app password.
 */
package com.siemens.smartclient;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.preference.PreferenceManager;

/**
 * The rules the profile jobs rest on: encrypted columns, re-encryption under a new key, the
 * database upgrades and the migration of rows that releases before the app password wrote.
 */
@RunWith(RobolectricTestRunner.class)
public class StoredProfilesTest {

	/**
	 * The application context, which owns both the database file and the preferences.
	 */
	private final Context app = RuntimeEnvironment.getApplication();

	/**
	 * 32-byte keys and a 16-byte IV, filled with constant bytes so that ciphertext can be checked
	 * outside the bean.
	 */
	private static final byte[] KEY = filled(32, 7);
	private static final byte[] OTHER_KEY = filled(32, 8);
	private static final byte[] IV = filled(16, 3);
	/**
	 * A short blob that the certificate column must return byte for byte.
	 */
	private static final byte[] CERTIFICATE = { 48, -126, 1, 10 };

	private static byte[] filled(int length, int value) {
		byte[] bytes = new byte[length];
		Arrays.fill(bytes, (byte) value);
		return bytes;
	}

	private ArrayList<EncryptedConnectionBean> rows(byte[] key) {
		ArrayList<EncryptedConnectionBean> rows = new ArrayList<EncryptedConnectionBean>();
		// The getters decrypt with this static key, so it must be set before rows are read; it
		// stays set for any later test.
		EncryptedConnectionBean.ENCRYPTION_KEY = key;
		EncryptedConnectionBean.fillList(new VncDatabase(app).getReadableDatabase(), rows);
		return rows;
	}

	private void insert(String nickname, String address, String password, byte[] certificate) {
		// An explicit IV lets the test decrypt the stored column itself.
		EncryptedConnectionBean bean = new EncryptedConnectionBean(KEY, IV);
		bean.setNickname(nickname);
		bean.setAddress(address);
		bean.setPassword(password);
		bean.setPort(5901);
		bean.setEnforceEncryption(true);
		bean.setOrientationPreferences(2);
		bean.setCertificate(certificate);
		bean.insertDatabase(new VncDatabase(app).getWritableDatabase());
	}

	@Test
	public void encryptedColumnsRoundTripEmptyStaysEmptyWrongKeyReadsEmpty() throws Exception {
		insert("Full", "192.0.2.1", "pässwort", CERTIFICATE);
		// Empty strings and a null certificate test the empty cases.
		insert("Empty", "", "", null);

		ArrayList<EncryptedConnectionBean> rows = rows(KEY);
		// The list returns Empty before Full, which is not the order of insertion.
		EncryptedConnectionBean empty = rows.get(0), full = rows.get(1);
		// An empty value is stored as an empty string, not as ciphertext.
		assertEquals("", empty.getValues().getAsString("ADDRESS"));
		assertEquals("", empty.getAddress());
		assertEquals("", empty.getPassword());

		String stored = full.getValues().getAsString("PASSWORD");
		// Recomputes the stored format independently: Base64 of AES/CBC/PKCS5Padding under KEY and
		// IV, decoded as UTF-8 so the umlaut survives.
		Cipher cbc = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cbc.init(Cipher.DECRYPT_MODE, new SecretKeySpec(KEY, "AES"), new IvParameterSpec(IV));
		assertEquals("Base64 of AES/CBC/PKCS5Padding", "pässwort",
				new String(cbc.doFinal(Base64.getDecoder().decode(stored)), StandardCharsets.UTF_8));
		assertEquals("192.0.2.1", full.getAddress());
		assertEquals("pässwort", full.getPassword());
		assertArrayEquals(CERTIFICATE, full.getCertificate());
		assertEquals(5901, full.getPort());

		// Under the wrong key the getters return "" and a null certificate rather than throwing.
		EncryptedConnectionBean.ENCRYPTION_KEY = OTHER_KEY;
		assertEquals("", full.getAddress());
		assertEquals("", full.getPassword());
		assertNull(full.getCertificate());
	}

	@Test
	public void reEncryptConnectionBeanMovesARowToTheNewKeyWithANewIv() {
		insert("Full", "192.0.2.1", "pw", CERTIFICATE);
		insert("NoPassword", "192.0.2.2", "", null);

		VncDatabase database = new VncDatabase(app);
		// One holder, keyed with OTHER_KEY, is reused for every row's update.
		EncryptedConnectionBean record = new EncryptedConnectionBean(OTHER_KEY);
		for (EncryptedConnectionBean row : rows(KEY)) {
			// Decrypts the row's values with KEY and re-encrypts them with OTHER_KEY; reading back
			// under OTHER_KEY below proves the argument order.
			EncryptedConnectionBean moved = record.reEncryptConnectionBean(row.getValues(), OTHER_KEY, KEY, false);
			record.copyFrom(moved.getValues());
			// updateDatabase returns true for each row it writes back.
			assertTrue(record.updateDatabase(database.getWritableDatabase()));
		}

		ArrayList<EncryptedConnectionBean> rows = rows(OTHER_KEY);
		assertEquals(2, rows.size());
		EncryptedConnectionBean full = rows.get(0), noPassword = rows.get(1);
		// Re-encryption draws a new IV instead of reusing the old one.
		assertFalse(Arrays.equals(IV, full.getIV()));
		assertEquals("192.0.2.1", full.getAddress());
		assertEquals("pw", full.getPassword());
		assertArrayEquals(CERTIFICATE, full.getCertificate());
		assertEquals(5901, full.getPort());
		assertTrue(full.getEnforceEncryption());
		assertEquals(2, full.getOrientationPreferences());
		assertEquals("192.0.2.2", noPassword.getAddress());
		assertEquals("", noPassword.getPassword());
		// After re-encryption a missing certificate reads as an empty array, not null.
		assertArrayEquals(new byte[0], noPassword.getCertificate());
	}

	@Test
	public void readDatabaseFillsTheRecordOfItsKeyAndFailsForAKeyWithoutARow() {
		insert("Full", "192.0.2.1", "pw", CERTIFICATE);
		SQLiteDatabase database = new VncDatabase(app).getReadableDatabase();
		EncryptedConnectionBean record = new EncryptedConnectionBean(KEY);
		// Id 1 is the only row, so the lookup succeeds.
		record.set_Id(1);
		assertTrue(record.readDatabase(database));
		assertEquals("192.0.2.1", record.getAddress());
		record.set_Id(2);
		// No row with id 2 exists, so the lookup fails and the record keeps the values it already
		// held.
		assertFalse(record.readDatabase(database));
		assertEquals("192.0.2.1", record.getAddress());
	}

	/** The CONNECTION table of database version 1 (1.0.0), 2 (1.0.5) and 3 (1.1.0). */
	private static final String[] OLD_TABLES = {
			"CREATE TABLE CONNECTION (_ID INTEGER PRIMARY KEY AUTOINCREMENT,NICKNAME TEXT,ADDRESS TEXT,"
					+ "PORT INTEGER,PASSWORD TEXT,COLORMODEL TEXT,ORIENTATION INTEGER,PICTUREPATH TEXT,"
					+ "DEVICELAYOUT INTEGER,VIEWONLY INTEGER",
			",ENFORCE_ENCRYPTION INTEGER,CERTIFICATE BLOB", ",IV BLOB" };

	/** A database file as the release with the given database version left it, with one row. */
	private void oldDatabase(int version, String password) {
		// Version n joins the first n fragments; for example, version 3 gets the base columns plus
		// ENFORCE_ENCRYPTION, CERTIFICATE and IV.
		String sql = OLD_TABLES[0];
		for (int i = 1; i < version; i++) {
			sql += OLD_TABLES[i];
		}
		// The database directory may not exist before the first open.
		app.getDatabasePath("smartclient.db").getParentFile().mkdirs();
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("smartclient.db"), null);
		// The fragments leave the column list open, so the closing parenthesis is added here.
		db.execSQL(sql + ")");
		ContentValues row = new ContentValues();
		row.put("NICKNAME", "Old");
		row.put("ADDRESS", "192.0.2.3");
		// Port and flags go in as strings, so the upgrade has to handle text in these columns.
		row.put("PORT", "5902");
		row.put("PASSWORD", password);
		row.put("COLORMODEL", "C256");
		row.put("ORIENTATION", 1);
		row.put("PICTUREPATH", "");
		row.put("DEVICELAYOUT", "true");
		row.put("VIEWONLY", "false");
		// ENFORCE_ENCRYPTION only exists in version 2 and later tables.
		if (version >= 2) {
			row.put("ENFORCE_ENCRYPTION", "false");
		}
		db.insert("CONNECTION", null, row);
		// The stored version makes VncDatabase run its upgrade on the next open.
		db.setVersion(version);
		db.close();
	}

	@Test
	public void onUpgradeFromVersions1To3AddsColumnsAndSets32BitColour() {
		for (int version = 1; version <= 3; version++) {
			oldDatabase(version, "");
			// Opening runs the upgrade up to DBV_1_2_0.
			SQLiteDatabase db = new VncDatabase(app).getWritableDatabase();
			assertEquals(VncDatabase.DBV_1_2_0, db.getVersion());
			Cursor c = db.rawQuery("SELECT NICKNAME,COLORMODEL,ENFORCE_ENCRYPTION,CERTIFICATE,IV FROM CONNECTION", null);
			assertTrue(c.moveToFirst());
			assertEquals("Old", c.getString(0));
			// Every old colour model becomes 32-bit colour.
			assertEquals("from version " + version, COLORMODEL.C32bit.nameString(), c.getString(1));
			// The added CERTIFICATE and IV columns are null in the old row.
			assertTrue(c.isNull(3) && c.isNull(4));
			c.close();
			db.close();
			// Deleted so that the next version starts from a fresh file.
			app.deleteDatabase("smartclient.db");
		}
	}

	@Test
	public void firstRunAfterUpdateMigratesAPasswordEncryptedUnderTheMacSeed() throws Exception {
		// The faked MAC is the seed for the old encryption key.
		WifiInfo wifi = ShadowWifiInfo.newInstance();
		shadowOf(wifi).setMacAddress("00:1b:1b:12:34:56");
		shadowOf(app.getSystemService(WifiManager.class)).setConnectionInfo(wifi);
		Cipher ecb = Cipher.getInstance("AES/ECB/PKCS5Padding");
		// The first 16 characters of the MAC string give a 16-byte AES key, used in ECB mode with
		// no IV.
		ecb.init(Cipher.ENCRYPT_MODE, new SecretKeySpec("00:1b:1b:12:34:5".getBytes(StandardCharsets.UTF_8), "AES"));
		// A version-2 file whose password column holds Base64 of that ciphertext.
		oldDatabase(2, Base64.getEncoder().encodeToString(ecb.doFinal("oldpw".getBytes(StandardCharsets.UTF_8))));
		// A stored version code of 7 makes the next start treat the run as an update.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putInt(SmartClient.VERSION_CODE, 7).commit();

		// The first run with app password "new" migrates the row to the new key.
		ListFlow flow = ListFlow.firstRun("new");

		// The row shows with its nickname and address, so it decrypted after the migration.
		assertEquals("Old 192.0.2.3", flow.shown());
		EncryptedConnectionBean migrated = rows(flow.get().getEncryptionKey()).get(0);
		// The address column now holds ciphertext instead of plain text.
		assertNotEquals("192.0.2.3", migrated.getValues().getAsString("ADDRESS"));
		assertEquals(16, migrated.getIV().length);
		assertEquals("oldpw", migrated.getPassword());
		assertEquals(5902, migrated.getPort());
		// The old text "true" is read back as a boolean true.
		assertTrue(migrated.getDeviceLayout());
		assertEquals(1, migrated.getOrientationPreferences());
		// The migration records version code 9.
		assertEquals(9, PreferenceManager.getDefaultSharedPreferences(app).getInt(SmartClient.VERSION_CODE, 0));
	}
}
