/*
 * Static helpers for a word-learning app. Sound clips are read as blobs from the sound database,
 * unscrambled by decrypt with a repeating XOR key, and written to files the caller supplies. Other
 * helpers play feedback sounds from assets, format byte sizes, check for a network, dim buttons
 * while they are pressed and detect large screens. The extract methods fetch the sound database
 * themselves and close it before returning, so no state is kept between calls.
 */
package info.telsavo.LearnWords.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;

import info.telsavo.LearnWords.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class Util {

	/**
	 * XORs each byte with the key's characters in turn, so running it twice restores the input;
	 * the array is changed in place and the same reference is returned, and null passes through as
	 * null.
	 */
	public static byte[] decrypt(byte[] cipher) {
		
		String key = "UCna21@";
		
		if (cipher != null) {

			int c = 0;

			// apply XOR operation with the key
			for (int i = 0; i < cipher.length; i++) {
				cipher[i] = (byte) (cipher[i] ^ key.charAt(c));
				
				c++;
				// Wraps the key index back to zero, so with a seven-character key, byte 7 uses key
				// character 0 again.
				if (c > key.length() - 1) {
					c = 0;
				}
			}
		}

		return cipher;
	}

	// Extract binary data from database
	public static void extractSound(String wordId, File to) {
		
		// Looks up the clip by word_id; if no row matches, the cursor and database are closed and
		// the target file is left untouched.
		SQLiteDatabase s_db = DatabaseHelper.getSoundDatabase();
		
		if (s_db != null) {
		
			String sql = "SELECT sound FROM sounds WHERE word_id = ?";
			Cursor rs = s_db.rawQuery(sql, new String[] { wordId });
			if (!rs.moveToFirst()) {
				rs.close();
				s_db.close();
				return;
			}
			
			byte[] byte_sound = decrypt(rs.getBlob(0));
			rs.close();
	
			s_db.close();

			// write byte array to file
			FileOutputStream fs;
			try {
				fs = new FileOutputStream(to);
				fs.write(byte_sound);
				fs.close();
			} catch (IOException e) {
				
			}
			
		}
	}

	/**
	 * Fills each non-null target with the clip stored under this _id, from sounds for the first
	 * file and from sounds_lang2 for the second; a null target skips its query, and a missing row
	 * writes nothing.
	 */
	public static void extractLearnSound(String wordId, File to_lang1, File to_lang2) {
	
		SQLiteDatabase s_db = DatabaseHelper.getSoundDatabase();
		
		if (s_db != null) {
		
			if (to_lang1 != null) {
				
				Cursor rs = s_db.rawQuery("SELECT sound FROM sounds WHERE _id = ?",
						new String[] { wordId });
				
				if (rs.moveToFirst()) {
					
					byte[] byte_sound = decrypt(rs.getBlob(0));
			
					// write byte array to file
					FileOutputStream fs;
					try {
						fs = new FileOutputStream(to_lang1);
						fs.write(byte_sound);
						fs.close();
					} catch (IOException e) {
						
					}
				}
				
				rs.close();
			}
			
			if (to_lang2 != null) {

				Cursor rs = s_db.rawQuery("SELECT sound FROM sounds_lang2 WHERE _id = ?",
						new String[] { wordId });
				
				if (rs.moveToFirst()) {
				
					byte[] byte_sound = decrypt(rs.getBlob(0));
			
					// write byte array to file
					FileOutputStream fs;
					try {
						fs = new FileOutputStream(to_lang2);
						fs.write(byte_sound);
						fs.close();
					} catch (IOException e) {
						
					}
				}
				
				rs.close();
			}
			
			// Closed only once, after both lookups, because both queries share this database.
			s_db.close();
		}
	}

	/**
	 * Creates a new player on each call; the completion listener releases it once playback ends.
	 */
	public static void playSound(Context ctx, boolean correct) {

		// Play success/error sound
		MediaPlayer player = new MediaPlayer();
		
		try {
			AssetFileDescriptor afd;
			
			if (correct) {
				afd = ctx.getAssets().openFd("mp3/correct.mp3");
			}
			else {
				afd = ctx.getAssets().openFd("mp3/wrong.mp3");
			}
			
			player.setDataSource(
					afd.getFileDescriptor(),
					afd.getStartOffset(),
					afd.getLength());
			
			// The player keeps its own reference after setDataSource, so the asset descriptor can
			// be closed before playback starts.
			afd.close();
		
			player.setOnCompletionListener(new MediaPlayer.OnCompletionListener(){
				public void onCompletion(MediaPlayer arg0) {
					arg0.release();
					
				}
	        });
			
			player.prepare();
			player.start();
		}
		catch (IllegalArgumentException e) {
			
		}
		catch (IllegalStateException e) {
			
		}
		catch (IOException e) {

		}
	}
	
	public static String convertSize(Context ctx, int byteSize) {
		String result;
		
        // Rounds to one decimal by scaling by ten, rounding and dividing: 1536 bytes gives 15/10 =
        // 1.5 KB, and 2,500,000 bytes gives 2.384, scaled to 24, shown as 2.4 MB.
        if (byteSize >= 1024 * 1024) {
        	result = Math.round((float) byteSize / (1024 * 1024) * 10) / 10f + " " + ctx.getString(R.string.size_mb);
        }
        else {
        	result = Math.round((float) byteSize / 1024 * 10) / 10f + " " + ctx.getString(R.string.size_kb);
        }
		
		return result;
	}
	
	public static boolean checkNetwork(Context ctx) {
		
		ConnectivityManager conMgr = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Any non-null active network info counts as online; its connection state isn't checked.
		NetworkInfo netInfo = conMgr.getActiveNetworkInfo();
		
		// Check for an active network
		if (netInfo != null) {
			return true;
		}
		else {
			return false;
		}
		
	}
	
	/**
	 * Shared listener that sets a button's background to half opacity on press and restores it on
	 * release or cancel; any view that isn't an ImageButton is cast to Button, so it must be
	 * attached only to those.
	 */
	public static View.OnTouchListener btnTouchListener = new View.OnTouchListener() {

		public boolean onTouch(View v, MotionEvent event) {
			
			if (v instanceof ImageButton) {
				// Set alpha when image button is pressed
				if (event.getAction() == MotionEvent.ACTION_DOWN)
				{
					 ((ImageButton) v).getBackground().setAlpha(128);
				}
				if (event.getAction() == MotionEvent.ACTION_UP ||
					event.getAction() == MotionEvent.ACTION_CANCEL)
				{
					 ((ImageButton) v).getBackground().setAlpha(255);
				}
			}
			else {
				// Set alpha when button is pressed
				if (event.getAction() == MotionEvent.ACTION_DOWN)
				{
					 ((Button) v).getBackground().setAlpha(128);
				}
				if (event.getAction() == MotionEvent.ACTION_UP ||
					event.getAction() == MotionEvent.ACTION_CANCEL)
				{
					 ((Button) v).getBackground().setAlpha(255);
				}
			}
			
			v.invalidate();

			// Returning false leaves the event unconsumed, so normal click handling still runs.
			return false;
		}
	};
	
	public static View.OnTouchListener playTouchListener = new View.OnTouchListener() {

		public boolean onTouch(View v, MotionEvent event) {
			
			if (event.getAction() == MotionEvent.ACTION_DOWN)
			{
				 ((ImageButton) v).setAlpha(70);
			}
			if (event.getAction() == MotionEvent.ACTION_UP ||
				event.getAction() == MotionEvent.ACTION_CANCEL)
			{
				 ((ImageView) v).setAlpha(255);
			}

			return false;
		}
	};
	
	@SuppressLint("InlinedApi")
	public static boolean isTablet(Context ctx) {
		// Masks the size bits out of screenLayout, so large and extra-large layouts both count as
		// tablets.
		return (ctx.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}
	

}
