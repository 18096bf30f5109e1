/*
 * Wraps the app's SQLite database of boxes (dsbox), their texts (dstesti) and a single-row
 * parameters table (dsparametri), turning Java arguments into ContentValues and queries. An
 * instance's open() builds a DbHelper, which creates or upgrades the schema, and stores the
 * writable database in a static field that every static method then uses. So open() must have run
 * at least once before any of them is called. Texts are tied to a box only by the fkbox value in
 * dstesti, which deleteBox clears before removing the box itself. Read methods either hand back a
 * Cursor or walk one to return a single value or a count.
 */
package com.vallelia.android;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

public class DbAdapter
{
	/**
	 * Also read by DbHelper, so both classes always open the same file.
	 */
	public static final String DATABASE_NAME = "dsdatabase.db";

	/**
	 * Column names for dsbox; they must match the CREATE TABLE text in DbHelper.
	 */
	public static final String KEY_BOX_BOXID		= "_id";
	public static final String KEY_BOX_NOME			= "nome";
	public static final String KEY_BOX_ATTIVO		= "attivo";
	public static final String KEY_BOX_URL			= "url";
	public static final String KEY_BOX_URLLOCALE	= "urllocale";
	public static final String KEY_BOX_PASSWORD 	= "password";
	public static final String KEY_BOX_IrPressioneAvviso 	= "IrPressioneAvviso";
	/**
	 * Column names for dsparametri, which holds the one row seeded by DbHelper.onCreate.
	 */
	public static final String KEY_PARAMETRI_IDBOXATTIVO 	= "idboxattivo";
	public static final String KEY_PARAMETRI_PASSWORD 		= "password";
	public static final String KEY_PARAMETRI_CODICEUTENTE 	= "codiceutente";
	/**
	 * Column names for dstesti; a text is found by the triple fkbox, codice, numero rather than by
	 * _id.
	 */
	public static final String KEY_TESTI_ID				= "_id";
	public static final String KEY_TESTI_IDBOX			= "fkbox";
	public static final String KEY_TESTI_CODICE			= "codice";
	public static final String KEY_TESTI_NUMERO			= "numero";
	public static final String KEY_TESTI_TESTO			= "testo";
	public static final String KEY_TESTO_TADESTAPPA		= "TaDesTappa";
	public static final String KEY_TESTO_IRDESZONA		= "IrDesZona";
	
	private DbHelper dbHelper;
	private Context  context;

	/**
	 * Static so the static methods can reach it; each open() replaces it with the newest helper's
	 * writable database, shared by all instances.
	 */
	private static SQLiteDatabase              database;
	private static final String DATABASE_TABLE_BOX = "dsbox";
	private static final String DATABASE_TABLE_PARAMETRI = "dsparametri";
	private static final String DATABASE_TABLE_TESTI = "dstesti";

	private static final String LOG_TAG = DbAdapter.class.getSimpleName();

	public DbAdapter(Context context)
	{
		this.context = context;
	}

	/**
	 * getWritableDatabase runs DbHelper.onCreate or onUpgrade on first use, and a failure to open
	 * surfaces as the declared SQLException.
	 */
	public DbAdapter open() throws SQLException
	{
		dbHelper = new DbHelper(context);
		database = dbHelper.getWritableDatabase();
		return this;
	}

	/**
	 * Needs a prior open(), since dbHelper is set only there.
	 */
	public void close()
	{
		dbHelper.close();
	}
	
	/**
	 * Builds a full dsparametri row; a null password or codiceutente is stored as SQL NULL.
	 */
	private static ContentValues createParametriValues(int idboxattivo, String password, String codiceutente)
	{
		ContentValues values = new ContentValues();
		values.put(KEY_PARAMETRI_IDBOXATTIVO, idboxattivo);
		values.put(KEY_PARAMETRI_PASSWORD, password);
		values.put(KEY_PARAMETRI_CODICEUTENTE, codiceutente);
		return values;
	}
	
	private static ContentValues createParametriIDBoxAttivoValues(int idboxattivo)
	{
		ContentValues values = new ContentValues();
		values.put(KEY_PARAMETRI_IDBOXATTIVO, idboxattivo);
		return values;
	}
	
