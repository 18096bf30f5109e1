/*
 * Runs the app's start under Robolectric and prints where it gets to, with no asserts.
 * StandIn.start is given a seed file. The package's launch intent builds splash, and the intent
 * that splash starts next builds SimpleListViewActivity. Once the list's progress dialog is gone,
 * the title of any dialog still open and every adapter row are printed.
 */
package com.vallelia.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.widget.ListView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The README's start: the host's part only. It starts the stand-in, launches the manifest's
 * launcher activity as Android does and prints what the screen it hands over to shows.
 */
@RunWith(RobolectricTestRunner.class)
public class AvvioApp {

	@Test
	public void avvia() throws Exception {
		// The seed path comes from the seed system property, or stubs/seed.json when it is unset.
		StandIn.start(System.getProperty("seed", "stubs/seed.json"));
		Application app = RuntimeEnvironment.getApplication();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		splash start = Robolectric.buildActivity(splash.class, launch).setup().get();
		System.out.println("avviata: " + launch.getComponent().getClassName());
		// peek leaves the intent queued, so getNextStartedActivity below still returns it.
		StandIn.await(() -> shadowOf(start).peekNextStartedActivity() != null);
		Intent next = shadowOf(start).getNextStartedActivity();
		System.out.println("splash -> " + next.getComponent().getClassName());
		SimpleListViewActivity list = Robolectric.buildActivity(SimpleListViewActivity.class, next).setup().get();
		// The condition holds when the latest dialog is not a ProgressDialog or is no longer
		// showing, so the load has ended before anything is printed.
		StandIn.await(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog) || !ShadowDialog.getLatestDialog().isShowing());
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			System.out.println("finestra: " + shadowOf(dialog).getTitle());
		}
		ListView rows = list.findViewById(R.id.mainListView);
		// The adapter is checked on each pass because a failed load can leave the list without
		// one; in that case no row is printed.
		for (int i = 0; rows.getAdapter() != null && i < rows.getAdapter().getCount(); i++) {
			System.out.println("riga: " + rows.getAdapter().getItem(i));
		}
	}
}
