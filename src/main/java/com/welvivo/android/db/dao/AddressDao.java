/*
 * Keeps one address per username in a local SQLite database and reads back the row marked as
 * default. updateForDefault deletes the user's rows and inserts the new one in a single
 * transaction. getAddressForDefault returns null when the user has no row with isDefault "1". Each
 * call opens and closes the database itself.
 */
package com.welvivo.android.db.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.welvivo.android.db.bean.Address;

/**
 *@Description:本地数据库中每个用户的默认收货地址
 */

public class AddressDao {
	private static final String TABLE = "address";
	private AddressOpenHelper helper;

	public AddressDao(Context context) {
		helper = new AddressOpenHelper(context);
	}

	/**
	 * 查询用户的默认地址, 没有时返回null
	 */
	public Address getAddressForDefault(String username) {
		SQLiteDatabase db = helper.getReadableDatabase();
		Cursor cursor = db.query(TABLE, new String[] { "username", "name", "phone", "address", "isDefault", "ssq" },
				"username = ? and isDefault = ?", new String[] { username, "1" }, null, null, null);
		Address address = null;
		// If several rows matched, only the first one is used.
		if (cursor.moveToFirst()) {
			address = new Address(cursor.getString(0), cursor.getString(1), cursor.getString(2),
					cursor.getString(3), cursor.getString(4), cursor.getString(5));
		}
		cursor.close();
		db.close();
		return address;
	}

	/**
	 * 保存用户的默认地址(替换该用户原来的默认地址)
	 */
	public void updateForDefault(Address address) {
		SQLiteDatabase db = helper.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("username", address.getUsername());
		values.put("name", address.getName());
		values.put("phone", address.getPhone());
		values.put("address", address.getAddress());
		values.put("isDefault", address.getIsDefault());
		values.put("ssq", address.getSsq());
		db.beginTransaction();
		try {
			// Every row for the username is removed, not only the default one. Saving an address
			// with isDefault "0" therefore drops the old default and stores a row that
			// getAddressForDefault never finds.
			db.delete(TABLE, "username = ?", new String[] { address.getUsername() });
			db.insert(TABLE, null, values);
			db.setTransactionSuccessful();
		} finally {
			// Without setTransactionSuccessful, endTransaction rolls back, so if the delete or the
			// insert throws, the old row stays.
			db.endTransaction();
		}
		db.close();
	}

	private static class AddressOpenHelper extends SQLiteOpenHelper {
		public AddressOpenHelper(Context context) {
			// Version 1, and onUpgrade is empty, so raising this number alone changes no table.
			super(context, "address.db", null, 1);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL("create table " + TABLE + " (_id integer primary key autoincrement, username varchar(20), "
					+ "name varchar(20), phone varchar(20), address varchar(100), isDefault varchar(2), ssq varchar(50))");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}
}
