/*
 * Exercises SimpleListViewActivity under Robolectric against boxes set up through StandIn from
 * stubs/seed.json. Each test adds a box with apri or StandIn.box and builds the list, then reads
 * the adapter's row maps through riga, which matches a row by its ProcessoBoxIO name. Actions go
 * through clic, tocca and modifica. The asserts check row fields such as flag, ValoreCorrente and
 * Tipo, along with toasts, dialogs and what DbAdapter stored.
 */
package com.vallelia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import java.util.HashMap;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ListaTest {

	@Before
	public void avvia() throws Exception {
		// tipoAggiornamento is static and one test sets it to 1, so it is put back to 2 before
		// every test.
		StandIn.start("stubs/seed.json");
		SimpleListViewActivity.tipoAggiornamento = 2;
	}

	/** The list of the box at this url, selected, for user U1001. */
	static SimpleListViewActivity apri(String url) throws Exception {
		StandIn.codiceUtente("U1001");
		// The box's description is "Box " followed by its url; the picker and error tests below
		// expect that form.
		StandIn.box("Box " + url, url, true);
		return lista();
	}

	static SimpleListViewActivity lista() throws Exception {
		SimpleListViewActivity a = Robolectric.buildActivity(SimpleListViewActivity.class).setup().get();
		StandIn.attendi();
		return a;
	}

	static ListView lista(SimpleListViewActivity a) {
		return a.findViewById(R.id.mainListView);
	}

	/** The row map of the control with this name. */
	static HashMap<String, Object> riga(SimpleListViewActivity a, String nome) {
		ListView lv = lista(a);
		// The adapter can be null when no list was loaded. riga then returns null, as it does for
		// a name that is not listed, and the tests rely on this to check hidden controls.
		for (int i = 0; lv.getAdapter() != null && i < lv.getAdapter().getCount(); i++) {
			HashMap<String, Object> r = (HashMap<String, Object>) lv.getAdapter().getItem(i);
			if (nome.equals(r.get("ProcessoBoxIO"))) return r;
		}
		return null;
	}

	static void tocca(SimpleListViewActivity a, String nome) {
		ListView lv = lista(a);
		// Clicks every row with this name, not only the first.
		for (int i = 0; i < lv.getAdapter().getCount(); i++)
			if (nome.equals(((HashMap<String, Object>) lv.getAdapter().getItem(i)).get("ProcessoBoxIO"))) lv.performItemClick(null, i, 0);
	}

	/** Taps a control in edit mode and returns its edit dialog. */
	static Dialog modifica(SimpleListViewActivity a, String nome) throws Exception {
		// btnFineEdit is visible only in edit mode, so edit mode is entered once and then stays on
		// across later calls.
		if (a.findViewById(R.id.btnFineEdit).getVisibility() != View.VISIBLE) {
			clic(a, R.id.btnEdit);
			StandIn.attendi();
		}
		tocca(a, nome);
		return ShadowDialog.getLatestDialog();
	}

	static void clic(Object dialogOrActivity, int id) {
		// Takes either a dialog or an activity, because the tests click ids on both.
		View v = dialogOrActivity instanceof Dialog ? ((Dialog) dialogOrActivity).findViewById(id) : ((android.app.Activity) dialogOrActivity).findViewById(id);
		v.performClick();
	}

	@Test
	public void accountLookupShowsCodeThenStoresItAndLoadsTheList() throws Exception {
		// No user code is stored here, so the list opens the Imposta account dialog instead of
		// loading rows.
		StandIn.box("Casa", "127.0.0.1:8081", true);
		SimpleListViewActivity a = Robolectric.buildActivity(SimpleListViewActivity.class).setup().get();
		Dialog d = ShadowDialog.getLatestDialog();
		assertEquals("Imposta account", shadowOf(d).getTitle());
		// An empty email raises the inserireemail toast.
		clic(d, R.id.btnConferma);
		assertEquals(a.getString(R.string.inserireemail), ShadowToast.getTextOfLatestToast());

		TextView email = d.findViewById(R.id.txtEmail);
		email.setText("nessuno@example.it");
		clic(d, R.id.btnConferma);
		StandIn.attendi();
		// An unknown account shows its message in lbltxtResult and keeps the code table hidden.
		assertEquals("Nessun utente con l'account nessuno@example.it", ((TextView) d.findViewById(R.id.lbltxtResult)).getText().toString());
		assertEquals(View.GONE, d.findViewById(R.id.tblCodice).getVisibility());

		// The account is still found with mixed case and a trailing space, and code U1001 is
		// shown; rows do not load until the code is confirmed.
		email.setText("Mario.Rossi@example.it ");
		clic(d, R.id.btnConferma);
		StandIn.attendi();
		assertEquals("U1001", ((TextView) d.findViewById(R.id.lbltxtCodice)).getText().toString());
		assertEquals(null, riga(a, "Luce cucina"));

		// The second confirm closes the dialog, loads the rows and stores the code in DbAdapter.
		clic(d, R.id.btnConferma);
		StandIn.await(() -> riga(a, "Luce cucina") != null);
		assertFalse(d.isShowing());
		StandIn.db();
		assertEquals("U1001", DbAdapter.LeggiCodiceUtente());
	}

	@Test
	public void rowsOfALightsBoxShowIconsValuesAndHideDisabledControls() throws Exception {
		// Temperatures appear with two decimals and °C, on/off states as icons, and the motion
		// sensor as a time.
		SimpleListViewActivity a = apri("127.0.0.1:8081");
		assertEquals("21.50 °C", riga(a, "Soggiorno").get("ValoreCorrente"));
		assertEquals(R.drawable.lampacceso50, riga(a, "Luce cucina").get("flag"));
		assertEquals(R.drawable.riscaldamentospento48, riga(a, "Caldaia").get("flag"));
		assertEquals(R.drawable.presaon50, riga(a, "Lavatrice").get("flag"));
		assertEquals(R.drawable.greenlight42, riga(a, "Rete elettrica").get("flag"));
		HashMap<String, Object> termostato = riga(a, "Termostato zona giorno");
		assertEquals(R.drawable.cronotermostato50off, termostato.get("flag"));
		assertEquals(R.drawable.orologio, termostato.get("imgImmagine"));
		assertEquals("18.00 °C", termostato.get("ValoreCorrente"));
		assertEquals("18:30", riga(a, "Movimento ingresso").get("ValoreCorrente"));
		assertEquals(R.drawable.pir50, riga(a, "Movimento ingresso").get("flag"));
		// A disabled control is left out of the list outside edit mode;
		// editModeChangesAControlAndRedrawsFromTheReply shows it once edit mode is on.
		assertEquals(null, riga(a, "Luce garage"));
		// The last-update label holds a time in HH:MM form.
		assertTrue(((TextView) a.findViewById(R.id.txtUltimoAggiornamento)).getText().toString().matches("\\d\\d:\\d\\d"));
	}

	@Test
	public void rowsOfIrrigationThermostatAndPowerBoxes() throws Exception {
		StandIn.codiceUtente("U1001");
		// StandIn.box returns the new box's id, which is used to set that box's pressure threshold
		// to 1.2 before the list loads; the irrigation row's valoreCorrenteAlert is then "1".
		DbAdapter.updateBoxIrPressioneAvviso(StandIn.box("Giardino", "127.0.0.1:8082", true), 1.2f);
		SimpleListViewActivity a = lista();
		HashMap<String, Object> irrigazione = riga(a, "Irrigazione prato");
		assertEquals("zona 2", irrigazione.get("ValoreCorrente"));
		assertEquals("1", irrigazione.get("valoreCorrenteAlert"));
		// Pressure has two decimals and "bar", the same form that
		// ViewProcessoBoxIO.pressioneCalcola produces.
		assertEquals("1.50 bar", riga(a, "Pressione impianto").get("ValoreCorrente"));
		assertEquals("64 %", riga(a, "Umidità terreno").get("ValoreCorrente"));
		assertEquals(R.drawable.igrometro5, riga(a, "Umidità terreno").get("flag"));

		// Each apri adds one more box and opens the list for it.
		a = apri("127.0.0.1:8084");
		assertEquals("20.50 °C", riga(a, "Termostato camera").get("ValoreCorrente"));
		// A thermostat row carries both the measured value and, in TemperaturaProgramma, the
		// programmed one.
		assertEquals("21.00 °C", riga(a, "Termostato camera").get("TemperaturaProgramma"));
		assertEquals("19.00 °C", riga(a, "Termostato bagno").get("ValoreCorrente"));
		assertEquals(R.drawable.lucchetto, riga(a, "Termostato bagno").get("imgImmagine"));

		a = apri("127.0.0.1:8085");
		// Power uses a comma as its decimal separator, the same form ViewProcessoBoxIO writes by
		// replacing the dot.
		assertEquals("1234,5 W", riga(a, "Consumo casa").get("ValoreCorrente"));
		a = apri("127.0.0.1:8083");
		assertEquals(R.drawable.tapparella50, riga(a, "Tapparelle").get("flag"));
	}

	/**
	 * NATIVE graphics mode measures views with real layout, and at mdpi one dp is one pixel, so
	 * 360 is the screen's right edge in pixels.
	 */
	@Test
	@Config(qualifiers = "w360dp-h640dp-mdpi")
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void headerFitsAPhoneScreen() throws Exception {
		SimpleListViewActivity a = apri("127.0.0.1:8081");
		View impostazioni = a.findViewById(R.id.btnImpostazioni);
		int[] xy = new int[2];
		impostazioni.getLocationInWindow(xy);
		// The settings button must end inside the 360-pixel width, and the last-update label must
		// keep some width.
		assertTrue(xy[0] + impostazioni.getWidth() <= 360);
		assertTrue(a.findViewById(R.id.txtUltimoAggiornamento).getWidth() > 0);
	}

	@Test
	public void aDsBoxIsReadThroughTheWebServiceRelay() throws Exception {
		// A box whose url starts with ds. loads its rows and icons the same way as the other
		// boxes.
		SimpleListViewActivity a = apri("ds.mare:1");
		assertEquals(R.drawable.presaon50, riga(a, "Pompa piscina").get("flag"));
	}

	@Test
	public void clockSyncBlocksEditsAndTaps() throws Exception {
		// The seed's first box gets E set to "1". The asserts tie this to a clock sync in
		// progress: the label shows "..." and both edit and row taps only raise the
		// sinscronizzazionedataoraincorso toast.
		StandIn.start(StandIn.seed(s -> s.getJSONArray("boxes").getJSONObject(0).put("E", "1")));
		SimpleListViewActivity a = apri("127.0.0.1:8081");
		String attendere = a.getString(R.string.sinscronizzazionedataoraincorso);
		assertEquals("...", ((TextView) a.findViewById(R.id.txtUltimoAggiornamento)).getText().toString());
		// Toasts are reset before each action so the assert reads only the toast raised by that
		// action.
		ShadowToast.reset();
		clic(a, R.id.btnEdit);
		assertEquals(attendere, ShadowToast.getTextOfLatestToast());
		ShadowToast.reset();
		tocca(a, "Luce cucina");
		assertEquals(attendere, ShadowToast.getTextOfLatestToast());
		assertEquals(null, shadowOf(a).getNextStartedActivity());
	}

	@Test
	public void refreshByButtonAndBySwipeRedrawsTheBoxState() throws Exception {
		SimpleListViewActivity.tipoAggiornamento = 1;
		SimpleListViewActivity a = apri("127.0.0.1:8081");
		assertEquals(View.VISIBLE, a.findViewById(R.id.btnAggiorna).getVisibility());
		// In ViewProcessoBoxIO's CODICIAZIONI, 24 is Spegni and 23 is Accendi. Sending them to
		// control 1 outside the list changes Luce cucina in the box, so only a refresh can show
		// the new icon.
		new oLeggiWeb().ModificaProgrammazioneProcessoBoxIO(1, 24, 0, 0, "");
		clic(a, R.id.btnAggiorna);
		StandIn.attendi();
		assertEquals(R.drawable.lampspento50, riga(a, "Luce cucina").get("flag"));

		SimpleListViewActivity.tipoAggiornamento = 2;
		a = Robolectric.buildActivity(SimpleListViewActivity.class).setup().get();
		StandIn.attendi();
		assertEquals(View.GONE, a.findViewById(R.id.btnAggiorna).getVisibility());
		new oLeggiWeb().ModificaProgrammazioneProcessoBoxIO(1, 23, 0, 0, "");
		SwipeRefreshLayout swipe = a.findViewById(R.id.swipe);
		// The refresh listener is read from the private mListener field and called directly, which
		// is the call a swipe would trigger.
		java.lang.reflect.Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
		listener.setAccessible(true);
		((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
		// The refresh has ended once the layout no longer shows the refreshing state.
		StandIn.await(() -> !swipe.isRefreshing());
		assertEquals(R.drawable.lampacceso50, riga(a, "Luce cucina").get("flag"));
	}

	@Test
	public void noAnswerOffersRetrySettingsAndBoxPicker() throws Exception {
		// Nothing answers at this box, so the list shows the connection-error alert.
		SimpleListViewActivity a = apri("127.0.0.1:8099");
		AlertDialog errore = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(a.getString(R.string.connessioneinternetnonriuscita), shadowOf(errore).getMessage().toString());
		// Neutral opens ViewSettings2 and negative opens the Seleziona box picker. Positive
		// retries the load, which raises a new alert because the box still does not answer.
		StandIn.premi(errore, AlertDialog.BUTTON_NEUTRAL);
		assertEquals(ViewSettings2.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		StandIn.premi(errore, AlertDialog.BUTTON_NEGATIVE);
		Dialog picker = ShadowDialog.getLatestDialog();
		assertEquals("Seleziona box", shadowOf(picker).getTitle());
		picker.dismiss();
		StandIn.premi(errore, AlertDialog.BUTTON_POSITIVE);
		StandIn.attendi();
		assertTrue(ShadowAlertDialog.getLatestAlertDialog() != errore);

		a = apri("ds.ignoto:1");
		// For a ds. box that cannot be reached, the message names the box by its description.
		assertEquals("Box ds.ignoto:1 non raggiungibile", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void editModeChangesAControlAndRedrawsFromTheReply() throws Exception {
		SimpleListViewActivity a = apri("127.0.0.1:8081");
		clic(a, R.id.btnEdit);
		StandIn.attendi();
		// Edit mode also lists the disabled Luce garage and shows btnFineEdit.
		assertNotNull(riga(a, "Luce garage"));
		assertEquals(View.VISIBLE, a.findViewById(R.id.btnFineEdit).getVisibility());

		tocca(a, "Luce cucina");
		Dialog d = ShadowDialog.getLatestDialog();
		Spinner tipo = d.findViewById(R.id.spTipologia);
		Spinner attivo = d.findViewById(R.id.spAttivo);
		assertEquals("Illuminazione", tipo.getSelectedItem());
		// spTipologia has eight entries, and the dialog opens on the control's current type and
		// active state.
		assertEquals(8, tipo.getCount());
		assertEquals("Si", attivo.getSelectedItem());
		TextView nome = d.findViewById(R.id.txtNome);

		nome.setText("  ");
		clic(d, R.id.btnConferma);
		// Checks run in order: a blank name first, then type position 0, then active set to No,
		// which is refused with semprespentoperdisattivare.
		assertEquals(a.getString(R.string.inserireilnomeprocesso), ShadowToast.getTextOfLatestToast());
		nome.setText("Luce sala");
		tipo.setSelection(0);
		clic(d, R.id.btnConferma);
		assertEquals(a.getString(R.string.inserirelatipologia), ShadowToast.getTextOfLatestToast());
		tipo.setSelection(1);
		attivo.setSelection(1);
		clic(d, R.id.btnConferma);
		assertEquals(a.getString(R.string.semprespentoperdisattivare), ShadowToast.getTextOfLatestToast());
		attivo.setSelection(0);
		// Type position 3 saves the control as Tipo "3", drawn with the presaon50 icon.
		tipo.setSelection(3);
		clic(d, R.id.btnConferma);
		StandIn.attendi();
		assertFalse(d.isShowing());
		assertEquals("3", riga(a, "Luce sala").get("Tipo"));
		assertEquals(R.drawable.presaon50, riga(a, "Luce sala").get("flag"));

		// The renamed thermostat keeps its 21.50 °C value in the redrawn row.
		d = modifica(a, "Soggiorno");
		((TextView) d.findViewById(R.id.txtNome)).setText("Salotto");
		clic(d, R.id.btnConferma);
		StandIn.attendi();
		assertEquals("21.50 °C", riga(a, "Salotto").get("ValoreCorrente"));

		// Leaving edit mode hides the disabled control again.
		clic(a, R.id.btnFineEdit);
		StandIn.attendi();
		assertEquals(null, riga(a, "Luce garage"));
	}

	@Test
	public void thermostatNeedsATemperatureSensorInTheBox() throws Exception {
		// The lights box is added first and then the power box, whose control opens with Consumo
		// energetico selected.
		apri("127.0.0.1:8081");
		SimpleListViewActivity a = apri("127.0.0.1:8085");
		Dialog d = modifica(a, "Consumo casa");
		assertEquals("Consumo energetico", ((Spinner) d.findViewById(R.id.spTipologia)).getSelectedItem());
		a = apri("ds.mare:1");
		// In the ds.mare box, choosing type position 4 for a light raises
		// sensoretemperaturanonpresentenelbox and keeps the dialog open.
		d = modifica(a, "Luce terrazzo");
		((Spinner) d.findViewById(R.id.spTipologia)).setSelection(4);
		clic(d, R.id.btnConferma);
		assertEquals(a.getString(R.string.sensoretemperaturanonpresentenelbox), ShadowToast.getTextOfLatestToast());
		assertTrue(d.isShowing());
	}

	@Test
	public void irrigationAndBlindsSettingsAreKeptLocallyPerBox() throws Exception {
		SimpleListViewActivity a = apri("127.0.0.1:8082");
		Dialog d = modifica(a, "Irrigazione prato");
		// The irrigation dialog shows the zone table, and an empty pressure threshold is refused
		// with the pressioneavviso toast.
		assertEquals(View.VISIBLE, d.findViewById(R.id.tblZoneIrrigazione).getVisibility());
		((TextView) d.findViewById(R.id.txtPressioneAvviso)).setText("");
		clic(d, R.id.btnConferma);
		assertEquals(a.getString(R.string.pressioneavviso), ShadowToast.getTextOfLatestToast());
		assertTrue(d.isShowing());
		((TextView) d.findViewById(R.id.txtPressioneAvviso)).setText("1.3");
		((TextView) d.findViewById(R.id.txtZona02)).setText("Aiuole");
		clic(d, R.id.btnConferma);
		StandIn.attendi();
		// The box id is read from the static boxSelezionato. Threshold 1.3 and zone 2's name are
		// stored in DbAdapter for that box, the name under IrDesZona number 2, while the control
		// stays Tipo 6.
		int box = SimpleListViewActivity.boxSelezionato;
		StandIn.db();
		assertEquals(1.3f, DbAdapter.LeggiIrPressioneAvviso(box), 0.001);
		assertEquals("Aiuole", DbAdapter.LeggiTesto(box, "IrDesZona", 2));
		assertEquals("6", riga(a, "Irrigazione prato").get("Tipo"));

		a = apri("127.0.0.1:8083");
		d = modifica(a, "Tapparelle");
		// TTap keeps one digit per blind, twelve in all; setting blind 12's spinner to position 4
		// makes the last digit 4.
		assertEquals("I+T", ((Spinner) d.findViewById(R.id.spTapparella03)).getSelectedItem());
		((TextView) d.findViewById(R.id.txtTapparella01)).setText("Cucina");
		((Spinner) d.findViewById(R.id.spTapparella12)).setSelection(4);
		clic(d, R.id.btnConferma);
		StandIn.attendi();
		StandIn.db();
		// Blind names are kept in DbAdapter under TaDesTappa with the blind's number.
		assertEquals("Cucina", DbAdapter.LeggiTesto(SimpleListViewActivity.boxSelezionato, "TaDesTappa", 1));
		assertEquals("012300000004", riga(a, "Tapparelle").get("TTap"));
	}

	@Test
	public void blindsBoxControlTwoIsSavedAsPowerGrid() throws Exception {
		SimpleListViewActivity a = apri("127.0.0.1:8083");
		Dialog d = modifica(a, "Rete elettrica");
		((TextView) d.findViewById(R.id.txtNome)).setText("Contatore");
		clic(d, R.id.btnConferma);
		StandIn.attendi();
		// Renaming Rete elettrica in the blinds box saves it with Tipo 9.
		assertEquals("9", riga(a, "Contatore").get("Tipo"));
	}

	@Test
	public void boxPickerListsActiveBoxesAndStoresTheChoice() throws Exception {
		int spento = StandIn.box("Spento", "127.0.0.1:8083", false);
		// The updateBox call with attivo 0 is what makes Spento inactive. Mare, added with false,
		// still appears in the picker, so the StandIn.box flag by itself does not hide a box.
		new DbAdapter(RuntimeEnvironment.getApplication()).updateBox(spento, "Spento", 0, "127.0.0.1:8083", "", "");
		int mare = StandIn.box("Mare", "ds.mare:1", false);
		SimpleListViewActivity a = apri("127.0.0.1:8081");
		clic(a, R.id.btnSelezionaBox);
		Dialog d = ShadowDialog.getLatestDialog();
		ListView boxes = d.findViewById(R.id.main_selezionabox_boxs);
		// The picker lists two boxes: the open one first with the checkmark, then Mare with image
		// 0.
		assertEquals(2, boxes.getAdapter().getCount());
		HashMap<String, Object> primo = (HashMap<String, Object>) boxes.getAdapter().getItem(0);
		assertEquals("Box 127.0.0.1:8081", primo.get("boxDescrizione"));
		assertEquals(R.drawable.checkmark50, primo.get("imgImmagine"));
		assertEquals(0, ((HashMap<String, Object>) boxes.getAdapter().getItem(1)).get("imgImmagine"));
		// Choosing Mare stores its id as the selection, closes the picker and loads the list for
		// Mare.
		boxes.performItemClick(null, 1, 0);
		StandIn.db();
		assertEquals(mare, DbAdapter.LeggiBoxIDSelezionato());
		assertFalse(d.isShowing());
		StandIn.attendi();
		assertEquals("Mare", SimpleListViewActivity.boxSelezionatoDescrizione);
		// The rows are read from the activity that is resumed now, found through the lifecycle
		// monitor, rather than from a.
		SimpleListViewActivity ricreata = (SimpleListViewActivity) androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry.getInstance()
				.getActivitiesInStage(androidx.test.runner.lifecycle.Stage.RESUMED).iterator().next();
		assertNotNull(riga(ricreata, "Pompa piscina"));
	}
}
