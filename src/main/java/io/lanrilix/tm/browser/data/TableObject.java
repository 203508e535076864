/*
 * Gives subclasses static helpers that each look up a column by name and read one typed value from
 * the cursor's current row; the class adds no state of its own.
 */
package io.lanrilix.tm.browser.data;

import android.database.Cursor;
import android.os.Parcel;

public class TableObject extends Selectable
{
	public TableObject() {
	}

	public TableObject(Parcel src) {
		super(src);
	}

	protected static float f(Cursor c, String columnName)
	{
		return c.getFloat(c.getColumnIndex(columnName));
	}

	protected static int i(Cursor c, String columnName)
	{
		return c.getInt(c.getColumnIndex(columnName));
	}

	protected static boolean b(Cursor c, String columnName)
	{
		// Any non-zero stored integer reads as true.
		return (c.getInt(c.getColumnIndex(columnName)) != 0);
	}

	protected static long l(Cursor c, String columnName)
	{
		return c.getLong(c.getColumnIndex(columnName));
	}

	protected static String s(Cursor c, String columnName)
	{
		return c.getString(c.getColumnIndex(columnName));
	}

	protected static byte[] blob(Cursor c, String columnName)
	{
		return c.getBlob(c.getColumnIndex(columnName));
	}

}
