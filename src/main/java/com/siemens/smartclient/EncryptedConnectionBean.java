package com.siemens.smartclient;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.siemens.db.DBRecord;
import com.siemens.db.EncodeDecodeAES;

import java.util.List;

/**
 * Representation of one database entry (one connection)
 * 
 */
public class EncryptedConnectionBean extends DBRecord {

	/**
	 * Shared by every instance. Each constructor overwrites it, so creating a bean with another
	 * key changes the key that all existing beans use in their getters and setters.
	 */
	public static byte[] ENCRYPTION_KEY = null;

	/** Table name */
	public static final String TABLE_NAME = "CONNECTION";
	/** Column names */
	public static final String COLUMN_ID = "_ID";
	public static final String COLUMN_IV = "IV";
	public static final String COLUMN_NICKNAME = "NICKNAME";
	public static final String COLUMN_ADDRESS = "ADDRESS";
	public static final String COLUMN_PORT = "PORT";
	public static final String COLUMN_PASSWORD = "PASSWORD";
	public static final String COLUMN_COLORMODEL = "COLORMODEL";
	public static final String COLUMN_ORIENTATIONPREFERENCES = "ORIENTATION";
	public static final String COLUMN_PICTUREPATH = "PICTUREPATH";
	public static final String COLUMN_DEVICELAYOUT = "DEVICELAYOUT";
	public static final String COLUMN_VIEWONLY = "VIEWONLY";
	public static final String COLUMN_CERTIFICATE = "CERTIFICATE";
	public static final String COLUMN_ENFORCE_ENCRYPTION = "ENFORCE_ENCRYPTION";

	/** Native SQL to create the database table */
	public static final String SQL_ONCREATE = "CREATE TABLE " + TABLE_NAME + " (" + COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT" + "," +
			COLUMN_NICKNAME + " TEXT" + "," +
			COLUMN_ADDRESS + " TEXT" + "," +
			COLUMN_PORT + " INTEGER" + "," +
			COLUMN_PASSWORD + " TEXT" + "," +
			COLUMN_COLORMODEL + " TEXT" + "," +
			COLUMN_ORIENTATIONPREFERENCES + " INTEGER" + "," +
			COLUMN_PICTUREPATH + " TEXT" + "," +
			COLUMN_DEVICELAYOUT + " INTEGER" + "," +
			COLUMN_VIEWONLY + " INTEGER" + "," +
			COLUMN_ENFORCE_ENCRYPTION + " INTEGER" + "," +
			COLUMN_CERTIFICATE + " BLOB" + "," +
			COLUMN_IV + " BLOB" +
			")";

	/** Native SQL to upgrade the database table */
	public static final String SQL_ONUPDATE = "DROP TABLE IF EXISTS " + TABLE_NAME;

	/**
	 * Adds the IV column to a table created before that column existed.
	 */
	public static final String SQL_SP1_1_1 = "ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + COLUMN_IV + " BLOB";

	/**
	 * Existing rows get 0. getEnforceEncryption reads that as false.
	 */
	public static final String SQL_UPDATE_05_1 = "ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + COLUMN_ENFORCE_ENCRYPTION + " INTEGER DEFAULT 0";
	public static final String SQL_UPDATE_05_2 = "ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + COLUMN_CERTIFICATE + " BLOB";
	/** Default values */
	private final String defaultPortNumber = "5900";
	/**
	 * Returned by getColorModel when the stored value is null or empty.
	 */
	private final String defaultColorModel = COLORMODEL.C32bit.nameString();


