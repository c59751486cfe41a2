/*
 * Test helper that runs one report form on example/data.json with a list of steps. It returns
 * everything printed, both by the runner and by any code writing to System.out.
 */
package kd.macc.aca.report;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;

import kd.bos.host.ReportHostRunner;

/** Runs a report form through the host runner on the example data and returns what it printed. */
public final class ReportRun {

	private ReportRun() {
	}

	public static String run(String formId, String... steps) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		PrintStream out = new PrintStream(bytes, true, StandardCharsets.UTF_8);
		PrintStream stdout = System.out;
		// Standard output is redirected to the same buffer and restored in finally, even when the
		// run throws, so later tests print normally.
		System.setOut(out);
		try {
			// The data path is relative, so tests must run with the project directory as the
			// working directory.
			new ReportHostRunner(out).run(formId, Path.of("example/data.json"), List.of(steps));
		} finally {
			System.setOut(stdout);
		}
		return bytes.toString(StandardCharsets.UTF_8);
	}
}
