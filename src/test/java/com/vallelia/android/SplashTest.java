/*
 * Checks the launcher screen: on a fresh install it copies a box kept in old shared preferences
 * into the database, selects it and, after its wait, opens the list, while a splash that is
 * recreated, backed out of and destroyed during the wait opens nothing.
 */
package com.vallelia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SplashTest {

	@Test
	public void freshInstallMovesOldBoxesIntoDatabaseAndOpensList() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// Each old key ends in a number; the database keeps prefix and number apart, as the reads
		// below show.
		app.getSharedPreferences("Box02", 0).edit().putBoolean("Attivo", true).putString("Descrizione", "Casa")
				.putString("URL", "127.0.0.1:8081").putString("IrDesZona3", "Orto").putString("TaDesTappa11", "Studio").commit();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		splash activity = Robolectric.buildActivity(splash.class, launch).setup().get();

		// The splash may have closed the database, so it is opened again for these reads.
		new DbAdapter(app).open();
		Cursor box = DbAdapter.ElencoBoxPerID();
		box.moveToNext();
		assertEquals("Casa", box.getString(box.getColumnIndex("nome")));
		assertEquals("127.0.0.1:8081", box.getString(box.getColumnIndex("url")));
		assertEquals(box.getInt(box.getColumnIndex("_id")), DbAdapter.LeggiBoxIDSelezionato());
		assertEquals("Orto", DbAdapter.LeggiTesto(box.getInt(box.getColumnIndex("_id")), "IrDesZona", 3));
		assertEquals("Studio", DbAdapter.LeggiTesto(box.getInt(box.getColumnIndex("_id")), "TaDesTappa", 11));

		// The list starts only after the splash's delay, so the test polls for it.
		StandIn.await(() -> shadowOf(activity).peekNextStartedActivity() != null);
		assertEquals(SimpleListViewActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void aSplashRotatedAndThenClosedDuringTheWaitOpensNothing() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		ActivityController<splash> splash = Robolectric.buildActivity(splash.class).setup();
		splash.recreate();
		splash.get().onBackPressed();
		splash.pause().stop().destroy();
		// Sleeping past the wait and draining the main looper lets any delayed start run, so a
		// missing intent proves none was posted.
		Thread.sleep(6000);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertNull(shadowOf(app).getNextStartedActivity());
	}
}
