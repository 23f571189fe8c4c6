package info.telsavo.LearnWords.util;

import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import java.io.File;

/**
 * Opens the word database and the sound database from the paths kept here. Every open returns
 * null when the file is missing or won't open, and never creates the file.
 */
public class DatabaseHelper {

	// A file that turns out not to be a database is left as it is, not deleted
	private static final DatabaseErrorHandler KEEP_FILE = new DatabaseErrorHandler() {
		public void onCorruption(SQLiteDatabase database) {
		}
	};

	private static String path;
	private static String soundPath;

	public static void setPath(String databasePath) {
		path = databasePath;
	}

	public static void setSoundPath(String databasePath) {
		soundPath = databasePath;
	}

	public static SQLiteDatabase getReadableDatabase() {
		return open(path, SQLiteDatabase.OPEN_READONLY);
	}

	public static SQLiteDatabase getReadableDatabase(String databasePath) {
		return open(databasePath, SQLiteDatabase.OPEN_READONLY);
	}

	public static SQLiteDatabase getWritableDatabase() {
		return open(path, SQLiteDatabase.OPEN_READWRITE);
	}

	// Until Settings splits them out, the sounds live in the main database
	public static SQLiteDatabase getSoundDatabase() {
		return open(soundPath != null ? soundPath : path, SQLiteDatabase.OPEN_READONLY);
	}

	public static String getSoundDatabaseFile() {
		return soundPath;
	}

	public static SQLiteDatabase createDatabase(String databasePath) {
		try {
			return SQLiteDatabase.openDatabase(databasePath, null, SQLiteDatabase.CREATE_IF_NECESSARY
					| SQLiteDatabase.NO_LOCALIZED_COLLATORS);
		} catch (SQLiteException e) {
			return null;
		}
	}

	private static SQLiteDatabase open(String databasePath, int flags) {
		if (databasePath == null || !new File(databasePath).isFile())
			return null;
		SQLiteDatabase database = null;
		try {
			database = SQLiteDatabase.openDatabase(databasePath, null, flags | SQLiteDatabase.NO_LOCALIZED_COLLATORS, KEEP_FILE);
			// Opening is lazy: reading the schema version tells whether the file is a database
			database.getVersion();
			return database;
		} catch (SQLiteException e) {
			if (database != null)
				database.close();
			return null;
		}
	}
}
