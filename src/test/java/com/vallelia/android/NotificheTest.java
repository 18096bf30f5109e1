/*
 * Drives the notifications page through Robolectric against a local server that StandIn restarts
 * from a JSON seed, then reads back what the page's three lists show. pagina and apri open the
 * page the way the app does: a notifications button is clicked and the activity is built from the
 * intent that click started, then StandIn.attendi waits out the progress dialog. righe flattens a
 * list's adapter rows into one text line each, which most assertions compare, and tocca taps a row
 * and returns the dialog that is latest afterwards.
 */
package com.vallelia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import java.util.HashMap;
import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class NotificheTest {

	/**
	 * Runs before each test, so every test starts from the unchanged seed; a test that needs other
	 * data restarts the server with a changed seed, and StandIn.start stops the running server
	 * first.
	 */
	@Before
	public void avvia() throws Exception {
		StandIn.start("stubs/seed.json");
		// The list's refresh mode is a static field, so it is set here before any page opens,
		// giving each test the same value whatever an earlier test left in it.
		SimpleListViewActivity.tipoAggiornamento = 2;
	}

	/** Opens the page from the list's notifications button, for user U1001 and the box at 8081. */
	static ViewNotifiche pagina() throws Exception {
		SimpleListViewActivity lista = ListaTest.apri("127.0.0.1:8081");
		lista.findViewById(R.id.btnNotifiche).performClick();
		// getNextStartedActivity also removes that intent from the started ones, so a later call
		// sees only newer starts.
		return apri(shadowOf(lista).getNextStartedActivity());
	}

	static ViewNotifiche apri(Intent intent) throws Exception {
		// setup runs create, start, post-create, resume and visible, so the page's first load is
		// already under way when it returns.
		ViewNotifiche p = Robolectric.buildActivity(ViewNotifiche.class, intent).setup().get();
		StandIn.attendi();
		return p;
	}

	/** One text per row: the day header, or time and subject, then the icon and the check. */
	static String righe(ViewNotifiche p, int lista) {
		StringBuilder s = new StringBuilder();
		ListView lv = p.findViewById(lista);
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			// Each row is the adapter's HashMap; a row with a txtRecapito key is a contact,
			// printed as address, channel icon and active check.
			HashMap<String, Object> r = (HashMap<String, Object>) lv.getAdapter().getItem(i);
			// Other rows print day, a bar, time, subject and icon; a header row has empty time and
			// subject and gives "Mercoledì 16 dicembre 2026|  -", while a notification has an
			// empty day and gives "|09:12 Movimento ingresso avvisami50".
			s.append(r.containsKey("txtRecapito") ? r.get("txtRecapito") + " " + nome(p, r.get("imgRecapito")) + " " + nome(p, r.get("imgAttivo"))
					: r.get("txtGiornata") + "|" + r.get("txtOra") + " " + r.get("txtOggetto") + " " + nome(p, r.get("imgProcessoBoxIO"))).append("\n");
		}
		// trim drops the final newline; an empty list gives an empty string.
		return s.toString().trim();
	}

	static String nome(ViewNotifiche p, Object icona) {
		// Icons are kept as drawable resource ids, so their entry name (such as check30) makes
		// expected text readable; any non-Integer value, a missing key's null included, prints as
		// "-".
		return icona instanceof Integer ? p.getResources().getResourceEntryName((Integer) icona) : "-";
	}

	static Dialog tocca(ViewNotifiche p, int lista, int riga) {
		((ListView) p.findViewById(lista)).performItemClick(null, riga, 0);
		// If the tap opened nothing this is still the dialog shown before it, which the error test
		// checks with assertSame.
		return ShadowDialog.getLatestDialog();
	}

	@Test
	public void userScopeShowsNotificationsActivityAndContactsAndTogglesAContact() throws Exception {
		ViewNotifiche p = pagina();
		// The last-update label holds only hours and minutes, so it is matched by pattern rather
		// than by a fixed time.
		assertEquals(true, ((TextView) p.findViewById(R.id.txtUltimoAggiornamento)).getText().toString().matches("\\d\\d:\\d\\d"));
		// Two days, newest first, each under its own header row, with their notifications newest
		// first beneath it.
		assertEquals("Mercoledì 16 dicembre 2026|  -\n|09:12 Movimento ingresso avvisami50\n|08:40 Movimento ingresso avvisami50\n"
				+ "Martedì 15 dicembre 2026|  -\n|22:05 Termostato zona giorno cronotermostato50off", righe(p, R.id.viewnotifiche_elenco));
		assertEquals(View.VISIBLE, p.findViewById(R.id.viewnotifiche_elenco).getVisibility());
		assertEquals("- Movimento rilevato\n- Temperatura fuori soglia", ((TextView) p.findViewById(R.id.lbltxtTipoNotifiche)).getText().toString());

		tocca(p, R.id.viewnotifiche_elenco, 0);
		// Clearing the alert record after the header tap means the message read next can only come
		// from row 1, the 09:12 notification.
		ShadowAlertDialog.reset();
		tocca(p, R.id.viewnotifiche_elenco, 1);
		assertEquals("Rilevato movimento all'ingresso", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		p.findViewById(R.id.btnAttivita).performClick();
		assertEquals(View.GONE, p.findViewById(R.id.viewnotifiche_elenco).getVisibility());
		assertEquals(View.VISIBLE, p.findViewById(R.id.viewattivita_elenco).getVisibility());
		// The pressed tab button gets the active colour as a plain ColorDrawable.
		assertEquals(p.getResources().getColor(R.color.pulsanteattivo), ((ColorDrawable) p.findViewById(R.id.btnAttivita).getBackground()).getColor());
		assertEquals("Mercoledì 16 dicembre 2026|  -\n|09:12 Movimento ingresso pir50\nMartedì 15 dicembre 2026|  -\n|19:30 Luce cucina -",
				righe(p, R.id.viewattivita_elenco));

		p.findViewById(R.id.btnImpostazioni).performClick();
		assertEquals(View.VISIBLE, p.findViewById(R.id.viewrecapiti_elenco).getVisibility());
		assertEquals("U1001", ((TextView) p.findViewById(R.id.lbltxtCodice)).getText().toString());
		assertEquals("mario.rossi@example.it email50 check30\nTelegram telegram50 -", righe(p, R.id.viewrecapiti_elenco));
		// Row 1 is the Telegram contact, inactive in the seed, so its dialog asks to activate it.
		Dialog conferma = tocca(p, R.id.viewrecapiti_elenco, 1);
		assertEquals(p.getString(R.string.attivazionerecapito), ((TextView) conferma.findViewById(R.id.txtModificaRecapito)).getText().toString());
		conferma.findViewById(R.id.btnConferma).performClick();
		StandIn.attendi();
		// After confirming and waiting for the reload, Telegram carries the check too.
		assertEquals("mario.rossi@example.it email50 check30\nTelegram telegram50 check30", righe(p, R.id.viewrecapiti_elenco));
	}

	@Test
	public void activityDaysGetTheirOwnHeaders() throws Exception {
		// Every activity is given the same day, so the two activities that sat under two headers
		// now share one.
		StandIn.start(StandIn.seed(s -> {
			JSONArray a = s.getJSONArray("activities");
			for (int i = 0; i < a.length(); i++) a.getJSONObject(i).put("DataEstesa", "Martedì 15 dicembre 2026");
		}));
		ViewNotifiche p = pagina();
		assertEquals("Martedì 15 dicembre 2026|  -\n|09:12 Movimento ingresso pir50\n|19:30 Luce cucina -", righe(p, R.id.viewattivita_elenco));
	}

	@Test
	public void serverErrorIsAToastAPlaceholderOpensNothingAndNoAnswerOffersRetry() throws Exception {
		ViewNotifiche p = pagina();
		p.findViewById(R.id.btnImpostazioni).performClick();
		// The page already shows the seeded contacts when the server restarts with none for the
		// first user, so confirming on the email row asks for a contact the server no longer has
		// and its error text comes back as a toast.
		StandIn.start(StandIn.seed(s -> {
			s.getJSONArray("users").getJSONObject(0).put("Recapiti", new JSONArray());
		}));
		tocca(p, R.id.viewrecapiti_elenco, 0).findViewById(R.id.btnConferma).performClick();
		StandIn.attendi();
		assertEquals("Recapito inesistente", ShadowToast.getTextOfLatestToast());
		p.findViewById(R.id.btnAggiorna).performClick();
		StandIn.attendi();
		// After a reload the list holds a single placeholder row without icons.
		assertEquals("Nessuna - -", righe(p, R.id.viewrecapiti_elenco));
		Dialog prima = ShadowDialog.getLatestDialog();
		// Tapping the placeholder opens no dialog: the latest dialog is the same object as before.
		assertSame(prima, tocca(p, R.id.viewrecapiti_elenco, 0));

		// With the server stopped the reload cannot connect and the connection alert appears.
		StandIn.stop();
		p.findViewById(R.id.btnAggiorna).performClick();
		StandIn.attendi();
		AlertDialog errore = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(p.getString(R.string.connessioneinternetnonriuscita), shadowOf(errore).getMessage().toString());
		// The server runs again before retry, so the positive button's reload brings back both
		// seeded contacts.
		StandIn.start("stubs/seed.json");
		StandIn.premi(errore, AlertDialog.BUTTON_POSITIVE);
		StandIn.attendi();
		assertEquals("mario.rossi@example.it email50 check30\nTelegram telegram50 -", righe(p, R.id.viewrecapiti_elenco));
		// The neutral button of the same alert opens the settings page.
		StandIn.premi(errore, AlertDialog.BUTTON_NEUTRAL);
		assertEquals(ViewSettings2.class.getName(), shadowOf(p).getNextStartedActivity().getComponent().getClassName());
		p.findViewById(R.id.btnRitorna).performClick();
		assertEquals(SimpleListViewActivity.class.getName(), shadowOf(p).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void controlScopeLinksAndUnlinksActiveContacts() throws Exception {
		// Opening from a control page passes that control's id, which limits the page to it.
		ViewProcessoBoxIO controllo = ProcessoTest.pagina("127.0.0.1:8081", "Movimento ingresso");
		controllo.findViewById(R.id.btnNotifiche).performClick();
		ViewNotifiche p = apri(shadowOf(controllo).getNextStartedActivity());
		assertEquals(View.VISIBLE, p.findViewById(R.id.trControlloDescrizione).getVisibility());
		assertEquals("Movimento ingresso", ((TextView) p.findViewById(R.id.txtControlloDescrizione)).getText().toString());
		// Only this control's two notifications remain, and below them only its notification type.
		assertEquals("Mercoledì 16 dicembre 2026|  -\n|09:12 Movimento ingresso avvisami50\n|08:40 Movimento ingresso avvisami50",
				righe(p, R.id.viewnotifiche_elenco));
		assertEquals("- Movimento rilevato", ((TextView) p.findViewById(R.id.lbltxtTipoNotifiche)).getText().toString());

		p.findViewById(R.id.btnImpostazioni).performClick();
		assertEquals(View.VISIBLE, p.findViewById(R.id.viewcontrollorecapiti_elenco).getVisibility());
		// In control scope the settings tab lists only active contacts and hides the user-code
		// table.
		assertEquals(View.GONE, p.findViewById(R.id.tblCodice).getVisibility());
		assertEquals("mario.rossi@example.it email50 check30", righe(p, R.id.viewcontrollorecapiti_elenco));
		Dialog conferma = tocca(p, R.id.viewcontrollorecapiti_elenco, 0);
		// The email is linked to the control, so its dialog asks to deactivate it.
		assertEquals(p.getString(R.string.disattivazionerecapito), ((TextView) conferma.findViewById(R.id.txtModificaRecapito)).getText().toString());
		conferma.findViewById(R.id.btnConferma).performClick();
		StandIn.attendi();
		assertEquals("mario.rossi@example.it email50 -", righe(p, R.id.viewcontrollorecapiti_elenco));
		// The unlinked row stays in the list, so tapping it again links it back and the check
		// returns.
		tocca(p, R.id.viewcontrollorecapiti_elenco, 0).findViewById(R.id.btnConferma).performClick();
		StandIn.attendi();
		assertEquals("mario.rossi@example.it email50 check30", righe(p, R.id.viewcontrollorecapiti_elenco));
	}

	@Test
	public void controlWithNotificationsOffOrNoActiveContact() throws Exception {
		StandIn.start(StandIn.seed(s -> {
			// Turns notifications off for the first control of the first box and switches off the
			// user's first contact, the email, the only active one in the seed.
			s.getJSONArray("boxes").getJSONObject(0).getJSONArray("controls").getJSONObject(0).put("NotificheAttive", 0);
			s.getJSONArray("users").getJSONObject(0).getJSONArray("Recapiti").getJSONObject(0).put("Attivo", "0");
		}));
		// The list is opened first, as in pagina, so the pages built below straight from intents
		// have the box at 8081 to ask.
		ListaTest.apri("127.0.0.1:8081");
		ViewNotifiche p = apri(new Intent().putExtra("IDProcessoBoxIO", 1));
		assertEquals(p.getString(R.string.notifichenonattive) + " - -", righe(p, R.id.viewcontrollorecapiti_elenco));
		// Control 6 still has notifications on, but with no active contact left it gets the
		// no-active-contact row.
		p = apri(new Intent().putExtra("IDProcessoBoxIO", 6));
		assertEquals(p.getString(R.string.nessunrecapitoattivo) + " - -", righe(p, R.id.viewcontrollorecapiti_elenco));
	}
}