	private static ContentValues createParametriCodiceUtenteValues(String codiceutente)
	{
		ContentValues values = new ContentValues();
		values.put(KEY_PARAMETRI_CODICEUTENTE, codiceutente);
		return values;
	}

	/**
	 * Inserts another parameters row; insertOrThrow throws SQLException on failure instead of
	 * returning -1. Since the read methods keep the last row they step through, an extra row
	 * changes what they return.
	 */
	public static long createParametri(int idboxattivo, String password, String codiceutente)
	{
		ContentValues initialValues = createParametriValues(idboxattivo, password, codiceutente);
		return database.insertOrThrow(DATABASE_TABLE_PARAMETRI, null, initialValues);
	}

	/**
	 * No where clause, so every dsparametri row is overwritten; returns the number of rows
	 * changed, normally 1 given the seeded row.
	 */
	public static int updateParametri(int idboxattivo, String password, String codiceutente)
	{
		ContentValues updateValues = createParametriValues(idboxattivo, password, codiceutente);
		return database.update(DATABASE_TABLE_PARAMETRI, updateValues, null, null);
	}
	
	/**
	 * Changes only idboxattivo on all rows, leaving password and codiceutente as they are.
	 */
	public static int updateParametriIDBoxAttivo(int idboxattivo)
	{
		ContentValues updateValues = createParametriIDBoxAttivoValues(idboxattivo);
		return database.update(DATABASE_TABLE_PARAMETRI, updateValues, null, null);
	}

	public static int updateParametriCodiceUtente(String codiceutente)
	{
		ContentValues updateValues = createParametriCodiceUtenteValues(codiceutente);
		return database.update(DATABASE_TABLE_PARAMETRI, updateValues, null, null);
	}

	/**
	 * Cursor over all parameter columns; the caller must close it.
	 */
	public Cursor LeggiParametri()
	{
		return database.query(DATABASE_TABLE_PARAMETRI,
		                      new String[] {KEY_PARAMETRI_IDBOXATTIVO, KEY_PARAMETRI_PASSWORD, KEY_PARAMETRI_CODICEUTENTE},
		                      null, null,
		                      null, null, null, null);
	}

	/**
	 * Steps through every parameters row and keeps the last idboxattivo; with no rows the result
	 * stays 0, the same as the seeded default.
	 */
	public static int LeggiBoxIDSelezionato() {
		int intResult = 0;
		Cursor CursorParametri = database.query(DATABASE_TABLE_PARAMETRI,
				new String[] {KEY_PARAMETRI_IDBOXATTIVO},
				null, null, null, null, null, null);
		while (CursorParametri.moveToNext()) {
			intResult = CursorParametri.getInt(CursorParametri.getColumnIndex(KEY_PARAMETRI_IDBOXATTIVO));
		}
		CursorParametri.close();
		return intResult;
	}
	
	/**
	 * Same pattern for codiceutente: the last row wins, no rows returns the initial value, and a
	 * NULL column comes back as null.
	 */
	public static String LeggiCodiceUtente() {
		String strResult = "";
		Cursor CursorParametri = database.query(DATABASE_TABLE_PARAMETRI,
				new String[] {KEY_PARAMETRI_CODICEUTENTE},
				null, null, null, null, null, null);
		while (CursorParametri.moveToNext()) {
			strResult = CursorParametri.getString(CursorParametri.getColumnIndex(KEY_PARAMETRI_CODICEUTENTE));
		}
		CursorParametri.close();
		return strResult;
	}
	
	/**
	 * Full box row including IrPressioneAvviso, needed on insert because DbHelper declares that
	 * column not null.
	 */
	private static ContentValues createBoxValues(String nome, int attivo, String url, String urllocale, String password, float IrPressioneAvviso)
	{
		ContentValues values = new ContentValues();
		values.put(KEY_BOX_NOME, nome);
		values.put(KEY_BOX_ATTIVO, attivo);
		values.put(KEY_BOX_URL, url);
		values.put(KEY_BOX_URLLOCALE, urllocale);
		values.put(KEY_BOX_PASSWORD, password);
		values.put(KEY_BOX_IrPressioneAvviso, IrPressioneAvviso);
		return values;
	}
	
