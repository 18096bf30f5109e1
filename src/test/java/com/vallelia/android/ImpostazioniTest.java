/*
 * Drives the two settings screens, and the database behind them, with Robolectric. The first test
 * adds, edits, deletes and selects boxes in ViewSettings2, then opens the list in edit mode. The
 * second fills the fixed rows of the older ViewSettings page and checks what splash carries into
 * DbAdapter. The third writes a version 1 database file by hand and opens it through DbAdapter.
 * Toast asserts read only the latest toast, so each check follows the click that raises it.
 */
package com.vallelia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import java.util.HashMap;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ImpostazioniTest {

	static String testo(android.app.Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/**
	 * Joins the box names in list order, adding * when a row shows the boxattivo image; Cantina
	 * inactive with Casa and Giardino active gives "Cantina Casa* Giardino*".
	 */
	static String righe(ViewSettings2 p) {
		StringBuilder s = new StringBuilder();
		ListView lv = p.findViewById(R.id.viewsettings_boxs);
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			HashMap<String, Object> r = (HashMap<String, Object>) lv.getAdapter().getItem(i);
			s.append(r.get("boxDescrizione")).append(r.get("imgImmagine").equals(R.drawable.boxattivo) ? "*" : "").append(" ");
		}
		return s.toString().trim();
	}

	/** Fills the add/edit dialog and confirms it. */
	static Dialog box(ViewSettings2 p, String nome, String url, int attivo) {
		// The add/edit dialog stays open after a rejected confirm, so repeated calls refill the
		// same dialog until one is accepted; in spAttivo, position 0 marks the box active and 1
		// inactive, as the * marks below show.
		Dialog d = ShadowDialog.getLatestDialog();
		((TextView) d.findViewById(R.id.txtNome)).setText(nome);
		((TextView) d.findViewById(R.id.txtUrl)).setText(url);
		((Spinner) d.findViewById(R.id.spAttivo)).setSelection(attivo);
		d.findViewById(R.id.btnConferma).performClick();
		return d;
	}

	@Test
	public void settingsAddEditDeleteAndSelectBoxes() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		StandIn.codiceUtente("U1001");
		SimpleListViewActivity.tipoAggiornamento = 2;
		SimpleListViewActivity lista = Robolectric.buildActivity(SimpleListViewActivity.class).setup().get();
		lista.findViewById(R.id.btnImpostazioni).performClick();
		// The settings page is built from the intent that the list's settings button started.
		ViewSettings2 p = Robolectric.buildActivity(ViewSettings2.class, shadowOf(lista).getNextStartedActivity()).setup().get();
		assertEquals("1.0 del 01/08/2026", testo(p, R.id.txtVersioneApp));
		assertEquals("U1001", testo(p, R.id.txtCodiceUtente));
		// With no box in the database, confirming the page only raises the nessunboximpostato
		// toast.
		p.findViewById(R.id.btnAggiorna).performClick();
		assertEquals(p.getString(R.string.nessunboximpostato), ShadowToast.getTextOfLatestToast());

		p.findViewById(R.id.btnBoxInserisci).performClick();
		// A name made of a quote and spaces counts as missing, as a blank url does below; a url
		// with no port is refused as invalid.
		Dialog d = box(p, " ' ", "127.0.0.1:8081", 0);
		assertEquals(p.getString(R.string.inserireilnomebox), ShadowToast.getTextOfLatestToast());
		box(p, "Casa", "  ", 0);
		assertEquals(p.getString(R.string.inserireurlbox), ShadowToast.getTextOfLatestToast());
		box(p, "Casa", "127.0.0.1", 0);
		assertEquals(p.getString(R.string.urlboxnonvalido), ShadowToast.getTextOfLatestToast());
		// The dialog from the first call is still open after all three refusals.
		assertTrue(d.isShowing());
		box(p, "Cantina", "127.0.0.1:8083", 1);
		assertFalse(d.isShowing());
		p.findViewById(R.id.btnBoxInserisci).performClick();
		// A space before the colon is accepted: this box is listed as Casa*.
		box(p, "Casa", "127.0.0.1 :8081", 0);
		StandIn.db();
		// Box 1's local url and password are written straight to the table, outside the dialog, so
		// the edit below can show that saving from the dialog leaves those two columns as they
		// were.
		new DbAdapter(app).updateBox(1, "Cantina", 0, "127.0.0.1:8083", "192.168.1.9:80", "segreta");
		p.findViewById(R.id.btnBoxInserisci).performClick();
		box(p, "Giardino", "127.0.0.1:8082", 0);
		assertEquals("Cantina Casa* Giardino*", righe(p));
		StandIn.db();
		// Ids follow insert order: Cantina 1, Casa 2, Giardino 3. The selection is Casa and did
		// not move when Giardino was added.
		int casa = 2, giardino = 3;
		assertEquals(casa, DbAdapter.LeggiBoxIDSelezionato());
		assertEquals("Casa", ((Spinner) p.findViewById(R.id.spBox)).getSelectedItem());

		((ListView) p.findViewById(R.id.viewsettings_boxs)).performItemClick(null, 0, 0);
		d = ShadowDialog.getLatestDialog();
		assertEquals("127.0.0.1:8083", ((TextView) d.findViewById(R.id.txtUrl)).getText().toString());
		// Delete is enabled for a box that is not selected; for row 1, Casa, the selected box, it
		// is disabled below.
		assertTrue(d.findViewById(R.id.btnElimina).isEnabled());
		box(p, "Cantina", "127.0.0.1:8083", 0);
		assertEquals("Cantina* Casa* Giardino*", righe(p));
		StandIn.db();
		android.database.Cursor cantina = DbAdapter.LeggiBox(1);
		cantina.moveToNext();
		assertEquals("192.168.1.9:80", cantina.getString(cantina.getColumnIndex("urllocale")));
		assertEquals("segreta", cantina.getString(cantina.getColumnIndex("password")));
		((ListView) p.findViewById(R.id.viewsettings_boxs)).performItemClick(null, 1, 0);
		assertFalse(ShadowDialog.getLatestDialog().findViewById(R.id.btnElimina).isEnabled());
		ShadowDialog.getLatestDialog().dismiss();
		((ListView) p.findViewById(R.id.viewsettings_boxs)).performItemClick(null, 0, 0);
		ShadowDialog.getLatestDialog().findViewById(R.id.btnElimina).performClick();
		// Deleting asks first, and only the positive button removes the row.
		AlertDialog conferma = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(p.getString(R.string.confermilacancellazione), shadowOf(conferma).getMessage().toString());
		StandIn.premi(conferma, AlertDialog.BUTTON_POSITIVE);
		assertEquals("Casa* Giardino*", righe(p));

		Spinner spBox = p.findViewById(R.id.spBox);
		// Position 0 of spBox picks no box and raises nessunboxselezionato; after the deletion,
		// position 2 is Giardino, whose id 3 becomes the selection.
		spBox.setSelection(0);
		p.findViewById(R.id.btnAggiorna).performClick();
		assertEquals(p.getString(R.string.nessunboxselezionato), ShadowToast.getTextOfLatestToast());
		spBox.setSelection(2);
		p.findViewById(R.id.btnAggiorna).performClick();
		StandIn.db();
		assertEquals(giardino, DbAdapter.LeggiBoxIDSelezionato());

		// The edit button gives the list an intent with OperazioneEdit set; StandIn is started
		// again before the list is built from that intent.
		p.findViewById(R.id.btnEdit).performClick();
		Intent edit = shadowOf(p).getNextStartedActivity();
		assertTrue(edit.getBooleanExtra("OperazioneEdit", false));
		StandIn.start("stubs/seed.json");
		lista = Robolectric.buildActivity(SimpleListViewActivity.class, edit).setup().get();
		StandIn.attendi();
		// In edit mode the list shows the selected box Giardino, with btnFineEdit visible and that
		// box's rows listed.
		assertEquals("Giardino", SimpleListViewActivity.boxSelezionatoDescrizione);
		assertEquals(View.VISIBLE, lista.findViewById(R.id.btnFineEdit).getVisibility());
		assertNotNull(ListaTest.riga(lista, "Irrigazione prato"));
		p.findViewById(R.id.btnRitorna).performClick();
		assertEquals(SimpleListViewActivity.class.getName(), shadowOf(p).getNextStartedActivity().getComponent().getClassName());
	}

	/**
	 * Sets row n of the older page, whose views are looked up by the names chkBox0n, txtDesBox0n
	 * and txtURLBox0n, so n is a single digit.
	 */
	static void box(ViewSettings p, int n, boolean attivo, String nome, String url) {
		((CheckBox) p.findViewById(p.getResources().getIdentifier("chkBox0" + n, "id", p.getPackageName()))).setChecked(attivo);
		((TextView) p.findViewById(p.getResources().getIdentifier("txtDesBox0" + n, "id", p.getPackageName()))).setText(nome);
		((TextView) p.findViewById(p.getResources().getIdentifier("txtURLBox0" + n, "id", p.getPackageName()))).setText(url);
	}

	@Test
	public void oldSettingsSaveNineBoxesThatSplashMovesOnAFreshInstallOnly() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// ViewSettings is reached by class name, and resolveActivity shows that the manifest still
		// declares it.
		Intent intent = new Intent().setClassName(app, "com.vallelia.android.ViewSettings");
		assertNotNull(app.getPackageManager().resolveActivity(intent, 0));
		ViewSettings p = Robolectric.buildActivity(ViewSettings.class, intent).setup().get();
		p.findViewById(R.id.btnAggiorna).performClick();
		assertEquals(p.getString(R.string.nessunboximpostato), ShadowToast.getTextOfLatestToast());
		box(p, 2, true, "Casa", "127.0.0.1:8081");
		box(p, 5, true, "Mare", "ds.mare:1");
		box(p, 7, false, "Vecchio", "127.0.0.1:8089");
		p.findViewById(R.id.btnAggiorna).performClick();
		// With rows filled but none chosen in spBox, the toast is nessunboxselezionato.
		assertEquals(p.getString(R.string.nessunboxselezionato), ShadowToast.getTextOfLatestToast());
		Spinner spBox = p.findViewById(R.id.spBox);
		// spBox holds three entries here, and position 2 turns out to be Mare, as the assert after
		// the save shows.
		assertEquals(3, spBox.getCount());
		spBox.setSelection(2);
		// Clearing the selected row's url gives boxselezionatononvalido. After the url is
		// restored, a confirm plus a fresh selection of position 2 saves and raises
		// operazioneeseguitacorrettamente.
		box(p, 5, true, "Mare", "");
		p.findViewById(R.id.btnAggiorna).performClick();
		assertEquals(p.getString(R.string.boxselezionatononvalido), ShadowToast.getTextOfLatestToast());
		box(p, 5, true, "Mare", "ds.mare:1");
		p.findViewById(R.id.btnAggiorna).performClick();
		spBox.setSelection(2);
		p.findViewById(R.id.btnAggiorna).performClick();
		assertEquals(p.getString(R.string.operazioneeseguitacorrettamente), ShadowToast.getTextOfLatestToast());
		// Row n is kept in its own preferences file Box0n, and the chosen row number is kept in
		// Parametri under BoxSelezionato.
		SharedPreferences box5 = app.getSharedPreferences("Box05", 0);
		assertEquals("ds.mare:1", box5.getString("URL", ""));
		assertEquals(5, app.getSharedPreferences("Parametri", 0).getInt("BoxSelezionato", -1));
		assertEquals("Mare", spBox.getSelectedItem());

		// Building splash moves the saved rows into DbAdapter: three boxes, two of them active,
		// with id 1 selected.
		Robolectric.buildActivity(splash.class).setup();
		StandIn.db();
		assertEquals(3, DbAdapter.NumeroBox());
		assertEquals(2, DbAdapter.NumeroBoxAttivi());
		assertEquals(1, DbAdapter.LeggiBoxIDSelezionato());
		// Box 1's texts are deleted and id 2 is selected by hand before splash starts again. It
		// still has three boxes and id 2 selected, so the second start neither copies the rows
		// again nor resets the selection.
		DbAdapter.deleteTestoPerIDBox(1);
		DbAdapter.updateParametriIDBoxAttivo(2);
		Robolectric.buildActivity(splash.class).setup();
		StandIn.db();
		assertEquals(3, DbAdapter.NumeroBox());
		assertEquals(2, DbAdapter.LeggiBoxIDSelezionato());
	}

	@Test
	public void versionOneDatabaseGainsTheUserCodeAndKeepsItsRows() {
		Application app = RuntimeEnvironment.getApplication();
		// openOrCreateDatabase needs the folder of the file to exist already.
		app.getDatabasePath("dsdatabase.db").getParentFile().mkdirs();
		SQLiteDatabase v1 = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("dsdatabase.db"), null);
		// Version 1 layout: dsparametri holds only idboxattivo and password, with no user-code
		// column.
		v1.execSQL("create table dsparametri (idboxattivo integer, password text)");
		v1.execSQL("create table dsbox (_id integer primary key autoincrement, attivo integer not null, nome text not null, url text not null, urllocale text, password text, IrPressioneAvviso numeric not null)");
		v1.execSQL("create table dstesti (_id integer primary key autoincrement, fkbox integer, codice text, numero integer, testo text)");
		ContentValues riga = new ContentValues();
		riga.put("idboxattivo", 1);
		v1.insert("dsparametri", null, riga);
		v1.execSQL("insert into dsbox (attivo, nome, url, IrPressioneAvviso) values (1, 'Casa', '127.0.0.1:8081', 0)");
		// The file is marked as version 1 and closed before DbAdapter opens it.
		v1.setVersion(1);
		v1.close();

		// After the open, the old parameter row still selects box 1, the user code starts out null
		// and can be stored and read back, and the single box row is kept.
		StandIn.db();
		assertEquals(1, DbAdapter.LeggiBoxIDSelezionato());
		assertEquals(null, DbAdapter.LeggiCodiceUtente());
		DbAdapter.updateParametriCodiceUtente("U1002");
		assertEquals("U1002", DbAdapter.LeggiCodiceUtente());
		assertEquals(1, DbAdapter.NumeroBox());
	}
}
