package com.vallelia.android;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.function.BooleanSupplier;

/** Starts stubs/standin.py (fresh state from a seed) and waits for what the app does in the background. */
final class StandIn {
	static {
		Runtime.getRuntime().addShutdownHook(new Thread(StandIn::stop));
	}

	static synchronized void start(String seed) throws Exception {
		stop();
		Process process = new ProcessBuilder("python3", "stubs/standin.py", seed).redirectErrorStream(true).start();
		BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()));
		String line = out.readLine();
		if (line == null || !line.contains("ready")) throw new IllegalStateException("stand-in: " + line);
	}

	/** Stops every stand-in of this JVM, also one started in another Robolectric sandbox (its own copy of this class). */
	static synchronized void stop() {
		ProcessHandle.current().children().forEach(p -> {
			p.destroy();
			p.onExit().join();
		});
	}

	/** A seed like stubs/seed.json with a change of the test's own, written to a temporary file. */
	interface Modifica {
		void applica(org.json.JSONObject seed) throws Exception;
	}

	static String seed(Modifica change) throws Exception {
		org.json.JSONObject seed = new org.json.JSONObject(new String(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get("stubs/seed.json")), "UTF-8"));
		change.applica(seed);
		java.io.File file = java.io.File.createTempFile("seed", ".json");
		file.deleteOnExit();
		java.nio.file.Files.write(file.toPath(), seed.toString().getBytes("UTF-8"));
		return file.getPath();
	}

	/** Stores a box in the app's database (as ViewSettings2 does) and returns its id. */
	static int box(String nome, String url, boolean selezionato) {
		db();
		int id = (int) DbAdapter.createBox(nome, 1, url, "", "", 0);
		if (selezionato) DbAdapter.updateParametriIDBoxAttivo(id);
		return id;
	}

	/** Opens the app's database again for the test's own reads (an activity closes it). */
	static void db() {
		new DbAdapter(org.robolectric.RuntimeEnvironment.getApplication()).open();
	}

	static void codiceUtente(String codice) {
		db();
		DbAdapter.updateParametriCodiceUtente(codice);
	}

	/** Waits until no progress dialog is showing. */
	static void attendi() throws InterruptedException {
		await(() -> !(org.robolectric.shadows.ShadowDialog.getLatestDialog() instanceof android.app.ProgressDialog)
				|| !org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing());
	}

	/** Clicks a dialog button and runs what it posts. */
	static void premi(android.app.AlertDialog dialog, int which) {
		dialog.getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds (AsyncTasks and threads finish on their own). */
	static void await(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) return;
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
			Thread.sleep(20);
		}
	}
}
