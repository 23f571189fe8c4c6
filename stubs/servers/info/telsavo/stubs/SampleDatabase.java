/*
 * Part of the replacement for the vendor's download server: builds the word database that the
 * server delivers from stubs/sample.sql with Debian's sqlite3. The tests build theirs the same way.
 */
package info.telsavo.stubs;

import java.io.File;
import java.io.IOException;

public final class SampleDatabase {

	private SampleDatabase() {
	}

	public static File sql() {
		return new File(System.getProperty("stubs.dir", "stubs"), "sample.sql");
	}

	/** Writes a new database file at the given place from the sample SQL and the extra statements. */
	public static File build(File database, String... statements) throws IOException {
		database.getParentFile().mkdirs();
		database.delete();
		StringBuilder script = new StringBuilder(".read '" + sql().getAbsolutePath() + "'\n");
		for (String statement : statements)
			script.append(statement).append(";\n");
		Process process = new ProcessBuilder("sqlite3", database.getAbsolutePath()).redirectErrorStream(true).start();
		process.getOutputStream().write(script.toString().getBytes("UTF-8"));
		process.getOutputStream().close();
		try {
			String output = new String(process.getInputStream().readAllBytes());
			if (process.waitFor() != 0 || !output.isEmpty())
				throw new IOException("sqlite3 failed: " + output);
		} catch (InterruptedException e) {
			throw new IOException(e);
		}
		return database;
	}
}
