/*
 * Shows the settings screen, saves two sound toggles, and backs up or restores the word database
 * through Google Drive. Backup splits a database that still holds sounds into a word file and
 * sound.db, zips the word file, asks for an account, then uploads on a worker thread. Restore does
 * the same split, asks for an account, then pages through Drive for the newest backup, downloads
 * and unzips it, and either swaps it in or merges word levels. Account choosers and consent
 * screens return through onActivityResult, whose request codes resume the save or load path.
 * Results are reported through onFinished, which posts to the main-thread handler.
 */
package info.telsavo.LearnWords.fragments;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;

import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.http.FileContent;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpResponse;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveScopes;
import com.google.api.services.drive.model.FileList;

import info.telsavo.LearnWords.DataLoader;
import info.telsavo.LearnWords.R;
import info.telsavo.LearnWords.util.DatabaseHelper;
import info.telsavo.LearnWords.util.FileUtils;
import info.telsavo.LearnWords.util.Util;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

public class Settings extends Fragment {
	
	/**
	 * Request codes for startActivityForResult; onActivityResult switches on them to continue the
	 * save or load path.
	 */
	static final int REQUEST_ACCOUNT_PICKER_SAVE = 1;
	static final int REQUEST_ACCOUNT_PICKER_LOAD = 2;
	static final int REQUEST_AUTHORIZATION_SAVE = 3;
	static final int REQUEST_AUTHORIZATION_LOAD = 4;
	/**
	 * RESTORE_COMPLETE shares one id space with the error codes below: onFinished passes any
	 * nonzero code to showAlertDialog, which uses it as both the fragment tag and the dialog
	 * choice.
	 */
	static final int RESTORE_COMPLETE = 5;
	/**
	 * ERROR_NONE (0) is the only code for which onFinished shows no dialog, just the restored
	 * layout.
	 */
	static final int ERROR_NONE = 0;
	static final int ERROR_NO_FILE = 1;
	static final int ERROR_CREATION = 2;
	static final int ERROR_NO_BACKUP = 3;
	static final int ERROR_UPLOAD = 4;
	
	public static final String TAG = "Settings";
	
	/**
	 * Filled from a string resource; used both as the local zip name in the sd_path folder and as
	 * the Drive title searched on restore.
	 */
	private String backupServerFile;
	/**
	 * Created in onAttach on the thread that attaches the fragment, so runnables posted from
	 * worker threads run there.
	 */
	private Handler handler;
	private SharedPreferences settings;
	private OnActionListener actionListener;
	private View layoutBackup, progress;
	/**
	 * Rebuilt with the full Drive scope in each doBackup or doRestore thread; onActivityResult
	 * assumes it is set by the time a chooser returns.
	 */
	private GoogleAccountCredential credential;
    /**
     * Static, so it is shared by all instances; it is replaced each time an account is picked and
     * read by the upload and download threads.
     */
    private static Drive service;

	/**
	 * Implemented by the host activity; the only action sent from this fragment is the title
	 * bundle in onActivityCreated.
	 */
	public interface OnActionListener {
		public void OnAction(Bundle args); // sends actions to the parent activity
	}

