/*
 * Backs up a single file as a zip and restores a zip's entries into the zip's own folder. Both
 * methods copy through the same 8 KB buffer loop and return false on any IOException, with no
 * further detail to the caller.
 */
package info.telsavo.LearnWords.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Zips the database for a backup and unzips a downloaded backup beside it.
 */
public class FileUtils {

	public static boolean zipFile(String source, String zip) {
		File file = new File(source);
		try {
			ZipOutputStream output = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(zip)));
			try {
				// The entry takes only the file's name, not its path, so unzipping names the file
				// after the source file alone.
				output.putNextEntry(new ZipEntry(file.getName()));
				InputStream input = new BufferedInputStream(new FileInputStream(file));
				try {
					copy(input, output);
				} finally {
					input.close();
				}
				output.closeEntry();
			} finally {
				output.close();
			}
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Each entry is written into the zip's folder under its name plus ".new", so a restored
	 * database.db lands beside the live one as database.db.new.
	 */
	public static boolean unzipFile(String zip) {
		File folder = new File(zip).getParentFile();
		try {
			ZipInputStream input = new ZipInputStream(new BufferedInputStream(new FileInputStream(zip)));
			try {
				ZipEntry entry = input.getNextEntry();
				// A zip with no entries counts as a failure and writes nothing.
				if (entry == null)
					return false;
				for (; entry != null; entry = input.getNextEntry()) {
					OutputStream output = new BufferedOutputStream(new FileOutputStream(new File(folder, entry.getName() + ".new")));
					try {
						// On a ZipInputStream, read returns -1 at the end of the current entry, so
						// each output file gets only its own entry's bytes.
						copy(input, output);
					} finally {
						output.close();
					}
				}
			} finally {
				input.close();
			}
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	private static void copy(InputStream input, OutputStream output) throws IOException {
		byte data[] = new byte[8192];
		int count;
		// A read may fill less than the buffer, so only count bytes are written; for example, a
		// 10000-byte file is copied as 8192 and then 1808.
		while ((count = input.read(data)) != -1) {
			output.write(data, 0, count);
		}
	}
}
