/*
 * Starts the replacements for the vendor's download server (port 80) and Google Drive (port 443)
 * before the tests run, and stops them afterwards. Surefire runs it as a JUnit listener. The
 * app's JVM resolves their hosts to this machine through stubs/hosts.
 */
package info.telsavo.stubs;

import org.junit.runner.Description;
import org.junit.runner.Result;
import org.junit.runner.notification.RunListener;

import java.io.File;

public class StubServers extends RunListener {

	private VendorServer vendor;
	private DriveServer drive;

	public static File work() {
		return new File(System.getProperty("stubs.work", "target/stubs"));
	}

	/** The folder in which the Drive replacement keeps uploaded files. */
	public static File driveFolder() {
		return new File(work(), "drive");
	}

	@Override
	public void testRunStarted(Description description) throws Exception {
		vendor = new VendorServer(80, SampleDatabase.build(new File(work(), "database.db")));
		drive = new DriveServer(443, new File(System.getProperty("stubs.keystore")), "changeit", driveFolder());
	}

	@Override
	public void testRunFinished(Result result) {
		if (vendor != null)
			vendor.stop();
		if (drive != null)
			drive.stop();
	}
}
