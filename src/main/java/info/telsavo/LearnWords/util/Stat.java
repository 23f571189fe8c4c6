package info.telsavo.LearnWords.util;

import android.database.sqlite.SQLiteDatabase;

import info.telsavo.LearnWords.classes.Word;

/**
 * Word levels of a wordbook, from 0 (new) to 4 (learned). Wordbook "0", all words, keeps no levels.
 */
public class Stat {

	private static final int MAX_LEVEL = 4;

	/**
	 * A right answer (1) raises the word's level by one, a wrong one (0) lowers it by one.
	 */
	public static void updateWordStat(Word word, String wordbookID, int result) {
		if (wordbookID.equals("0"))
			return;
		SQLiteDatabase database = DatabaseHelper.getWritableDatabase();
		if (database != null) {
			if (result == 1)
				database.execSQL("UPDATE wordbook_" + wordbookID + " SET level = level + 1 WHERE word_id = ? AND level < ?",
						new Object[] { word.id, MAX_LEVEL });
			else
				database.execSQL("UPDATE wordbook_" + wordbookID + " SET level = level - 1 WHERE word_id = ? AND level > 0",
						new Object[] { word.id });
			database.close();
		}
	}

	public static void resetStat(String wordbookID) {
		if (wordbookID.equals("0"))
			return;
		SQLiteDatabase database = DatabaseHelper.getWritableDatabase();
		if (database != null) {
			database.execSQL("UPDATE wordbook_" + wordbookID + " SET level = 0");
			database.close();
		}
	}
}
