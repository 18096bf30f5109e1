package com.vallelia.android;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.function.BooleanSupplier;

/** Starts stubs/standin.py (fresh state from a seed) and waits for what the app does in the background. */
final class StandIn {
	private static Process process;

	static synchronized void start(String seed) throws Exception {
		if (process != null) {
			process.destroy();
			process.waitFor();
		}
		process = new ProcessBuilder("python3", "stubs/standin.py", seed).redirectErrorStream(true).start();
		BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()));
		String line = out.readLine();
		if (line == null || !line.contains("ready")) throw new IllegalStateException("stand-in: " + line);
		Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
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
