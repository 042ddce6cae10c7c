package com.siemens.smartclient;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.siemens.db.DBRecord;

import java.util.List;

/**
 * One connection row as the releases before the app password stored it: address and the other
 * columns in plain text, the password encrypted under the Wi-Fi MAC seed (see
 * EncodeDecodeAES.decryptOldData), no IV. Utils.changingEncryptionSeed reads these rows once and
 * writes them back as EncryptedConnectionBean rows.
 */
public class ConnectionBean extends DBRecord {

	/**
	 * Get the table name of this class
	 */
	@Override
	public String getTableName() {
		return EncryptedConnectionBean.TABLE_NAME;
	}

	/**
	 * Get the name of the index column
	 */
	@Override
	public String getIndex() {
		return EncryptedConnectionBean.COLUMN_ID;
	}

	/**
	 * Fills a list with the rows of the table as they are stored, nothing decrypted
	 * @param database The Database
	 * @return true on success, false on error (the list may then be partly filled)
	 */
	public static boolean fillList(SQLiteDatabase database, List<ConnectionBean> dbList) {
		try {
			dbList.clear();
			Cursor cur = database.query(EncryptedConnectionBean.TABLE_NAME,
					null, null, null, null, null, EncryptedConnectionBean.COLUMN_ID);

			cur.moveToFirst();
			while (cur.isAfterLast() == false) {
				ConnectionBean rec = new ConnectionBean();
				DatabaseUtils.cursorRowToContentValues(cur, rec.getValues());
				dbList.add(rec);
				cur.moveToNext();
			}
			cur.close();
			return true;
		} catch (SQLiteException ex) {
			return false;
		}
	}
}
