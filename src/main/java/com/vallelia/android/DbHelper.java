/*
 * Creates and migrates the SQLite schema behind DbAdapter. SQLiteOpenHelper calls onCreate on a
 * fresh file and onUpgrade when the stored version is lower than DATABASE_VERSION, both during the
 * first getWritableDatabase in DbAdapter.open. onCreate builds the three tables and seeds the
 * single parameters row that the adapter's update methods change.
 */
package com.vallelia.android;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DbHelper extends SQLiteOpenHelper
{

	/**
	 * Raising it makes onUpgrade run on existing installs, so each new step needs a case in the
	 * switch.
	 */
	private static final int DATABASE_VERSION = 2;

	private static final String DATABASE_NAME = DbAdapter.DATABASE_NAME;

	//Database creation sql statement
	private static final String CREATE_TABLE_BOX =
			"create table dsbox (_id integer primary key autoincrement, "
			+ "attivo integer not null, "
			+ "nome text not null, "
			+ "url text not null, "
			+ "urllocale text, "
			+ "password text, "
			+ "IrPressioneAvviso numeric not null"
			+ ");";

	private static final String CREATE_TABLE_PARAMETRI =
			"create table dsparametri (idboxattivo integer, "
			+ "password text, "
			+ "codiceutente text"
			+ ");";

	private static final String CREATE_TABLE_TESTI =
			"create table dstesti (_id integer primary key autoincrement, "
			+ "fkbox integer, "
			+ "codice text, "
			+ "numero integer, "
			+ "testo text"
			+ ");";

	public DbHelper(Context context)
	{
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase database)
	{
		database.execSQL(CREATE_TABLE_PARAMETRI);
		database.execSQL(CREATE_TABLE_BOX);
		database.execSQL(CREATE_TABLE_TESTI);
		// Seeds the row that updates without a where clause change; idboxattivo starts at 0.
		database.execSQL("INSERT INTO dsparametri (idboxattivo, password, codiceutente) VALUES (0, '', '')");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		// Only a version 1 database moving to 2 is handled; it gains the codiceutente column that
		// DbAdapter reads and writes.
		switch (oldVersion)
		{
			case 1:
				if (newVersion == 2) {
					// Version 1 to 2
					db.execSQL("ALTER TABLE dsparametri ADD COLUMN codiceutente TEXT");
				}
				break;
		}
	}
}