	/**
	 * Create a new database entry for this class.
	 * Set default values.
	 */
	public EncryptedConnectionBean(final byte[] encryptionKey)
	{
		super();
		// The key must be stored before the null check, because fillList passes the current static
		// key on to each new bean.
		EncryptedConnectionBean.ENCRYPTION_KEY = encryptionKey;

		// With a null key no defaults are put, so the values hold only what a caller or a cursor
		// row adds later.
		if (ENCRYPTION_KEY == null)
			return;

		// These defaults bypass the setters, so nothing is encrypted here. Empty strings are left
		// unencrypted by the setters as well.
		getValues().put(COLUMN_ID, 0);
		getValues().put(COLUMN_IV, 0);
		getValues().put(COLUMN_NICKNAME, "");
		getValues().put(COLUMN_ADDRESS, "");
		getValues().put(COLUMN_PORT, 5900);
		getValues().put(COLUMN_PASSWORD, "");
		getValues().put(COLUMN_COLORMODEL, COLORMODEL.C32bit.nameString());
		getValues().put(COLUMN_ORIENTATIONPREFERENCES, 0);
		getValues().put(COLUMN_PICTUREPATH, "");
		getValues().put(COLUMN_DEVICELAYOUT, false);
		getValues().put(COLUMN_VIEWONLY, false);
		getValues().put(COLUMN_ENFORCE_ENCRYPTION, false);
	}

	public EncryptedConnectionBean(final byte[] encryptionKey, final byte[] IV)
	{
		super();
		EncryptedConnectionBean.ENCRYPTION_KEY = encryptionKey;

		if (ENCRYPTION_KEY == null)
			return;

		// The IV must be set before the setters below, because setAddress, setPassword and
		// setCertificate encrypt with getIV().
		setIV(IV);
		set_Id(0);
		setNickname("");
		setAddress("");
		setPort(5900);
		setPassword("");
		setColorModel(COLORMODEL.C32bit.nameString());
		setOrientationPreferences(0);
		setPicturePath("");
		setDeviceLayout(false);
		setViewOnly(false);
		setEnforceEncryption(false);
	}

	/**
	 * Get the table name of this class
	 */
	@Override
	public String getTableName() {
		return TABLE_NAME;
	}

	/**
	 * Get the name of the index column (used for update / delete)
	 */
	@Override
	public String getIndex() {
		return COLUMN_ID;
	}

	/**
	 * Get the ID of the connection Entry
	 * @return The ID
	 */
	public long get_Id() {
		// Unboxes the stored value, so this throws NullPointerException if the column is absent.
		return getValues().getAsLong(COLUMN_ID);
	}

	/**
	 * Set the ID of the connection Entry
	 * @param val The ID
	 */
	public void set_Id(final long val) {
		getValues().put(COLUMN_ID, val);
	}

	/**
	 * Get the nickname of the connection Entry
	 * @return The nickname
	 */
	public String getNickname() {
		return getValues().getAsString(COLUMN_NICKNAME);
	}

	/**
	 * Set the nickname of the connection Entry
	 * @param val The nickname
	 */
	public void setNickname(final String val) {
		getValues().put(COLUMN_NICKNAME, val);
	}

	/**
	 * Get the address of the connection Entry
	 * @return The address
	 */
	public String getAddress() {
		String result = "";
		// Empty stays empty. Only a non-empty value is treated as ciphertext, and a failed
		// decryption also yields "".
		if (getValues().getAsString(COLUMN_ADDRESS) == null)
			return "";
		if (getValues().getAsString(COLUMN_ADDRESS).compareTo("") != 0)
			try {
				result = EncodeDecodeAES.decrypt(ENCRYPTION_KEY, getValues().getAsString(COLUMN_ADDRESS), getIV());
			} catch (Exception e) {
				e.printStackTrace();
				result = "";
			}
		return result;
	}