	/**
	 * Leaves out IrPressioneAvviso so updateBox keeps the stored value.
	 */
	private static ContentValues createBoxValues(String nome, int attivo, String url, String urllocale, String password)
	{
		ContentValues values = new ContentValues();
		values.put(KEY_BOX_NOME, nome);
		values.put(KEY_BOX_ATTIVO, attivo);
		values.put(KEY_BOX_URL, url);
		values.put(KEY_BOX_URLLOCALE, urllocale);
		values.put(KEY_BOX_PASSWORD, password);
		return values;
	}
	
	/**
	 * Single-column values for changing only IrPressioneAvviso.
	 */
	private static ContentValues createBoxValues(float IrPressioneAvviso)
	{
		ContentValues values = new ContentValues();
		values.put(KEY_BOX_IrPressioneAvviso, IrPressioneAvviso);
		return values;
	}

	/**
	 * Returns the new autoincrement _id; throws SQLException if nome or url is null, as those
	 * columns are not null, or if the insert fails.
	 */
	public static long createBox(String nome, int attivo, String url, String urllocale, String password, float IrPressioneAvviso)
	{
		ContentValues initialValues = createBoxValues(nome, attivo, url, urllocale, password, IrPressioneAvviso);
		return database.insertOrThrow(DATABASE_TABLE_BOX, null, initialValues);
	}
	/**
	 * True only if a row with this _id existed and was changed.
	 */
	public boolean updateBox(long boxID, String nome, int attivo, String url, String urllocale, String password)
	{
		ContentValues updateValues = createBoxValues(nome, attivo, url, urllocale, password);
		return database.update(DATABASE_TABLE_BOX, updateValues, KEY_BOX_BOXID + "=" + boxID, null) > 0;
	}

	/**
	 * True when a box row with this _id exists and was updated.
	 */
	public static boolean updateBoxIrPressioneAvviso(long boxID, float IrPressioneAvviso)
	{
		ContentValues updateValues = createBoxValues(IrPressioneAvviso);
		return database.update(DATABASE_TABLE_BOX, updateValues, KEY_BOX_BOXID + "=" + boxID, null) > 0;
	}
	
	/**
	 * Texts go first so none is left pointing at a removed box; the return value reflects only the
	 * box delete.
	 */
	public boolean deleteBox(long boxID)
	{
		// Prima cancello i testi
		deleteTestoPerIDBox(boxID);
		// Quindi cancello il box
		return database.delete(DATABASE_TABLE_BOX, KEY_BOX_BOXID + "=" + boxID, null) > 0;
	}

	/**
	 * Cursor over all boxes ordered by the increasing autoincrement _id, without
	 * IrPressioneAvviso; the caller closes it.
	 */
	public static Cursor ElencoBoxPerID()
	{
		return database.query(DATABASE_TABLE_BOX, new String[] {KEY_BOX_BOXID,
		                                                        KEY_BOX_NOME,
		                                                        KEY_BOX_ATTIVO,
		                                                        KEY_BOX_URL,
		                                                        KEY_BOX_URLLOCALE,
		                                                        KEY_BOX_PASSWORD},
		                      null, null, null, null, KEY_BOX_BOXID, null);
	}

