/*
 * Drives the control page through Robolectric against the seeded local server. Each test opens the
 * page by tapping a control in a box's list, as pagina does, then checks the fields it fills in,
 * the commands it sends and the list it hands the reply to. comando picks an action in the
 * spinner, types a value and presses the action button; the page then starts the list activity,
 * which the helper builds from that intent so the rows drawn from the reply can be read. The last
 * test calls the page's static pressure, date and calendar helpers directly, without any activity.
 */
package com.vallelia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;
import java.util.Calendar;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ProcessoTest {

	@Before
	public void avvia() throws Exception {
		StandIn.start("stubs/seed.json");
		// Set again before each test because the mode-1 test below changes this static field.
		SimpleListViewActivity.tipoAggiornamento = 2;
	}

	/** Opens the list of the box and taps the control in view mode, as a person would. */
	static ViewProcessoBoxIO pagina(String url, String controllo) throws Exception {
		SimpleListViewActivity lista = ListaTest.apri(url);
		ListaTest.tocca(lista, controllo);
		// The tap starts the control page; building it from that intent gives it the same extras
		// the list put in.
		Intent intent = shadowOf(lista).getNextStartedActivity();
		ViewProcessoBoxIO p = Robolectric.buildActivity(ViewProcessoBoxIO.class, intent).setup().get();
		StandIn.attendi();
		return p;
	}

	static String testo(android.app.Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Sends a command and opens the list the page hands the reply to. */
	static SimpleListViewActivity comando(ViewProcessoBoxIO p, int azione, String valore) throws Exception {
		((Spinner) p.findViewById(R.id.spAzione)).setSelection(azione);
		((TextView) p.findViewById(R.id.txtModificaProgrammazione)).setText(valore);
		p.findViewById(R.id.btnAzioni).performClick();
		StandIn.attendi();
		// The page hands the command's reply to the list it starts; building that list from the
		// intent lets the test read the rows it draws.
		Intent intent = shadowOf(p).getNextStartedActivity();
		return Robolectric.buildActivity(SimpleListViewActivity.class, intent).setup().get();
	}

	@Test
	public void tappedLightOpensItsPageAndSpegniReturnsToTheListDrawnFromTheReply() throws Exception {
		ViewProcessoBoxIO p = pagina("127.0.0.1:8081", "Luce cucina");
		// The list passes the control's id as an int extra; Luce cucina has id 1.
		assertEquals(1, p.getIntent().getIntExtra("IDProcessoBoxIO", 0));
		assertEquals("Luce cucina", testo(p, R.id.txtDescProcesso));
		assertEquals("Acceso", testo(p, R.id.txtValoreCorrente));
		// With the mode set in avvia the refresh button is hidden.
		assertEquals(View.GONE, p.findViewById(R.id.btnAggiorna).getVisibility());

		// Action index 2 needs no value; the list drawn from the reply shows the lamp's off icon.
		SimpleListViewActivity lista = comando(p, 2, "");
		assertEquals(R.drawable.lampspento50, ListaTest.riga(lista, "Luce cucina").get("flag"));
	}

	@Test
	public void fixedTemperatureIsSentInHundredths() throws Exception {
		SimpleListViewActivity lista = comando(pagina("127.0.0.1:8081", "Termostato zona giorno"), 7, "21.5");
		// Index 7 with 21.5 sets a fixed temperature, which the list reads back with two decimals,
		// and the row gets the lock icon.
		assertEquals("21.50 °C", ListaTest.riga(lista, "Termostato zona giorno").get("ValoreCorrente"));
		assertEquals(R.drawable.lucchetto, ListaTest.riga(lista, "Termostato zona giorno").get("imgImmagine"));
	}

	@Test
	public void missingCommandOrValueGivesItsToastAndSendsNothing() throws Exception {
		ViewProcessoBoxIO p = pagina("127.0.0.1:8081", "Termostato zona giorno");
		// Each pair is an action index and the toast its missing input gives; only index 7 gets
		// text, the non-numeric "ventuno", so an unparsable temperature is refused like index 8's
		// empty field.
		int[][] casi = {{0, R.string.inserireazione}, {6, R.string.inseriregiorni}, {12, R.string.inseriregiorni},
				{7, R.string.inserirelatemperatura}, {8, R.string.inserirelatemperatura},
				{9, R.string.inserireledurateirrigazione}, {10, R.string.inserirecomadotapparelle}};
		for (int[] caso : casi) {
			((Spinner) p.findViewById(R.id.spAzione)).setSelection(caso[0]);
			((TextView) p.findViewById(R.id.txtModificaProgrammazione)).setText(caso[0] == 7 ? "ventuno" : "");
			p.findViewById(R.id.btnAzioni).performClick();
			assertEquals(p.getString(caso[1]), ShadowToast.getTextOfLatestToast());
		}
		((TextView) p.findViewById(R.id.txtOraInizio)).setText(" ");
		p.findViewById(R.id.btnProgrammazione).performClick();
		assertEquals(p.getString(R.string.impostaprogrammazione), ShadowToast.getTextOfLatestToast());
		// None of these presses started an activity, and the page still shows the same control.
		assertNull(shadowOf(p).getNextStartedActivity());
		assertEquals("Termostato zona giorno", testo(p, R.id.txtDescProcesso));
	}

	@Test
	public void savedProgramShowsOnThePageNextTime() throws Exception {
		ViewProcessoBoxIO p = pagina("127.0.0.1:8081", "Termostato zona giorno");
		// The seeded program has two lines, numbered from 1.
		assertEquals("1) 00600080002150\n2) 10800220001800", testo(p, R.id.txtProssimaProgrammazione));
		((TextView) p.findViewById(R.id.txtOraInizio)).setText("20900230001900");
		p.findViewById(R.id.btnProgrammazione).performClick();
		StandIn.attendi();
		assertEquals(SimpleListViewActivity.class.getName(), shadowOf(p).getNextStartedActivity().getComponent().getClassName());
		((TextView) p.findViewById(R.id.txtInizio)).setText("1");
		((TextView) p.findViewById(R.id.txtOraInizio)).setText("00700080002200");
		p.findViewById(R.id.btnProgrammazione).performClick();
		StandIn.attendi();

		p = pagina("127.0.0.1:8081", "Termostato zona giorno");
		assertEquals("1) 00700080002200\n2) 10800220001800\n3) 20900230001900", testo(p, R.id.txtProssimaProgrammazione));
	}

	@Test
	public void powerControlListsItsReadings() throws Exception {
		ViewProcessoBoxIO p = pagina("127.0.0.1:8085", "Consumo casa");
		// The box at 8085 holds a power meter; its value uses a decimal comma and the readings are
		// listed oldest first, one per line.
		assertEquals("1234,5 W", testo(p, R.id.Valore));
		assertEquals("16/12/2026 10:00 1180 W\n16/12/2026 11:00 1234,5 W", testo(p, R.id.txtDescrizioneUltimo));
		assertEquals(View.VISIBLE, p.findViewById(R.id.trValoreUltimo).getVisibility());
	}

	@Test
	public void notificationsButtonScopesViewNotificheToTheControl() throws Exception {
		ViewProcessoBoxIO p = pagina("127.0.0.1:8081", "Movimento ingresso");
		p.findViewById(R.id.btnNotifiche).performClick();
		Intent intent = shadowOf(p).getNextStartedActivity();
		assertEquals(ViewNotifiche.class.getName(), intent.getComponent().getClassName());
		// Control 6 is Movimento ingresso, and this id is what limits ViewNotifiche to it.
		assertEquals(6, intent.getIntExtra("IDProcessoBoxIO", 0));
		p.findViewById(R.id.btnRitorna).performClick();
		assertEquals(SimpleListViewActivity.class.getName(), shadowOf(p).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void refreshButtonWithModeOneAndErrorsOfThePage() throws Exception {
		SimpleListViewActivity.tipoAggiornamento = 1;
		ViewProcessoBoxIO p = pagina("127.0.0.1:8081", "Luce cucina");
		// Changes control 1 on the server straight through oLeggiWeb, outside the page, so only
		// the refresh can show the new value.
		new oLeggiWeb().ModificaProgrammazioneProcessoBoxIO(1, 24, 0, 0, "");
		p.findViewById(R.id.btnAggiorna).performClick();
		StandIn.attendi();
		assertEquals("Spento", testo(p, R.id.txtValoreCorrente));

		Intent missing = new Intent().putExtra("IDProcessoBoxIO", 42);
		Robolectric.buildActivity(ViewProcessoBoxIO.class, missing).setup();
		StandIn.attendi();
		// Id 42 is absent from the seed, so the page shows a toast naming it.
		assertEquals("Controllo nr. 42 non trovato", ShadowToast.getTextOfLatestToast());

		// The box URL is pointed at port 8099, where no seeded server answers, so the page's load
		// fails with the connection alert.
		SimpleListViewActivity.boxSelezionatoUrl = "127.0.0.1:8099";
		ViewProcessoBoxIO spento = Robolectric.buildActivity(ViewProcessoBoxIO.class, missing).setup().get();
		StandIn.attendi();
		AlertDialog errore = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(p.getString(R.string.connessioneinternetnonriuscita), shadowOf(errore).getMessage().toString());
		StandIn.premi(errore, AlertDialog.BUTTON_NEUTRAL);
		assertEquals(ViewSettings2.class.getName(), shadowOf(spento).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void pressureDateAndTimeHelpers() {
		// pressioneCalcola divides by 100 with two decimals: 150 gives 1.50 and 5 gives 0.05.
		assertEquals("1.50", ViewProcessoBoxIO.pressioneCalcola("150"));
		assertEquals("0.05", ViewProcessoBoxIO.pressioneCalcola("5"));
		// The input is month, two-digit year, day, hour and minute, so 1226151830 is 12, 26, 15,
		// 18 and 30; the two flags pick the time, the date or both.
		assertEquals("18:30", ViewProcessoBoxIO.dataFromMMAAGGHHMM("1226151830", true, false));
		assertEquals("15/12/2026", ViewProcessoBoxIO.dataFromMMAAGGHHMM("1226151830", false, true));
		// A nine-digit input has a one-digit month: 225030705 is 2, 25, 03, 07 and 05, giving time
		// first, then date.
		assertEquals("07:05 03/02/2025", ViewProcessoBoxIO.dataFromMMAAGGHHMM("225030705", true, true));
		assertEquals("", ViewProcessoBoxIO.dataFromMMAAGGHHMM("0", true, true));
		Calendar c = Calendar.getInstance();
		// impostaVariabiliDataOra fills static fields for today and yesterday, with months
		// 1-based, unlike Calendar.
		ViewProcessoBoxIO.impostaVariabiliDataOra();
		assertEquals(c.get(Calendar.MONTH) + 1, ViewProcessoBoxIO.dataOggiMese);
		assertEquals(c.get(Calendar.DAY_OF_MONTH), ViewProcessoBoxIO.dataOggiGiorno);
		// Going back one day through Calendar also crosses month and year ends; on 1 January
		// yesterday's year is the previous one.
		c.add(Calendar.DATE, -1);
		assertEquals(c.get(Calendar.YEAR), ViewProcessoBoxIO.dataIeriAnno);
		assertEquals(c.get(Calendar.MONTH) + 1, ViewProcessoBoxIO.dataIeriMese);
		assertEquals(c.get(Calendar.DAY_OF_MONTH), ViewProcessoBoxIO.dataIeriGiorno);
	}
}
