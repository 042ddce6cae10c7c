/*
 * Creates and migrates the SQLite schema for the CONNECTION table, which holds saved connection
 * settings. A new file gets the full schema at version 4. Older files get the upgrade steps in
 * order, so every step after the stored version runs once. The column-adding steps first check
 * whether the column exists, so running them again does no harm. A target version above 4 drops
 * and recreates the table, which discards all stored rows.
 */
package com.siemens.smartclient;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class VncDatabase extends SQLiteOpenHelper {

	static final int DBV_1_0_0 = 1;
	static final int DBV_1_0_5 = 2;
	static final int DBV_1_1_0 = 3;
	static final int DBV_1_2_0 = 4;

	public VncDatabase(Context context) {
		// SQLiteOpenHelper calls onCreate for a new file and onUpgrade when the stored version is
		// lower than this value (4).
		super(context, "smartclient.db", null, DBV_1_2_0);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		String sql = "CREATE TABLE CONNECTION (_ID INTEGER PRIMARY KEY AUTOINCREMENT,NICKNAME TEXT,ADDRESS TEXT,PORT INTEGER,PASSWORD TEXT,COLORMODEL TEXT,ORIENTATION INTEGER,PICTUREPATH TEXT,DEVICELAYOUT INTEGER,VIEWONLY INTEGER,ENFORCE_ENCRYPTION INTEGER,CERTIFICATE BLOB,IV BLOB)";
		db.execSQL(sql);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

		// upgrade
		if (newVersion <= DBV_1_2_0) {
			if (oldVersion < DBV_1_1_0) {
				// For example, oldVersion 2 skips upgradeTo_1_0_5 but still runs the 1.1.0 and
				// 1.2.0 steps.
				if (oldVersion < DBV_1_0_5) {
					upgradeTo_1_0_5(db);
				}
				upgradeTo_1_1_0(db);
			}
			upgradeTo_1_2_0(db);
		} else {

			db.execSQL("DROP TABLE IF EXISTS CONNECTION");
			// new table
			String connectionSql = "CREATE TABLE CONNECTION (_ID INTEGER PRIMARY KEY AUTOINCREMENT,NICKNAME TEXT,ADDRESS TEXT,PORT INTEGER,PASSWORD TEXT,COLORMODEL TEXT,ORIENTATION INTEGER,PICTUREPATH TEXT,DEVICELAYOUT INTEGER,VIEWONLY INTEGER,ENFORCE_ENCRYPTION INTEGER,CERTIFICATE BLOB,IV BLOB)";
			db.execSQL(connectionSql);
		}
	}

	/**
	 * Adds the ENFORCE_ENCRYPTION and CERTIFICATE columns if they are missing.
	 */
	public void upgradeTo_1_0_5(SQLiteDatabase db) {
		// LIMIT 0,1 reads at most one row, but the cursor still lists every column, even when the
		// table is empty, so getColumnIndex returns -1 only for a column that is missing.
		Cursor c = db.rawQuery("SELECT * FROM CONNECTION LIMIT 0,1", null);
		int columnEnforeEncryptionIndex = c
				.getColumnIndex("ENFORCE_ENCRYPTION");
		int columnCertificateIndex = c
				.getColumnIndex("CERTIFICATE");

		if (columnEnforeEncryptionIndex == -1) {
			// Rows that already exist get 0 for this new column.
			db.execSQL("ALTER TABLE CONNECTION ADD COLUMN ENFORCE_ENCRYPTION INTEGER DEFAULT 0");
		}
		if (columnCertificateIndex == -1) {
			db.execSQL("ALTER TABLE CONNECTION ADD COLUMN CERTIFICATE BLOB");
		}

		c.close();
	}

	/**
	 * Adds the IV column if it is missing; existing rows get a null IV.
	 */
	public void upgradeTo_1_1_0(SQLiteDatabase db) {
		Cursor c = db.rawQuery("SELECT * FROM CONNECTION LIMIT 0,1", null);
		int index = c.getColumnIndex("IV");
		if (index == -1) {
			db.execSQL("ALTER TABLE CONNECTION ADD COLUMN IV BLOB");
		}

		c.close();
	}

	/**
	 * Sets the color model of every connection to 32 bit.
	 */
	public void upgradeTo_1_2_0(SQLiteDatabase db) {
		ContentValues content = new ContentValues();
		content.put("COLORMODEL",
				COLORMODEL.C32bit.nameString());
		// A null where clause updates every row.
		db.update("CONNECTION", content, null, null);
	}

}
