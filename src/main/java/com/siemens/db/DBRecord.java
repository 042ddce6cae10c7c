/*
 * Keeps one table row as a column-to-value map and turns it into insert, update, delete and read
 * calls on a SQLiteDatabase. Subclasses name the table and the key column through getTableName and
 * getIndex. The key column's value in the map picks the row for update, delete and read, and
 * insert fills that value in. Each database method reports failure as false instead of throwing.
 */
package com.siemens.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

public class DBRecord
{
    /**
     * Column values by name; the entry under getIndex is the row key and must be set before
     * update, delete or read.
     */
    protected ContentValues         mValueList = new ContentValues ();

    /**
     * Returns the live map, so the caller's changes go straight into this record.
     */
    public ContentValues getValues ()
    {
        return (mValueList);
    }

    /**
     * Merges: source keys overwrite same-named entries here, and other entries stay.
     */
    public void copyFrom (DBRecord fd)
    {
        mValueList.putAll (fd.mValueList);
    }

    public void copyFrom (ContentValues valuelist)
    {
        mValueList.putAll (valuelist);
    }

    // override these methods in the derived classes

    public String getTableName ()
    {
        return (null);
    }

    public String getIndex ()
    {
        return (null);
    }

    public boolean insertDatabase (SQLiteDatabase db)
    {
        boolean result = true;

        // Works on a copy without the key column, so the database assigns the row id while
        // mValueList keeps all its entries.
        ContentValues cv = new ContentValues (mValueList);
        cv.remove (getIndex ());

        try
        {
            // insert returns the new row id, or -1 on error; on success, e.g. 42, that id is
            // stored under the key column so later update, delete and read find this row.
            long id = db.insert (getTableName (), null, cv);

            if (id == -1)
                result = false;
            else
                mValueList.put (getIndex (), id);
        }
        catch (SQLiteException e)
        {
            result = false;
        }

        return (result);
    }

    public boolean updateDatabase (SQLiteDatabase db)
    {
        ContentValues cv = new ContentValues (mValueList);
        cv.remove (getIndex ());

        boolean result = false;

        try
        {
            // The selection is key column, " = ", key value, e.g. "_id = 7"; true only if at least
            // one row changed, and the key column is never rewritten because cv lacks it.
            if (db.update (getTableName (), cv, getIndex () +
                    " = " + mValueList.getAsString (getIndex ()), null) > 0)
                result = true;
            else
                result = false;
        }
        catch (SQLiteException e)
        {
        }

        return (result);
    }

    public boolean deleteDatabase (SQLiteDatabase db)
    {
        boolean result = false;

        try
        {
            // Same selection as updateDatabase; true only when a row was removed, and mValueList
            // is left unchanged either way.
            if (db.delete (getTableName (), getIndex () + " = " +
                    mValueList.getAsString (getIndex ()), null) > 0)
                result = true;
            else
                result = false;
        }
        catch (SQLiteException e)
        {
        }

        return (result);
    }

    public boolean readDatabase (SQLiteDatabase db)
    {
        boolean result = true;

        try
        {
            Cursor cursor = db.query (getTableName (), null, getIndex () +
                " = " + mValueList.getAsString (getIndex ()), null, null, null, null);
            // The row's columns are merged into mValueList, overwriting same-named entries and
            // keeping any others; without a row for the key, mValueList stays as it is.
            if (cursor.moveToFirst ())
                DatabaseUtils.cursorRowToContentValues (cursor, mValueList);
            else
                result = false;
            cursor.close ();
        }
        catch (SQLiteException e)
        {
            result = false;
        }

        return (result);
    }
}