    /**
     * A host without OnActionListener fails at attach with a rethrown ClassCastException.
     * Retaining the instance keeps fields such as credential across activity recreation, while the
     * handler is made again on each attach.
     */
    @Override
    public void onAttach(Activity activity) {
     	super.onAttach(activity);
        try {
        	actionListener = (OnActionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(
						    "Parent must implement On...SelectedListener");
        }
     
	    setRetainInstance(true);
     	handler = new Handler();
    }

    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v;
		
		// The tablet flag picks the tablet layout; with no arguments or a false flag the phone
		// layout is used.
		Bundle args = getArguments();
		if (args != null && args.getBoolean("tablet")) {
			v = inflater.inflate(R.layout.settings_tablet, container, false);
		} else {
			v = inflater.inflate(R.layout.settings, container, false);
		}
		
		backupServerFile = getString(R.string.backup);
		// Opens the file named package name plus _preferences, the same name the platform uses for
		// default shared preferences, so other readers of that file see these keys.
		settings = getActivity().getSharedPreferences(getActivity().getPackageName() + "_preferences", Context.MODE_PRIVATE);
		
		layoutBackup = v.findViewById(R.id.layoutBackup);
		progress = v.findViewById(R.id.progress);
		
		((CheckBox)v.findViewById(R.id.checkSystemSounds)).setChecked(settings.getBoolean("systemSounds", true));
		((CheckBox)v.findViewById(R.id.checkSystemSounds)).setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Each toggle is written right away with commit, which writes synchronously;
				// systemSounds reads as true while unset.
				SharedPreferences.Editor settingsEditor = settings.edit();
				settingsEditor.putBoolean("systemSounds", isChecked);
				settingsEditor.commit();
			}
		});
		
		((CheckBox)v.findViewById(R.id.checkPlayUserLang)).setChecked(settings.getBoolean("systemPlayUserLang", true));
		((CheckBox)v.findViewById(R.id.checkPlayUserLang)).setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Same pattern for systemPlayUserLang, which also reads as true while unset.
				SharedPreferences.Editor settingsEditor = settings.edit();
				settingsEditor.putBoolean("systemPlayUserLang", isChecked);
				settingsEditor.commit();
			}
		});
		
		// Tapping the logo opens an external web page in whatever app handles ACTION_VIEW.
		v.findViewById(R.id.logo).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://ru.vendor.example"));
				startActivity(intent);
			}
		});
		
		// Both buttons share the touch listener from Util; a click starts the backup or the
		// restore flow.
		v.findViewById(R.id.btnSave).setOnTouchListener(Util.btnTouchListener);
		v.findViewById(R.id.btnSave).setOnClickListener(
									new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											doBackup();
										}
									}
								);

		v.findViewById(R.id.btnLoad).setOnTouchListener(Util.btnTouchListener);
		v.findViewById(R.id.btnLoad).setOnClickListener(
									new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											doRestore();
										}
									}
								);
		
		return v;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Send title to the parent activity
		Bundle data = new Bundle();
		data.putString("action", "title");
		data.putString("title", getString(R.string.title_settings));
		// actionListener was set in onAttach, which runs before this callback, so it is non-null
		// here.
		actionListener.OnAction(data);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case REQUEST_ACCOUNT_PICKER_SAVE:
				// Only a result carrying an account name proceeds. The credential is bound to that
				// account before the Drive service is built from it. A cancelled chooser shows the
				// backup layout again.
				if (resultCode == Activity.RESULT_OK && data != null && data.getExtras() != null) {
					String accountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
					if (accountName != null) {
						credential.setSelectedAccountName(accountName);
						service = getDriveService(credential);
						
						saveFileToDrive();
						break;
					}
				}
				// Reached when the chooser is cancelled or returns no name: no upload runs and the
				// buttons come back without a dialog.
				onFinished(ERROR_NONE);
				break;
			// Mirrors the save case but continues into the Drive download.
			case REQUEST_ACCOUNT_PICKER_LOAD:
				if (resultCode == Activity.RESULT_OK && data != null && data.getExtras() != null) {
					String accountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
					if (accountName != null) {
						credential.setSelectedAccountName(accountName);
						service = getDriveService(credential);
						
						loadFileFromDrive();
						break;
					}
				}
				onFinished(ERROR_NONE);
				break;
			// A result that is not OK reopens the account chooser, so refusing consent cycles back
			// until an account works or the chooser is cancelled.
			case REQUEST_AUTHORIZATION_SAVE:
				if (resultCode == Activity.RESULT_OK) {
					saveFileToDrive();
				} else {
					startActivityForResult(credential.newChooseAccountIntent(), REQUEST_ACCOUNT_PICKER_SAVE);
				}
				break;
			case REQUEST_AUTHORIZATION_LOAD:
				if (resultCode == Activity.RESULT_OK) {
					loadFileFromDrive();
				} else {
					startActivityForResult(credential.newChooseAccountIntent(), REQUEST_ACCOUNT_PICKER_LOAD);
				}
				break;
		}
	}

	/**
	 * Callable from worker threads because the view changes are posted to the handler. Views are
	 * restored first so the buttons reappear even when a dialog follows.
	 */
	private void onFinished(final int errorCode) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				layoutBackup.setVisibility(View.VISIBLE);
				progress.setVisibility(View.GONE);
				if (errorCode != ERROR_NONE) showAlertDialog(errorCode);
			}
		});
	}
	
	private void doBackup() {
		layoutBackup.setVisibility(View.INVISIBLE);
		progress.setVisibility(View.VISIBLE);
		
		// All three paths sit in the sd_path folder of external storage: the word database, the
		// zip uploaded under the backup name, and the separate sound database.
		final String databaseFile = Environment.getExternalStorageDirectory() + "/" + getString(R.string.sd_path) + "/database.db";
		final String databaseBackup = Environment.getExternalStorageDirectory() + "/" + getString(R.string.sd_path) + "/" + backupServerFile;
		final String databaseSound = Environment.getExternalStorageDirectory() + "/" + getString(R.string.sd_path) + "/sound.db";
		File f = new File(databaseFile);
		
		// Check if the file exists
		if (!f.exists() && !f.canRead()) {
			// Reported before any thread starts.
			onFinished(ERROR_NO_FILE);
		} else {
			// Start backup in a thread
			final Thread t = new Thread(new Runnable() {
				@Override
				public void run() {
					// Runs first so the zip is made after any split; when sound.db already exists
					// splitDatabase changes nothing.
					if (!splitDatabase(databaseFile, databaseSound)) {
						onFinished(ERROR_CREATION);
						return;
					}
					
					// Compress the database
					if (!FileUtils.zipFile(databaseFile, databaseBackup)) {
						// A zip failure stops the flow before an account is requested.
						onFinished(ERROR_CREATION);
						return;
					}
					
					// The chosen account is attached later, in onActivityResult, before the Drive
					// service is built.
					credential = GoogleAccountCredential.usingOAuth2(getActivity(), Arrays.asList(DriveScopes.DRIVE));
					// The flow resumes in onActivityResult under REQUEST_ACCOUNT_PICKER_SAVE; this
					// call is made from the worker thread.
					startActivityForResult(credential.newChooseAccountIntent(), REQUEST_ACCOUNT_PICKER_SAVE);
				}
			});
			
			t.start();
		}
	}
	
	/**
	 * Same preparation as doBackup without zipping: the local database is split before the chooser
	 * opens for the load path.
	 */
	private void doRestore() {
		layoutBackup.setVisibility(View.INVISIBLE);
		progress.setVisibility(View.VISIBLE);
		
		final String databaseFile = Environment.getExternalStorageDirectory() + "/" + getString(R.string.sd_path) + "/database.db";
		final String databaseSound = Environment.getExternalStorageDirectory() + "/" + getString(R.string.sd_path) + "/sound.db";
		File f = new File(databaseFile);
		
		// Check if the file exists
		if (!f.exists() && !f.canRead()) {
			onFinished(ERROR_NO_FILE);
		} else {
			// Start backup restore in a thread
			final Thread t = new Thread(new Runnable() {
				@Override
				public void run() {
					if (!splitDatabase(databaseFile, databaseSound)) {
						onFinished(ERROR_CREATION);
						return;
					}
					
					credential = GoogleAccountCredential.usingOAuth2(getActivity(), Arrays.asList(DriveScopes.DRIVE));
					startActivityForResult(credential.newChooseAccountIntent(), REQUEST_ACCOUNT_PICKER_LOAD);
				}
			});
			
			t.start();
		}
	}
	
	// Split sound database
	private boolean splitDatabase(String databaseFile, String databaseSound) {
		// Returns true at once when sound.db exists, so the split happens once. Otherwise the word
		// tables go to a new file, the original file with sounds becomes sound.db, and the new
		// file takes the original name.
		File f = new File(databaseSound);
		
		// Check if the sound database exists
		if (!f.exists()) {
			boolean isError = false;
			
			// Create a new database for the words
			final String newDatabase = databaseFile + ".new";
			File newFile = new File(newDatabase);
			// Leftovers of an earlier run, the .new file and its journal, are removed so
			// createDatabase starts from nothing.
			if (newFile.exists()) newFile.delete();
			File journalFile = new File(newDatabase + "-journal");
			if (journalFile.exists()) journalFile.delete();
			// A null result returns false before anything is attached or renamed.
			SQLiteDatabase database = DatabaseHelper.createDatabase(newDatabase);
			
			// Check if the database has been created
			if (database == null) {
				return false;
			}
			
			// Copy the word tables and the version from the current database to the new one
			database.execSQL("ATTACH DATABASE '" + databaseFile + "' AS MASTER_DB");
			
			// One transaction covers every table copy; an SQLiteException sets isError, and
			// endTransaction without success rolls the copies back.
			database.beginTransaction();
			try {
				// Selects tables whose name starts with word (LIKE ignores ASCII case in SQLite)
				// plus dbversion, giving each table name and its CREATE statement.
				Cursor cursor = database.rawQuery("SELECT tbl_name, sql FROM MASTER_DB.sqlite_master WHERE type = 'table' AND (name LIKE 'word%' OR name = 'dbversion')", null);
				if (cursor.moveToFirst()) {
					while (!cursor.isAfterLast()) {
						// Running the stored CREATE statement makes the table in the new file's
						// main schema, then all rows are copied from the attached table of the
						// same name.
						database.execSQL(cursor.getString(1));
						database.execSQL("INSERT INTO " + cursor.getString(0) + " SELECT * FROM MASTER_DB." + cursor.getString(0) + ";");
						cursor.moveToNext();
					}
				}
				cursor.close();
				database.setTransactionSuccessful();
			} catch (SQLiteException e) {
				isError = true;
			} finally {
				database.endTransaction();
	        }
			// Closing the connection also drops the MASTER_DB attachment.
			database.close();
			
			// No errors? Replace the main database and set the sound database path
			if (!isError) {
				File dbFile = new File(databaseFile);
				File soundFile = new File(databaseSound);
				// Order matters: database.db must first become sound.db, and only then can
				// database.db.new take the name database.db.
				dbFile.renameTo(soundFile);
				File newDbFile = new File(newDatabase);
				newDbFile.renameTo(dbFile);
				
				// DatabaseHelper is told where the sound data now lives.
				DatabaseHelper.setSoundPath(databaseSound);
			} else {
				return false;
			}
		}
		return true;
	}

	// Load the database from Google Drive
	private void loadFileFromDrive() {
    	// Start downloading the database in a thread
    	final Thread t = new Thread(new Runnable() {
    		@Override
    		public void run() {
    			try {
    				// Holds the newest matching file seen so far across all pages.
    				com.google.api.services.drive.model.File foundFile = null;
    				Drive.Files.List allFilesList = service.files().list();
    				
    				// Pages through all Drive files and keeps the newest non-trashed one with the
    				// backup title, since every backup adds a new file. A failed page stops paging
    				// but keeps what was found so far, and one that needs the user's consent asks
    				// for it. An empty or null token ends the loop.
    				do {
    					try {
        					FileList files = allFilesList.execute();

        					for (com.google.api.services.drive.model.File file : files.getItems()) {
        						if (file.getTitle().equals(backupServerFile) && !file.getLabels().getTrashed()) {
        							// A match replaces foundFile only when its modified time in
        							// milliseconds is later; for times 1000 then 2000 the second
        							// is kept, and equal times keep the first seen.
        							if (foundFile == null || foundFile.getModifiedDate().getValue() < file.getModifiedDate().getValue()) {
        								foundFile = file;
        							}
        						}
        					}
        					
        					allFilesList.setPageToken(files.getNextPageToken());
						} catch (UserRecoverableAuthIOException e) {
							// Rethrown so the outer handler opens the consent screen; it must be
							// caught before IOException because it is a subclass of it.
							throw e;
						} catch (IOException e) {
							allFilesList.setPageToken(null);
						}
					} while (allFilesList.getPageToken() != null && allFilesList.getPageToken().length() > 0);
    				
    				// With no match the missing backup is reported and the trailing ERROR_NONE
    				// call is skipped by the return.
    				if (foundFile == null) {
    					onFinished(ERROR_NO_BACKUP);
    					return;
    				}
    				
    				String backupFile = Environment.getExternalStorageDirectory() + "/" + getString(R.string.sd_path) + "/" + backupServerFile;
    				File f = new File(backupFile);
    				// An older local zip is removed before the download writes a new one at the
    				// same path.
    				if (f.exists()) f.delete();
					// Null when the file has no download URL or the request fails. The local copy
					// is then not written, and the restore reports the error.
					InputStream input = downloadFile(service, foundFile);
					if (input != null) {
						try {
							// Save the file in the local storage
							final OutputStream output = new BufferedOutputStream (new FileOutputStream(backupFile));
							// The stream is copied in 8192-byte chunks until read returns -1.
							byte data[] = new byte[8192];
							int count;
							
							while ((count = input.read(data)) != -1) {
								output.write(data, 0, count);
							}

							output.flush();
							output.close();
							input.close();
							
							// Unzip the downloaded file
							if (FileUtils.unzipFile(backupFile)) {
								// Compare the versions of the local and the restored database
								File localDbFile = new File(Environment.getExternalStorageDirectory() + "/" + getString(R.string.sd_path) + "/database.db");
								int localDbVersion = getDbVersion(localDbFile.getPath());
								// The unzipped backup is read from database.db.new in the same
								// folder.
								File newDbFile = new File(Environment.getExternalStorageDirectory() + "/" + getString(R.string.sd_path) + "/database.db.new");
								// getDbVersion gives 0 for a file it cannot open and 1 for a file
								// without a dbversion table.
								int newDbVersion = getDbVersion(newDbFile.getPath());
								
								// Replace the old database with a new one
								int result = RESTORE_COMPLETE;
								// Equal versions: the restored file replaces the local one
								// outright. Different versions: the local file stays and only word
								// levels from the restored file are copied in, then the restored
								// file is removed; local 2 with restored 1 takes the merge path.
								if (localDbVersion == newDbVersion) {
									localDbFile.delete();
									// A failed rename turns the result into ERROR_CREATION, shown
									// instead of the restart dialog.
									if (!newDbFile.renameTo(localDbFile)) result = ERROR_CREATION;
								} else {
									if (!copyAchievements(newDbFile.getPath())) result = ERROR_CREATION;
									newDbFile.delete();
								}
								
								// Delete journal file
								File journalFile = new File(Environment.getExternalStorageDirectory() + "/" + getString(R.string.sd_path) + "/database.db.new-journal");
								// Removes any journal left by opening the restored file in
								// getDbVersion or copyAchievements.
								if (journalFile.exists()) journalFile.delete();
								
								// Show the restore dialog, or the error
								onFinished(result);
							} else {
								// There's a problem with decompression
								onFinished(ERROR_CREATION);
							}
						} catch (Exception e) {
							// Any exception during the copy, unzip or swap is reported as a
							// creation error.
							onFinished(ERROR_CREATION);
						}
					} else {
						onFinished(ERROR_CREATION);
					}
    				
    				// Show the backup layout again
    				onFinished(ERROR_NONE);
    			} catch (UserRecoverableAuthIOException e) {
    				// Opens the consent screen; REQUEST_AUTHORIZATION_LOAD reruns this download on
    				// OK and reopens the chooser otherwise.
    				startActivityForResult(e.getIntent(), REQUEST_AUTHORIZATION_LOAD);
    			} catch (IOException e) {
    				// An IOException outside the page loop, such as building the list request, is
    				// reported as no backup.
    				onFinished(ERROR_NO_BACKUP);
    			}
    		}
    	});
		
		t.start();
    }

	// Helper function for downloading the file from Google Drive
    private static InputStream downloadFile(Drive service, com.google.api.services.drive.model.File file) {
		// Uses the service's request factory, so the GET carries the account credential; the
		// caller owns the returned stream and closes it.
		InputStream stream = null;
    	// A missing or empty download URL gives null without a request; an IOException is
    	// swallowed and also gives null.
    	if (file.getDownloadUrl() != null && file.getDownloadUrl().length() > 0) {
    		try {
    			HttpResponse resp = service.getRequestFactory().buildGetRequest(new GenericUrl(file.getDownloadUrl())).execute();
    			stream = resp.getContent();
    		} catch (IOException e) {
    		}
    	}
		
    	return stream;
    }

	// Upload the compressed database to Google Drive
	private void saveFileToDrive() {
		// Start uploading the database in a thread
		final Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// Uploads the zip made by doBackup with its file name as title, the same name
					// restore searches for.
					String backupFile = Environment.getExternalStorageDirectory() + "/" + getString(R.string.sd_path) + "/" + backupServerFile;
					File fileContent = new File(backupFile);
					// text/plain is used as the media type of the upload and in the file metadata.
					FileContent mediaContent = new FileContent("text/plain", fileContent);
					com.google.api.services.drive.model.File body = new com.google.api.services.drive.model.File();
					body.setTitle(fileContent.getName());
					body.setMimeType("text/plain");

					// insert creates a new Drive file on every backup; older ones stay, and
					// restore picks the newest by modified date.
					com.google.api.services.drive.model.File file = service.files().insert(body, mediaContent).execute();
					if (file != null) {
						// Delete the compressed database
						fileContent.delete();
						
						// The local zip is deleted only after insert returns a non-null file.
						onFinished(ERROR_NONE);
					} else {
						// There's a problem in the file upload
						onFinished(ERROR_UPLOAD);
					}
				} catch (UserRecoverableAuthIOException e) {
					// Opens the consent screen; REQUEST_AUTHORIZATION_SAVE reruns this upload on
					// OK and reopens the chooser otherwise.
					startActivityForResult(e.getIntent(), REQUEST_AUTHORIZATION_SAVE);
				} catch (IOException e) {
					onFinished(ERROR_UPLOAD);
				}
			}
		});
		
		t.start();
	}
    
    /**
     * A new Drive client is built for each account choice, from the credential that now carries
     * the account name.
     */
    private Drive getDriveService(GoogleAccountCredential credential) {
    	return new Drive.Builder(AndroidHttp.newCompatibleTransport(), new GsonFactory(), credential).build();
    }
	
	private int getDbVersion(String databaseFile) {
		SQLiteDatabase database = DatabaseHelper.getReadableDatabase(databaseFile);
		
		// Could the database be opened?
		if (database == null) {
			return 0;
		}
		
		int result = 0;
		Cursor c = database.rawQuery("PRAGMA table_info(dbversion)", null);
		if (c.moveToFirst()) {
			Cursor version = database.rawQuery("SELECT version FROM dbversion", null);
			if (version.moveToFirst()) {
				result = version.getInt(0);
			}
			version.close();
		} else {
			// No version table means the first version
			result = 1;
		}
		
		c.close();
		database.close();
		
		return result;
	}
	
	// Copy user achievements from one database to another; false when an SQL error rolled it back
	private boolean copyAchievements(String databaseFile) {
		// Works on the app's writable database with the restored file attached as MASTER_DB; all
		// updates share one transaction that rolls back on SQLiteException.
		boolean isError = false;
		SQLiteDatabase database = DatabaseHelper.getWritableDatabase();
		database.execSQL("ATTACH DATABASE '" + databaseFile + "' AS MASTER_DB");
		database.beginTransaction();
		try {
			// Only wordbooks with _id up to 30 are merged; each id names a wordbook_<id> table in
			// both files.
			Cursor c = database.rawQuery("SELECT _id, name FROM wordbooks WHERE _id <= 30", null);
			if (c.moveToFirst()) {
				while (!c.isAfterLast()) {
					// Reads each restored word in that wordbook with a level above 0, giving its
					// first-language text and level.
					Cursor cc = database.rawQuery("SELECT t2.lang1_word, t1.level FROM MASTER_DB.wordbook_" + c.getInt(0) + " t1 JOIN MASTER_DB.words t2 ON t1.word_id = t2._id WHERE t1.level > 0", null);
					if (cc.moveToFirst()) {
						while (!cc.isAfterLast()) {
							// Matches local words by category and first-language text rather than
							// by id, so the match holds even when word ids differ between the two
							// files; words with no match update nothing. Level 3 for a word in
							// wordbook 5 sets level 3 on the local row with that text.
							database.execSQL("UPDATE wordbook_" + c.getInt(0) + " SET level = " + cc.getInt(1) + " WHERE word_id = (SELECT _id FROM words WHERE category = ? AND lang1_word = ?)", new Object[] { c.getString(1), cc.getString(0) });
							cc.moveToNext();
						}
					}
					cc.close();
					c.moveToNext();
				}
			}
			c.close();
			database.setTransactionSuccessful();
		} catch (SQLiteException e) {
			isError = true;
		} finally {
			database.endTransaction();
        }
		database.close();
		return !isError;
	}

	// Error dialog
	private void showAlertDialog(int id) {
	    // The code doubles as the fragment tag, so a dialog already shown for the same code is not
	    // added again.
	    if (getFragmentManager().findFragmentByTag(String.valueOf(id)) == null) {
	        AlertDialogFragment frag = AlertDialogFragment.newInstance(id);
	        frag.show(getFragmentManager(), String.valueOf(id));
	    }
	}
	
	/**
	 * Keeps its code in the arguments bundle, so the platform can rebuild the same dialog after
	 * recreation.
	 */
	public static class AlertDialogFragment extends DialogFragment {
	    public static AlertDialogFragment newInstance(int id) {
	    	AlertDialogFragment frag = new AlertDialogFragment();
	        Bundle args = new Bundle();
	        args.putInt("id", id);
	        frag.setArguments(args);
	        return frag;
	    }

	    @Override
	    public Dialog onCreateDialog(Bundle savedInstanceState) {
	    	AlertDialog d = null;
	    	int id = getArguments().getInt("id");
	    	switch (id) {
	    		case ERROR_NO_FILE:
	    			d = new AlertDialog.Builder(getActivity())
			        					.setTitle(R.string.dialog_err)
			        					.setMessage(R.string.dialog_error_no_file)
			        					.setPositiveButton(R.string.btn_close, null)
			        					.create();
	    			break;
	    		case ERROR_CREATION:
	    			d = new AlertDialog.Builder(getActivity())
			        					.setTitle(R.string.dialog_err)
			        					.setMessage(R.string.dialog_error_creation)
			        					.setPositiveButton(R.string.btn_close, null)
			        					.create();
	    			break;
	    		case ERROR_NO_BACKUP:
	    			d = new AlertDialog.Builder(getActivity())
			        					.setTitle(R.string.dialog_err)
			        					.setMessage(R.string.dialog_error_no_backup)
			        					.setPositiveButton(R.string.btn_close, null)
			        					.create();
	    			break;
	    		case ERROR_UPLOAD:
	    			d = new AlertDialog.Builder(getActivity())
			        					.setTitle(R.string.dialog_err)
			        					.setMessage(R.string.dialog_error_upload)
			        					.setPositiveButton(R.string.btn_close, null)
			        					.create();
	    			break;
	    		case RESTORE_COMPLETE:
	    			d = new AlertDialog.Builder(getActivity())
								    	        .setTitle(R.string.dialog_attention)
								    	        .setMessage(R.string.dialog_restore)
								    	        .setPositiveButton(R.string.btn_close,
								    	            new DialogInterface.OnClickListener() {
								    	                public void onClick(DialogInterface dialog, int whichButton) {
								    	                	// Confirming restarts the app at DataLoader,
								    	                	// clearing activities above it, and finishes the
								    	                	// current activity.
								    	                	Intent intent = new Intent(getActivity().getApplicationContext(), DataLoader.class);
															intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
															startActivity(intent);
													        getActivity().finish();
								    	                }
								    	            }
								    	        )
			        					.create();
	    			break;
	    	}
	        return d;
	    }
	}
}