	/**
	 * Set the address of the connection Entry
	 * @param val The address
	 */
	public void setAddress(final String val) {
		// Null and "" are both stored as an unencrypted "", which getAddress returns as-is. If
		// encryption throws, the previous value is kept.
		if (val == null)
			getValues().put(COLUMN_ADDRESS, "");
		else if (val.compareTo("") == 0)
			getValues().put(COLUMN_ADDRESS, "");
		else {
			try {
				getValues().put(COLUMN_ADDRESS, EncodeDecodeAES.encrypt(ENCRYPTION_KEY, val, getIV()));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Get the port of the connection Entry
	 * @return The port
	 */
	public int getPort() {
		// The port is stored as a string. A null or unparseable value falls back to 5900, and so
		// does a stored 0.
		int val = 5900;
		final String valStr = getValues().getAsString(COLUMN_PORT);
		try {
			val = Integer.parseInt(valStr);
		} catch (final Exception e) {
			e.printStackTrace();
		}
		if (val == 0)
			val = 5900;

		return val;
	}

	/**
	 * Set the port of the connection Entry (0 selects the default port)
	 * @param val The port
	 */
	public void setPort(final int val) {
		String valStr;
		// 0 selects the default. Any other value, including a negative one, is stored unchanged.
		if (val == 0)
			valStr = defaultPortNumber;
		else
			valStr = Integer.toString(val);

		try {
			getValues().put(COLUMN_PORT, valStr);
		} catch (final Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Get the password of the connection Entry
	 * @return The password
	 */
	public String getPassword() {

		String result = "";
		// Null, empty and undecryptable values all yield "".
		if(getValues().getAsString(COLUMN_PASSWORD) != null && getValues().getAsString(COLUMN_PASSWORD).compareTo("") != 0) 
			try {
				result = EncodeDecodeAES.decrypt(ENCRYPTION_KEY, getValues().getAsString(COLUMN_PASSWORD), getIV());
			} catch (Exception e) {
				e.printStackTrace();
			}
		return result;
	}

	/**
	 * Set the password of the connection Entry
	 * @param val The password
	 */
	public void setPassword(final String val) {
		if (val == null)
			getValues().put(COLUMN_PASSWORD, "");
		else if (val.compareTo("") == 0)
			getValues().put(COLUMN_PASSWORD, "");
		else {
			try {
				getValues().put(COLUMN_PASSWORD, EncodeDecodeAES.encrypt(ENCRYPTION_KEY, val, getIV()));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Get the color model of the connection Entry
	 * @return The color model
	 */
	public String getColorModel() {
		String colorModel = getValues().getAsString(COLUMN_COLORMODEL);
		// Null and empty both fall back to the 32-bit default.
		if (colorModel == null)
			colorModel = defaultColorModel;
		else if (colorModel.compareTo("") == 0)
			colorModel = defaultColorModel;

		return colorModel;
	}

	/**
	 * Set the color model of the connection Entry
	 * @param val The color model
	 */
	public void setColorModel(final String val) {
		getValues().put(COLUMN_COLORMODEL, val);
	}

	/**
	 * Meant to hold an OrientationPreferencesHint value (0, 1 or 2), but the setter accepts any
	 * long. The getter throws NullPointerException if the column is absent.
	 */
	public long getOrientationPreferences() {
		return getValues().getAsLong(COLUMN_ORIENTATIONPREFERENCES);
	}

	public void setOrientationPreferences(long val) {
		getValues().put(COLUMN_ORIENTATIONPREFERENCES, val);
	}

	/**
	 * Get the picture path of the connection Entry
	 * @return The picture path
	 */
	public String getPicturePath() {
		String result  = getValues().getAsString(COLUMN_PICTUREPATH);
		if (result == null || result == "")
			return "";
		else
			return result;	
	}

	/**
	 * Set the picture path of the connection Entry
	 * @param val The picture path
	 */
	public void setPicturePath(final String val) {
		if (val == null)
			getValues().put(COLUMN_PICTUREPATH, "");
		else if (val.compareTo("") == 0)
			getValues().put(COLUMN_PICTUREPATH, "");
		else {
			try {
				getValues().put(COLUMN_PICTUREPATH, val);
			} catch (final Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Get the device layout setting of the connection entry 
	 * @return The device layout setting
	 */
	public boolean getDeviceLayout() {
		// Booleans are stored as "true"/"false" strings. Only a case-insensitive "true" reads as
		// true; null, "0" and "1" all read as false.
		boolean val = false;
		final String valStr = getValues().getAsString(COLUMN_DEVICELAYOUT);
		try {
			val = Boolean.parseBoolean(valStr);
		} catch (final Exception e) {
			e.printStackTrace();
		}
		return val;
	}

	/**
	 * Set the device layout setting of the connection entry 
	 * @param val The device layout setting
	 */
	public void setDeviceLayout(final boolean val) {
		final String valStr = Boolean.toString(val);
		try {
			getValues().put(COLUMN_DEVICELAYOUT, valStr);
		} catch (final Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Get the view only setting of the connection entry 
	 * @return The view only setting
	 */
	public boolean getViewOnly() {
		boolean val = false;
		final String valStr = getValues().getAsString(COLUMN_VIEWONLY);
		try {
			val = Boolean.parseBoolean(valStr);
		} catch (final Exception e) {
			e.printStackTrace();
		}
		return val;
	}

	/**
	 * Set the view only setting of the connection entry 
	 * @param val The view only setting
	 */
	public void setViewOnly(final boolean val) {
		final String valStr = Boolean.toString(val);
		try {
			getValues().put(COLUMN_VIEWONLY, valStr);
		} catch (final Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Get the enforce encryption setting of the connection entry 
	 * @return The enforce encryption setting
	 */
	public boolean getEnforceEncryption() {
		boolean val = false;
		final String valStr = getValues().getAsString(COLUMN_ENFORCE_ENCRYPTION);
		try {
			val = Boolean.parseBoolean(valStr);
		} catch (final Exception e) {
			e.printStackTrace();
		}
		return val;
	}

	/**
	 * Set the enforce encryption setting of the connection entry 
	 * @param val The enforce encryption setting
	 */
	public void setEnforceEncryption(final boolean val) {
		final String valStr = Boolean.toString(val);
		try {
			getValues().put(COLUMN_ENFORCE_ENCRYPTION, valStr);
		} catch (final Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Get the pinned certificate
	 * @return The certificate bytes
	 */
	public byte[] getCertificate() {
		// A missing or SQL NULL column yields an empty array rather than null. A failed decryption
		// yields null.
		byte[] val = null;
		String certStr = null;
		try {
			certStr = getValues().getAsString(COLUMN_CERTIFICATE);
			byte[] ba = getValues().getAsByteArray(COLUMN_CERTIFICATE);
			if (certStr == null) {
				val = "".getBytes();
				return val;
			}
			val = EncodeDecodeAES.decrypt(ENCRYPTION_KEY, ba, getIV());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return val;
	}

	/**
	 * Set the pinned certificate
	 * @param certificate The bytes 
	 */
	public void setCertificate(final byte[] certificate) {
		// A null certificate is stored as an empty string. resetCertificate, by contrast, writes
		// SQL NULL to the database.
		if(certificate == null)
			getValues().put(COLUMN_CERTIFICATE, "");
		else {
			try {
				getValues().put(COLUMN_CERTIFICATE, EncodeDecodeAES.encrypt(ENCRYPTION_KEY, certificate, getIV()));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Returns null when the stored IV is not a byte array, for example the integer 0 put by the
	 * single-argument constructor.
	 */
	public byte[] getIV() {
		return getValues().getAsByteArray(COLUMN_IV);
	}

	/**
	 * Set the initialization vector
	 * @param val The new value
	 */
	public void setIV(final byte[] val) {
		getValues().put(COLUMN_IV, val);
	}

	/**
	 * Clears the certificate only in the database row whose id matches this record. The in-memory
	 * values are left unchanged. Returns true only if at least one row was updated, and false on
	 * SQLiteException.
	 */
	public boolean resetCertificate(SQLiteDatabase database) {
		ContentValues valueList = new ContentValues();
		valueList.putNull(COLUMN_CERTIFICATE); 
		
		boolean result = false;

		try {
			int ret = database.update(getTableName(), valueList, getIndex() + " = " + mValueList.getAsString(getIndex()), null);
			result = ret > 0 ? true : false;
		} catch (SQLiteException e) {
			result = false;
		}

		return result;
	}

	/**
	 * Fills a list with values from the database, ordered by nickname, address and port
	 * @param database The Database
	 * @return true on success, false on error
	 */
	public static boolean fillList(SQLiteDatabase database, List<EncryptedConnectionBean> dbList) {
		// The list is cleared first, so it may be empty or partly filled when this returns false.
		// Rows are copied raw, so encrypted columns stay encrypted until a getter decrypts them
		// with the current static key.
		try {
			dbList.clear();
			Cursor cur = database.query(TABLE_NAME,
					null, null, null, null, null, "NICKNAME,ADDRESS,PORT");

			cur.moveToFirst();
			while (cur.isAfterLast() == false) {
				EncryptedConnectionBean rec = new EncryptedConnectionBean(ENCRYPTION_KEY);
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

	/**
	 * Decrypts the row with the old key and the row's own IV, then re-encrypts into a new bean
	 * using a fresh IV. Creating that bean switches the static key to newEncryptionKey for all
	 * beans.
	 */
	public EncryptedConnectionBean reEncryptConnectionBean(ContentValues cv, byte[] newEncryptionKey, byte[] oldEncryptionKey, boolean isDataEncrypted) {
		EncryptedConnectionBean dbRecordEncrypted = new EncryptedConnectionBean(newEncryptionKey, EncodeDecodeAES.generateIV());

		String address = null;
		byte[] certificate = null;
		String colorModel = defaultColorModel;
		String deviceLayout = "false";
		String enforceEncryption = "false";
		String password = null;
		String picturePath = null;
		String port = defaultPortNumber;
		String viewOnly = "false";		

		final byte[] oldIV = cv.getAsByteArray(EncryptedConnectionBean.COLUMN_IV);		
		// If one decryption fails, the fields after it keep their null defaults, which the setters
		// store as empty.
		try {
			address = EncodeDecodeAES.decrypt(oldEncryptionKey, cv.getAsString(EncryptedConnectionBean.COLUMN_ADDRESS), oldIV);
			if(cv.getAsByteArray(EncryptedConnectionBean.COLUMN_CERTIFICATE) == null)
				certificate = "".getBytes();			
			else
				certificate = EncodeDecodeAES.decrypt(oldEncryptionKey, cv.getAsByteArray(EncryptedConnectionBean.COLUMN_CERTIFICATE), oldIV);

			if(cv.getAsString(EncryptedConnectionBean.COLUMN_PASSWORD).isEmpty())
				password = "";
			else
				password = EncodeDecodeAES.decrypt(oldEncryptionKey, cv.getAsString(EncryptedConnectionBean.COLUMN_PASSWORD), oldIV);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Selects whether these columns were stored encrypted or as plain strings.
		if(isDataEncrypted) {
			try {
				enforceEncryption = EncodeDecodeAES.decrypt(oldEncryptionKey, cv.getAsString(EncryptedConnectionBean.COLUMN_ENFORCE_ENCRYPTION), oldIV);
				deviceLayout = EncodeDecodeAES.decrypt(oldEncryptionKey, cv.getAsString(EncryptedConnectionBean.COLUMN_DEVICELAYOUT), oldIV);
				port = EncodeDecodeAES.decrypt(oldEncryptionKey, cv.getAsString(EncryptedConnectionBean.COLUMN_PORT), oldIV);
				viewOnly = EncodeDecodeAES.decrypt(oldEncryptionKey, cv.getAsString(EncryptedConnectionBean.COLUMN_VIEWONLY), oldIV);
				picturePath = EncodeDecodeAES.decrypt(oldEncryptionKey, cv.getAsString(EncryptedConnectionBean.COLUMN_PICTUREPATH), oldIV);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			enforceEncryption = cv.getAsString(EncryptedConnectionBean.COLUMN_ENFORCE_ENCRYPTION);
			deviceLayout = cv.getAsString(EncryptedConnectionBean.COLUMN_DEVICELAYOUT);
			picturePath = cv.getAsString(EncryptedConnectionBean.COLUMN_PICTUREPATH);
			port = cv.getAsString(EncryptedConnectionBean.COLUMN_PORT);
			viewOnly = cv.getAsString(EncryptedConnectionBean.COLUMN_VIEWONLY);
		}

		if(picturePath == null)
			picturePath = "";
		else if(picturePath.isEmpty())
			picturePath = "";

		// Unboxes the value, so a missing column throws NullPointerException. The same holds for
		// the id, and Integer.parseInt(port) throws on a null or non-numeric port.
		long orientationPref = cv.getAsLong(EncryptedConnectionBean.COLUMN_ORIENTATIONPREFERENCES);
		colorModel = cv.getAsString(EncryptedConnectionBean.COLUMN_COLORMODEL);
		
		dbRecordEncrypted.set_Id(cv.getAsLong(EncryptedConnectionBean.COLUMN_ID));
		dbRecordEncrypted.setNickname(cv.getAsString(EncryptedConnectionBean.COLUMN_NICKNAME));
		dbRecordEncrypted.setAddress(address);
		dbRecordEncrypted.setCertificate(certificate);
		dbRecordEncrypted.setColorModel(colorModel);
		dbRecordEncrypted.setDeviceLayout(Boolean.parseBoolean(deviceLayout));
		dbRecordEncrypted.setEnforceEncryption(Boolean.parseBoolean(enforceEncryption));
		dbRecordEncrypted.setOrientationPreferences(orientationPref);
		dbRecordEncrypted.setPassword(password);
		dbRecordEncrypted.setPicturePath(picturePath);
		dbRecordEncrypted.setPort(Integer.parseInt(port));
		dbRecordEncrypted.setViewOnly(Boolean.parseBoolean(viewOnly));
		return dbRecordEncrypted;
	}

	/**
	 * Encrypts plaintext row values with the current static key and a new IV. Missing boolean,
	 * integer or long columns unbox null and throw NullPointerException.
	 */
	public EncryptedConnectionBean encryptConnectionBean(ContentValues cv) {
		EncryptedConnectionBean dbRecordEncrypted = new EncryptedConnectionBean(EncryptedConnectionBean.ENCRYPTION_KEY, EncodeDecodeAES.generateIV());
		dbRecordEncrypted.set_Id(cv.getAsLong(EncryptedConnectionBean.COLUMN_ID));
		dbRecordEncrypted.setNickname(cv.getAsString(EncryptedConnectionBean.COLUMN_NICKNAME));
		dbRecordEncrypted.setAddress(cv.getAsString(EncryptedConnectionBean.COLUMN_ADDRESS));
		dbRecordEncrypted.setCertificate(cv.getAsByteArray(EncryptedConnectionBean.COLUMN_CERTIFICATE));
		dbRecordEncrypted.setColorModel(cv.getAsString(EncryptedConnectionBean.COLUMN_COLORMODEL));
		dbRecordEncrypted.setDeviceLayout(cv.getAsBoolean(EncryptedConnectionBean.COLUMN_DEVICELAYOUT));
		dbRecordEncrypted.setEnforceEncryption(cv.getAsBoolean(EncryptedConnectionBean.COLUMN_ENFORCE_ENCRYPTION));
		dbRecordEncrypted.setOrientationPreferences(cv.getAsLong(EncryptedConnectionBean.COLUMN_ORIENTATIONPREFERENCES));
		dbRecordEncrypted.setPassword(cv.getAsString(EncryptedConnectionBean.COLUMN_PASSWORD));
		dbRecordEncrypted.setPicturePath(cv.getAsString(EncryptedConnectionBean.COLUMN_PICTUREPATH));
		dbRecordEncrypted.setPort(cv.getAsInteger(EncryptedConnectionBean.COLUMN_PORT));
		dbRecordEncrypted.setViewOnly(cv.getAsBoolean(EncryptedConnectionBean.COLUMN_VIEWONLY));
		return dbRecordEncrypted;
	}
}