	/**
	 * Reads one box's IrPressioneAvviso; a missing box gives 0.0f, the same as a stored zero.
	 */
	public static float LeggiIrPressioneAvviso(int IDBox)
	{
		float result = 0.0f;
		Cursor cursorBox = database.query(DATABASE_TABLE_BOX, new String[] {KEY_BOX_IrPressioneAvviso},
				KEY_BOX_BOXID + " = " + IDBox, null, null, null, null,
				null);
		if (cursorBox!=null && cursorBox.moveToNext())
		{
			result = cursorBox.getFloat(cursorBox.getColumnIndex(KEY_BOX_IrPressioneAvviso));
		}
		cursorBox.close();
		return result;
	}
	/**
	 * COLLATE NOCASE sorts "alfa" before "Beta"; the default binary order would put "Beta" first.
	 */
	public static Cursor ElencoBoxPerNome()
	{
		String sortOrder = KEY_BOX_NOME + " COLLATE NOCASE ASC";
		return database.query(DATABASE_TABLE_BOX, new String[] {KEY_BOX_BOXID,
		                                                        KEY_BOX_NOME,
		                                                        KEY_BOX_ATTIVO,
		                                                        KEY_BOX_URL,
		                                                        KEY_BOX_URLLOCALE,
		                                                        KEY_BOX_PASSWORD},
		                      null, null, null, null,
		                      sortOrder, null);
	}
	/**
	 * Only boxes with attivo > 0, sorted by nome with the default binary collation, so uppercase
	 * initials come before lowercase ones, unlike ElencoBoxPerNome.
	 */
	public static Cursor ElencoBoxAttiviPerNome()
	{
		return database.query(DATABASE_TABLE_BOX, new String[] {KEY_BOX_BOXID,
		                                                        KEY_BOX_NOME,
		                                                        KEY_BOX_ATTIVO,
		                                                        KEY_BOX_URL,
		                                                        KEY_BOX_URLLOCALE,
		                                                        KEY_BOX_PASSWORD},
				KEY_BOX_ATTIVO + " > 0 ", null, null, null,
				KEY_BOX_NOME, null);
	}

	/**
	 * Counts rows by stepping through a cursor over the whole table; the chosen columns and sort
	 * order don't affect the count.
	 */
	public static int NumeroBox()
	{
		int intResult = 0;
		Cursor CursorBox = database.query(DATABASE_TABLE_BOX,
				new String[] {	KEY_BOX_BOXID,
				KEY_BOX_NOME,
				KEY_BOX_ATTIVO,
				KEY_BOX_URL,
				KEY_BOX_URLLOCALE,
				KEY_BOX_PASSWORD},
				null, null,
				null, null, KEY_BOX_NOME, null);
		while (CursorBox.moveToNext())
		{
			intResult = intResult+1;
		}
		CursorBox.close();
		return intResult;
	}
	
	/**
	 * Same count limited to attivo > 0, matching the rows of ElencoBoxAttiviPerNome.
	 */
	public static int NumeroBoxAttivi()
	{
		int intResult = 0;
		Cursor CursorBox = database.query(DATABASE_TABLE_BOX,
				new String[] {	KEY_BOX_BOXID,
				KEY_BOX_NOME,
				KEY_BOX_ATTIVO,
				KEY_BOX_URL,
				KEY_BOX_URLLOCALE,
				KEY_BOX_PASSWORD},
				KEY_BOX_ATTIVO + " > 0 ", null, null,
				null, KEY_BOX_NOME, null);
		while (CursorBox.moveToNext())
		{
			intResult = intResult+1;
		}
		CursorBox.close();
		return intResult;
	}
	
	/**
	 * Cursor with at most one row since _id is the primary key; empty when the id doesn't exist.
	 */
	public static Cursor LeggiBox(int IDBox)
	{
		return database.query(DATABASE_TABLE_BOX, new String[] {KEY_BOX_BOXID,
		                                                        KEY_BOX_NOME,
		                                                        KEY_BOX_ATTIVO,
		                                                        KEY_BOX_URL,
		                                                        KEY_BOX_URLLOCALE,
		                                                        KEY_BOX_PASSWORD},
				KEY_BOX_BOXID + " = " + IDBox, null, null, null, null,
				null);
	}
	
	/**
	 * The identifying triple plus the text, for inserts.
	 */
	private static ContentValues createTestiValues(int IDBox, String codice, int numero, String testo)
	{
		ContentValues values = new ContentValues();
		values.put(KEY_TESTI_IDBOX, IDBox);
		values.put(KEY_TESTI_CODICE, codice);
		values.put(KEY_TESTI_NUMERO, numero);
		values.put(KEY_TESTI_TESTO, testo);
		return values;
	}
	
	/**
	 * Only testo, since updates find the row by the triple and never change it.
	 */
	private static ContentValues createTestiValues(String testo)
	{
		ContentValues values = new ContentValues();
		values.put(KEY_TESTI_TESTO, testo);
		return values;
	}
	      
	/**
	 * Returns the new _id; a second call with the same triple adds another row, which is why
	 * AggiornaTesto checks first.
	 */
	public static long createTesto(int IDBox, String codice, int numero, String testo)
	{
		ContentValues initialValues = createTestiValues(IDBox, codice, numero, testo); 
		return database.insertOrThrow(DATABASE_TABLE_TESTI, null, initialValues);
	}
	
	/**
	 * codice is bound as an argument while the numeric IDBox and numero are written into the
	 * clause; true if at least one matching row was updated.
	 */
	public static boolean updateTesto(int IDBox, String codice, int numero, String testo)
	{
		ContentValues updateValues = createTestiValues(testo);
		return database.update(DATABASE_TABLE_TESTI, updateValues,
				KEY_TESTI_IDBOX + " = " + IDBox + " AND " + KEY_TESTI_CODICE + " = ? AND " + KEY_TESTI_NUMERO + " = " + numero,
				new String[] {String.valueOf(codice)}) > 0;
	}
	
	/**
	 * Removes rows matching the triple; true if any was deleted.
	 */
	public static boolean deleteTesto(int IDBox, String codice, int numero)
	{
		return database.delete(DATABASE_TABLE_TESTI,
				KEY_TESTI_IDBOX + " = " + IDBox + " AND " + KEY_TESTI_CODICE + " = ? AND " + KEY_TESTI_NUMERO + " = " + numero,
				new String[] {String.valueOf(codice)}) > 0;
	}
	
	/**
	 * Removes every text of the box; false when the box had none, which deleteBox ignores.
	 */
	public static boolean deleteTestoPerIDBox(long IDBox)
	{
		return database.delete(DATABASE_TABLE_TESTI,
				KEY_TESTI_IDBOX + " = " + IDBox, null) > 0;
	}

	/**
	 * Insert-or-update keyed on the triple: a null from LeggiTesto means no row, so one is
	 * created, otherwise testo is replaced. The result is always true, whatever the insert or
	 * update did, though insertOrThrow can still throw.
	 */
	public static boolean AggiornaTesto(int IDBox, String codice, int numero, String testo)
	{
		// Cerco se c'è già il testo
		if (LeggiTesto(IDBox, codice, numero) == null)
			createTesto(IDBox, codice, numero, testo);
		else
			updateTesto(IDBox, codice, numero, testo);
		return true;
	}
	
	/**
	 * Returns testo of the first matching row, or null when none matches; e.g. (3, "A", 1) finds
	 * the row with fkbox 3, codice "A", numero 1.
	 */
	public static String LeggiTesto(int IDBox, String codice, int numero)
	{
		String Result = null;
		Cursor CursorTesti = database.query(DATABASE_TABLE_TESTI,
		                         new String[] {	KEY_TESTI_ID,
		                                        KEY_TESTI_IDBOX,
		                                        KEY_TESTI_CODICE,
		                                        KEY_TESTI_NUMERO,
		                                        KEY_TESTI_TESTO},
												KEY_TESTI_IDBOX + " = " + IDBox + " AND " + KEY_TESTI_CODICE + " = ? AND " + KEY_TESTI_NUMERO + " = " + numero,
		                         new String[] {String.valueOf(codice)}, null, null, null, null);
		if (CursorTesti!=null && CursorTesti.moveToNext())
		{
			Result = CursorTesti.getString(CursorTesti.getColumnIndex(KEY_TESTI_TESTO));
		}
		CursorTesti.close();
		return Result;
	}
	
	/**
	 * Counts all text rows across every box by stepping through the cursor.
	 */
	public static int NumeroTesti()
	{
		int Result = 0;
		Cursor CursorTesti = database.query(DATABASE_TABLE_TESTI,
				new String[] {	KEY_TESTI_ID,
				KEY_TESTI_IDBOX,
				KEY_TESTI_CODICE,
				KEY_TESTI_NUMERO,
				KEY_TESTI_TESTO},
				null,
				null, null, null, null, null);
		if (CursorTesti!=null)
		{
			while (CursorTesti.moveToNext())
			{
				Result ++;
			}
		}
		CursorTesti.close();
		return Result;
	}
}
