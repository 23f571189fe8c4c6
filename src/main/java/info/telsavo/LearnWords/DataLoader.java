/*
 * Runs the start screen: it checks the app license, compares the word database's version on disk
 * with the version in resources, and then goes on to the main screen, offers a first download, or
 * offers an update. The license result arrives through OnCheckResult, which leads to
 * licenseContinue. The dialogs chosen there start an AsyncDownloader that writes the database path
 * plus ".tmp". A first download renames that file over the database. An update instead passes it
 * to AsyncUpdate, which copies user words, wordbooks and levels from the current database into it
 * before it replaces the old file.
 */
package info.telsavo.LearnWords;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import info.telsavo.LearnWords.util.AppLicensing;
import info.telsavo.LearnWords.util.DatabaseHelper;
import info.telsavo.LearnWords.util.Util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * Implements the license listener so that the check started in onCreate reports back through
 * OnCheckResult.
 */
public class DataLoader extends Activity implements AppLicensing.OnLicenseCheckListener {

	/**
	 * Ids passed to showDialog. onCreateDialog sends the two progress ids to createProgressDialog
	 * and all the others to createAlertDialog.
	 */
	private static final int DIALOG_SD_FAIL = 0;
	private static final int DIALOG_SD_FREESPACE_FAIL = 1;
	private static final int DIALOG_DOWNLOAD = 3;
	private static final int DIALOG_DOWNLOAD_PROGRESS = 4;
	private static final int DIALOG_DOWNLOAD_FAIL = 5;
	private static final int DIALOG_CONN_FAIL = 6;
	private static final int DIALOG_CONN_FAIL_FIRST = 7;
	private static final int DIALOG_LICENSE_FAIL = 8;
	private static final int DIALOG_PROMO_FAIL = 9;
	private static final int DIALOG_UPDATE = 10;
	private static final int DIALOG_UPDATE_CONN_FAIL = 11;
	private static final int DIALOG_UPDATE_SD_FREESPACE_FAIL = 12;
	private static final int DIALOG_UPDATE_PROGRESS = 13;
	private static final int DIALOG_UPDATE_FAIL = 14;
	/**
	 * Stays null when onCreate found a download task already running, because the license check is
	 * skipped in that case.
	 */
	private AppLicensing appLicensing;
	private String databasePath;
	private String databaseFile;
	/**
	 * Set once instance state is saved. onDestroy then keeps the static task and dialogs instead
	 * of cancelling and clearing them.
	 */
	private boolean isRotation;
	/**
	 * These are static so that a running download and its progress dialogs outlive the activity
	 * being recreated. Rotation does not recreate it: the manifest has it handle orientation and
	 * screen size itself, so the task keeps reporting to the activity that shows its dialogs.
	 */
	private static AsyncDownloader asyncDownloadTask = null;
	/**
	 * Built on first use by createProgressDialog and reused afterwards, so the task's progress
	 * updates go to the same dialog object that is shown.
	 */
	private static ProgressDialog progressDownload;
	private static ProgressDialog progressUpdate;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.start);
		// Only non-tablets are locked to portrait.
		if (!Util.isTablet(this))
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		// The database folder is a resource-defined path under external storage, and the database
		// file is database.db inside it.
		databasePath = Environment.getExternalStorageDirectory() + "/"
				+ getString(R.string.sd_path);
		databaseFile = databasePath + "/database.db";

		// An existing task means a download is already under way, so no second license check is
		// started and the running task and its dialogs carry on.
		if (asyncDownloadTask == null) {
			appLicensing = new AppLicensing(this);
			appLicensing.checkAppLicense();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (appLicensing != null)
			appLicensing.destroy();
		// Unless state was saved, a running download is cancelled and all three statics are
		// cleared. The next start then builds new dialogs instead of reusing ones made with this
		// destroyed activity as context.
		if (!isRotation) {
			if (asyncDownloadTask != null) {
				if (asyncDownloadTask.getStatus() == AsyncTask.Status.RUNNING)
					asyncDownloadTask.cancel(true);
			}
			asyncDownloadTask = null;
			progressDownload = null;
			progressUpdate = null;
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		isRotation = true;
	}

	/**
	 * Maps the check result: 0 goes on to the database check, 3 and 1 show their own failure
	 * dialogs, and any other value shows the promo failure dialog. Nothing is shown once the
	 * activity is finishing, because the result can arrive after it has started closing.
	 */
	@Override
	public void OnCheckResult(int result) {
		if (!isFinishing()) {
			if (result == 0) {
				licenseContinue();
			} else if (result == 3) {
				showDialog(DIALOG_CONN_FAIL_FIRST);
			} else if (result == 1) {
				showDialog(DIALOG_LICENSE_FAIL);
			} else {
				showDialog(DIALOG_PROMO_FAIL);
			}
		}
	}

	/**
	 * Chooses the next step from the version numbers. For example, with 5 in resources: a version
	 * of 5 or more on disk continues after a second, and 0 (no usable database) asks for a full
	 * download. Versions 1 to 4 offer an update when the network is up and otherwise continue with
	 * the old data.
	 */
	private void licenseContinue() {
		File dir = new File(databasePath);
		// Fails only when the folder is missing and cannot be created.
		if (!dir.isDirectory() && !dir.mkdirs()) {
			showDialog(DIALOG_SD_FAIL);
		} else {
			int currentVersion = getDbVersion();
			int upToDateVersion = Integer.parseInt(getString(R.string.dbversion));
			if (currentVersion >= upToDateVersion) {
				delayAndContinue();
			} else {
				if (currentVersion == 0)
					showDialog(DIALOG_DOWNLOAD);
				else {
					if (!Util.checkNetwork(this)) {
						delayAndContinue();
					} else {
						showDialog(DIALOG_UPDATE);
					}
				}
			}
		}
	}

	/**
	 * Returns 0 when the file is missing or the helper gives no database. It returns 1 for a
	 * database without a dbversion table, and otherwise the stored version, or 0 if that table has
	 * no row.
	 */
	private int getDbVersion() {
		int currentVersion = 0;
		File db = new File(databaseFile);
		if (db.exists()) {
			SQLiteDatabase database;
			// AsyncUpdate opens its writable database without setting a path. It is reached only
			// after this call has run on an existing file.
			DatabaseHelper.setPath(databaseFile);
			database = DatabaseHelper.getReadableDatabase();
			if (database != null) {
				// Check old version without dbversion table
				currentVersion = 0;
				Cursor cursor = database.rawQuery(
						"PRAGMA table_info(dbversion)", null);
				if (cursor.moveToFirst()) {
					Cursor versionCursor = database.rawQuery("SELECT version FROM dbversion",
							null);
					if (versionCursor.moveToFirst()) {
						currentVersion = versionCursor.getInt(0);
					}
					versionCursor.close();
				} else
					currentVersion = 1;
				cursor.close();
				database.close();
			}
		}
		return currentVersion;
	}

	/**
	 * Waits one second on a new thread so the start screen stays visible, then moves on from that
	 * thread. An interrupt only ends the wait early.
	 */
	private void delayAndContinue() {
		new Thread(new Runnable() {
			public void run() {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
				}
				finishStartScreen();
			}
		}).start();
	}

	/**
	 * Finishes this activity after starting LearnWords, so going back from the main screen does
	 * not return here.
	 */
	private void finishStartScreen() {
		Intent intent = new Intent(this, LearnWords.class);
		startActivity(intent);
		finish();
	}

	/**
	 * The managed dialog system calls this once per id, keeps the result and shows it again on
	 * later showDialog calls. Unknown ids give null.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case DIALOG_SD_FAIL:
		case DIALOG_SD_FREESPACE_FAIL:
		case DIALOG_DOWNLOAD:
		case DIALOG_DOWNLOAD_FAIL:
		case DIALOG_CONN_FAIL:
		case DIALOG_CONN_FAIL_FIRST:
		case DIALOG_LICENSE_FAIL:
		case DIALOG_PROMO_FAIL:
		case DIALOG_UPDATE:
		case DIALOG_UPDATE_CONN_FAIL:
		case DIALOG_UPDATE_SD_FREESPACE_FAIL:
		case DIALOG_UPDATE_FAIL:
			dialog = createAlertDialog(id);
			break;
		case DIALOG_DOWNLOAD_PROGRESS:
		case DIALOG_UPDATE_PROGRESS:
			dialog = createProgressDialog(id);
			break;
		}
		return dialog;
	}

	/**
	 * Buttons tied to the update choice move on to the main screen with the old database: skip,
	 * and closing the update connection, space and merge failures. The other dialogs close the
	 * activity, apart from the license dialog's OK button, which retries with a promo code.
	 */
	private Dialog createAlertDialog(int id) {
		AlertDialog alertDialog = null;
		final int size;
		switch (id) {
		case DIALOG_SD_FAIL:
			alertDialog = new AlertDialog.Builder(this)
					.setTitle(R.string.dialog_err)
					.setMessage(R.string.dialog_sd_fail)
					.setCancelable(false)
					.setNeutralButton(R.string.btn_close,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface arg0,
										int arg1) {
									finish();
								}
							}).create();
			break;
		case DIALOG_SD_FREESPACE_FAIL:
			alertDialog = new AlertDialog.Builder(this)
					.setTitle(R.string.dialog_err)
					.setMessage(R.string.dialog_sd_freespace_fail)
					.setCancelable(false)
					.setNeutralButton(R.string.btn_close,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface arg0,
										int arg1) {
									finish();
								}
							}).create();
			break;
		case DIALOG_DOWNLOAD:
			// The expected download size in bytes, read from resources. It is compared with free
			// space here, and AsyncDownloader uses the same value as its 100% mark.
			size = Integer.parseInt(getString(R.string.size));
			String msg = String.format(getString(R.string.dialog_load_text),
					Util.convertSize(this, size));
			alertDialog = new AlertDialog.Builder(this)
					.setTitle(R.string.dialog_load)
					.setMessage(msg)
					.setCancelable(false)
					.setPositiveButton(R.string.btn_continue,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface arg0,
										int arg1) {
									StatFs stat = new StatFs(Environment.getExternalStorageDirectory()
											.getPath());
									// Multiplies as doubles so a large card cannot overflow int.
									// For example, 1,000,000 blocks of 4096 bytes gives
									// 4,096,000,000, which is more than an int can hold.
									double sdAvailSize = (double) stat.getAvailableBlocks()
											* (double) stat.getBlockSize();
									// Space is checked before the network. The task starts and its
									// progress dialog appears only when both checks pass.
									if (size > sdAvailSize) {
										showDialog(DIALOG_SD_FREESPACE_FAIL);
									} else if (Util.checkNetwork(DataLoader.this)) {
										asyncDownloadTask = new AsyncDownloader();
										// false marks a first download, so on success the file is
										// renamed into place without any merge.
										asyncDownloadTask.execute(false);
										showDialog(DIALOG_DOWNLOAD_PROGRESS);
									} else {
										showDialog(DIALOG_CONN_FAIL);
									}
								}
							})
					.setNegativeButton(R.string.btn_cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									finish();
								}
							}).create();
			break;
		case DIALOG_UPDATE:
			size = Integer.parseInt(getString(R.string.size));
			msg = String.format(getString(R.string.dialog_update),
					Util.convertSize(this, size));
			alertDialog = new AlertDialog.Builder(this)
					.setTitle(R.string.dialog_load)
					.setMessage(msg)
					.setCancelable(false)
					.setPositiveButton(R.string.btn_update,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface arg0,
										int arg1) {
									StatFs stat = new StatFs(Environment.getExternalStorageDirectory()
											.getPath());
									double sdAvailSize = (double) stat.getAvailableBlocks()
											* (double) stat.getBlockSize();
									if (size > sdAvailSize) {
										showDialog(DIALOG_UPDATE_SD_FREESPACE_FAIL);
									} else if (Util.checkNetwork(DataLoader.this)) {
										asyncDownloadTask = new AsyncDownloader();
										// true marks an update, so a successful download is
										// followed by AsyncUpdate. The progress dialog is the same
										// one used for a first download.
										asyncDownloadTask.execute(true);
										showDialog(DIALOG_DOWNLOAD_PROGRESS);
									} else {
										showDialog(DIALOG_UPDATE_CONN_FAIL);
									}
								}
							})
					.setNegativeButton(R.string.btn_skip,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									finishStartScreen();
								}
							}).create();
			break;
		case DIALOG_DOWNLOAD_FAIL:
			alertDialog = new AlertDialog.Builder(this)
					.setTitle(R.string.dialog_load)
					.setMessage(R.string.dialog_load_fail)
					.setNeutralButton(R.string.btn_close,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									finish();
								}
							}).create();
			break;
		case DIALOG_CONN_FAIL:
			alertDialog = new AlertDialog.Builder(this)
					.setTitle(R.string.dialog_err)
					.setMessage(R.string.dialog_conn_fail)
					.setNeutralButton(R.string.btn_close,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									finish();
								}
							}).create();
			break;
		case DIALOG_CONN_FAIL_FIRST:
			alertDialog = new AlertDialog.Builder(this)
					.setTitle(R.string.dialog_err)
					.setMessage(R.string.dialog_conn_fail_first)
					.setNeutralButton(R.string.btn_close,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									finish();
								}
							}).create();
			break;
		case DIALOG_UPDATE_CONN_FAIL:
			alertDialog = new AlertDialog.Builder(this)
					.setTitle(R.string.dialog_err)
					.setMessage(R.string.dialog_conn_fail)
					.setNeutralButton(R.string.btn_close,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									finishStartScreen();
								}
							}).create();
			break;
		case DIALOG_UPDATE_SD_FREESPACE_FAIL:
			alertDialog = new AlertDialog.Builder(this)
					.setTitle(R.string.dialog_err)
					.setMessage(R.string.dialog_sd_freespace_fail)
					.setCancelable(false)
					.setNeutralButton(R.string.btn_close,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface arg0,
										int arg1) {
									finishStartScreen();
								}
							}).create();
			break;
		case DIALOG_UPDATE_FAIL:
			alertDialog = new AlertDialog.Builder(this)
					.setTitle(R.string.dialog_err)
					.setMessage(R.string.dialog_update_fail)
					.setNeutralButton(R.string.btn_close,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									finishStartScreen();
								}
							}).create();
			break;
		case DIALOG_LICENSE_FAIL:
			// The layout holds the promo field. It is inflated here so that the OK listener can
			// read the text the user entered.
			final View textEntryView = LayoutInflater.from(this).inflate(
					R.layout.app_license, null);
			final EditText promo = (EditText) textEntryView
					.findViewById(R.id.promo);
			alertDialog = new AlertDialog.Builder(this)
					.setTitle(R.string.dialog_license)
					.setView(textEntryView)
					.setPositiveButton(R.string.btn_ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									// The outcome of the promo check comes back later through
									// OnCheckResult.
									if (Util.checkNetwork(DataLoader.this)) {
										appLicensing.checkPromo(promo
												.getEditableText().toString());
									} else {
										showDialog(DIALOG_CONN_FAIL);
									}
								}
							})
					.setNegativeButton(R.string.btn_buy,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									// Opens the market link from AppLicensing with a VIEW intent
									// and closes this screen.
									Intent intent = new Intent(
											"android.intent.action.VIEW",
											Uri.parse(appLicensing
													.getMarketLink()));
									startActivity(intent);
									finish();
								}
							})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						// Backing out of the license dialog closes the activity as well.
						public void onCancel(DialogInterface dialog) {
							finish();
						}
					}).create();
			break;
		case DIALOG_PROMO_FAIL:
			alertDialog = new AlertDialog.Builder(this)
					.setTitle(R.string.dialog_err)
					.setMessage(R.string.dialog_promocode_error)
					.setCancelable(false)
					.setNeutralButton(R.string.btn_close,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface arg0,
										int arg1) {
									finish();
								}
							}).create();
			break;
		}
		return alertDialog;
	}

	/**
	 * Returns the dialog held in the matching static field and builds it only when that field is
	 * null.
	 */
	public Dialog createProgressDialog(int id) {
		ProgressDialog progress = null;
		switch (id) {
		case DIALOG_DOWNLOAD_PROGRESS:
			if (progressDownload == null) {
				progressDownload = new ProgressDialog(this);
				progressDownload.setTitle(R.string.dialog_load);
				progressDownload.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				progressDownload.setProgress(0);
				progressDownload.setCancelable(false);
				// A maximum of 100 matches the whole-number percentages that AsyncDownloader
				// publishes.
				progressDownload.setMax(100);
				progressDownload.setButton(DialogInterface.BUTTON_NEUTRAL,
						getString(R.string.btn_cancel),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								// Cancelling stops the read loop at its next isCancelled check.
								// onCancelled then shows the download failure dialog instead of
								// running onPostExecute.
								if (asyncDownloadTask != null)
									asyncDownloadTask.cancel(true);
							}
						});
			}
			progress = progressDownload;
			break;
		case DIALOG_UPDATE_PROGRESS:
			if (progressUpdate == null) {
				progressUpdate = new ProgressDialog(this);
				progressUpdate.setCancelable(false);
				progressUpdate.setCanceledOnTouchOutside(false);
				progressUpdate.setTitle(R.string.dialog_update_title);
				progressUpdate.setMessage(getString(R.string.dialog_update_text));
				progressUpdate.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			}
			progress = progressUpdate;
			break;

		}
		return progress;
	}

	/**
	 * Downloads the resource URL into the database path plus ".tmp" on a background thread. The
	 * Boolean parameter marks an update. The result is true when the read loop ends, whether at
	 * end of stream or on cancel, and false on any exception.
	 */
	private class AsyncDownloader extends AsyncTask<Boolean, Integer, Boolean> {
		private boolean isUpdate;
		private int fileSize;

		protected Boolean doInBackground(Boolean... params) {
			boolean res;
			isUpdate = params[0];
			try {
				fileSize = Integer.parseInt(getString(R.string.size));

				int total = 0;
				URL url = new URL(getString(R.string.url));
				URLConnection urlConn = url.openConnection();
				boolean appendToFile = false;
				File localFile = new File(databaseFile + ".tmp");
				// resume a partial download
				if (localFile.exists()) {
					// The Range header requests only the bytes after those already on disk.
					urlConn.setRequestProperty("Range",
							"bytes=" + localFile.length() + "-");
					appendToFile = true;
					// total starts from the bytes already kept, so the percentage covers the whole
					// file. For example, 3,000,000 kept out of 10,000,000 starts at 30%.
					total = (int) localFile.length();
				}

				InputStream input = new BufferedInputStream(
						urlConn.getInputStream());
				// Only a 206 answer holds just that range; a server that ignores the header sends
				// the whole file, which then replaces the kept part.
				if (appendToFile && ((HttpURLConnection) urlConn).getResponseCode() != HttpURLConnection.HTTP_PARTIAL) {
					appendToFile = false;
					total = 0;
				}
				// appendToFile decides whether new bytes are added to the kept part or the file is
				// truncated first.
				OutputStream output = new BufferedOutputStream(
						new FileOutputStream(databaseFile + ".tmp",
								appendToFile));

				int reads = 0;
				int count;
				byte data[] = new byte[8192];
				int perc;
				while ((count = input.read(data)) != -1) {
					output.write(data, 0, count);
					total += count;
					reads++;
					// Publishes progress every 100 reads, which is at most 819,200 bytes with the
					// 8 KB buffer, and only when fileSize is positive. For example, 4,000,000 of
					// 10,000,000 bytes publishes 40.
					if (reads % 100 == 0 && fileSize > 0) {
						perc = (int) ((float) total / fileSize * 100f);
						publishProgress(perc);
					}
					// Checked after each chunk is written, so stopping keeps every byte already
					// read in the .tmp file for a later resume.
					if (isCancelled()) {
						break;
					}
				}
				output.flush();
				output.close();
				input.close();
				res = true;
			} catch (Exception e) {
				res = false;
			}
			return res;
		}

		@Override
		protected void onProgressUpdate(Integer... perc) {
			// Runs on the UI thread. The static dialog exists by now, because showDialog built it
			// right after execute on that same thread.
			progressDownload.setProgress(perc[0]);
		}

		@Override
		public void onCancelled() {
			// Runs in place of onPostExecute after a cancel, so neither the rename nor the merge
			// happens.
			showDialog(DIALOG_DOWNLOAD_FAIL);
		}

		@Override
		protected void onPostExecute(Boolean res) {
			try {
				dismissDialog(DIALOG_DOWNLOAD_PROGRESS);
			} catch (IllegalArgumentException e) {
				// dialog was not shown
			}
			// A failed download is never promoted or merged; its dialog is left out while finishing.
			if (!res) {
				if (!isFinishing())
					showDialog(DIALOG_DOWNLOAD_FAIL);
			} else {
				if (isUpdate) {
					// The .tmp file stays where it is; AsyncUpdate merges into it and renames it
					// only on success.
					new AsyncUpdate().execute();
				} else {
					File tmpFile = new File(databaseFile + ".tmp");
					File dbFile = new File(databaseFile);
					tmpFile.renameTo(dbFile);
					finishStartScreen();
				}
			}
		}
	}

	/**
	 * Moves the user's data from the current database into the downloaded one, which is attached
	 * as MASTER_DB. All steps run in one transaction on the current database's connection: user
	 * words first, then wordbook tables the new file lacks, then levels for wordbooks with _id up
	 * to 30.
	 */
	private class AsyncUpdate extends AsyncTask<Void, Integer, Boolean> {
		@Override
		protected void onPreExecute() {
			showDialog(DIALOG_UPDATE_PROGRESS);
		}

		protected Boolean doInBackground(Void... v) {
			boolean res;
			// Opens the file whose path getDbVersion gave the helper; a null result counts as
			// failure.
			SQLiteDatabase database = DatabaseHelper.getWritableDatabase();
			if (database == null) {
				res = false;
			} else {
				res = true;
				// Attaching lets one connection read old tables by their plain names and write new
				// ones as MASTER_DB tables. It runs before beginTransaction because SQLite rejects
				// ATTACH inside a transaction.
				database.execSQL("ATTACH DATABASE '" + databaseFile
						+ ".tmp' AS MASTER_DB");
				database.beginTransaction();
				try {
					ContentValues cv = new ContentValues();
					Cursor cursor;
					int id;
					SparseIntArray ids = new SparseIntArray();
					// update user words
					cursor = database
							.rawQuery(
									"SELECT _id, lang1_word, lang2_word FROM words WHERE label = 'user'",
									null);
					// Each user word gets a new row in MASTER_DB.words, and its old _id is mapped
					// to that new row id in ids. For example, old 57 inserted as 12001 gives
					// ids[57] = 12001, which the wordbook step uses below.
					if (cursor.moveToFirst()) {
						while (!cursor.isAfterLast()) {
							cv.clear();
							cv.put("label", "user");
							cv.put("lang1_word", cursor.getString(1));
							cv.put("lang2_word", cursor.getString(2));
							id = (int) database.insert("MASTER_DB.words",
									null, cv);
							ids.append(cursor.getInt(0), id);
							cursor.moveToNext();
						}
					}
					cursor.close();
					// update wordbooks
					cursor = database
							.rawQuery(
									"SELECT tbl_name, sql FROM sqlite_master WHERE type = 'table' AND name LIKE 'wordbook%'",
									null);
					if (cursor.moveToFirst()) {
						while (!cursor.isAfterLast()) {
							Cursor tableInfo = database
									.rawQuery("PRAGMA MASTER_DB.table_info("
											+ cursor.getString(0) + ")", null);
							// No table_info row means MASTER_DB has no such table. Only those
							// wordbooks are rebuilt, from their stored CREATE statement with every
							// "wordbook" prefixed by MASTER_DB.
							if (!tableInfo.moveToFirst()) {
								String sql = cursor.getString(1).replaceAll(
										"wordbook",
										"MASTER_DB.wordbook");
								database.execSQL(sql);
								// Rows are copied with their old word_id values, which the loop
								// below then rewrites.
								database.execSQL("INSERT INTO MASTER_DB."
										+ cursor.getString(0)
										+ " SELECT * FROM "
										+ cursor.getString(0) + ";");
								// Row ids differ between the two words tables, so each copied
								// word_id is pointed at the user word's new row from ids, or else
								// at the new row with the same lang1_word. Words without a match
								// keep the old id. A moved word_id is kept negative until all
								// words are done, so a later word's old id can't catch it.
								Cursor cursor2 = database.rawQuery("SELECT t1.word_id, t2.lang1_word FROM "
												+ cursor.getString(0)
												+ " t1 JOIN words t2 ON t1.word_id = t2._id",
										null);
								if (cursor2.moveToFirst()) {
									while (!cursor2.isAfterLast()) {
										// SparseIntArray.get returns 0 for a key that is not
										// mapped, so 0 here means the word is not a user word.
										int newId = ids.get(cursor2.getInt(0));
										Cursor checkCursor = database
												.rawQuery(
														"SELECT _id FROM MASTER_DB.words WHERE lang1_word = ?",new String[] { cursor2.getString(1) });
										// When several new rows share the same lang1_word, the
										// first row the query returns is used.
										if (newId == 0 && checkCursor.moveToFirst())
											newId = checkCursor.getInt(0);
										if (newId != 0) {
											database.execSQL("UPDATE MASTER_DB."
													+ cursor.getString(0)
													+ " SET word_id = ? WHERE word_id = ?",
													new Object[] { -newId, cursor2.getInt(0) });
										}
										checkCursor.close();
										cursor2.moveToNext();
									}
								}
								cursor2.close();
								database.execSQL("UPDATE MASTER_DB." + cursor.getString(0)
										+ " SET word_id = -word_id WHERE word_id < 0");

								// The part of the table name after the prefix is the wordbook id;
								// for example, wordbook_7 gives 7. That wordbook's name row is
								// copied into the new wordbooks table under the same _id.
								String wordbookId = cursor.getString(0).replaceAll(
										"wordbook_", "");
								cursor2 = database.rawQuery(
										"SELECT name FROM wordbooks WHERE _id = ?",
										new String[] { wordbookId });
								if (cursor2.moveToFirst()) {
									cv.clear();
									cv.put("name", cursor2.getString(0));
									cv.put("_id", wordbookId);
									database.insert("MASTER_DB.wordbooks",
											null, cv);
								}
								cursor2.close();
							}
							tableInfo.close();
							cursor.moveToNext();
						}
					}
					cursor.close();

					// update categories
					cursor = database
							.rawQuery(
									"SELECT _id, name FROM wordbooks WHERE _id <= 30",
									null);
					// For each old wordbook with _id up to 30, every word with a level above 0
					// passes its level on. It goes to the new row whose word has the same
					// lang1_word and a category equal to the wordbook's name.
					if (cursor.moveToFirst()) {
						while (!cursor.isAfterLast()) {
							Cursor cursor2 = database
									.rawQuery(
											"SELECT t2.lang1_word, t1.level FROM wordbook_"
													+ cursor.getInt(0)
													+ " t1 JOIN words t2 ON t1.word_id = t2._id "
													+ "WHERE t1.level > 0",
											null);
							if (cursor2.moveToFirst()) {
								while (!cursor2.isAfterLast()) {
									// When no new word matches, the subquery yields NULL and no
									// row is changed.
									database.execSQL("UPDATE MASTER_DB.wordbook_"
											+ cursor.getInt(0)
											+ " SET level = "
											+ cursor2.getInt(1)
											+ " WHERE word_id = (SELECT _id FROM MASTER_DB.words WHERE category = ?"
											+ " AND lang1_word = ?)",
											new Object[] { cursor.getString(1),
													cursor2.getString(0) });
									cursor2.moveToNext();
								}
							}
							cursor2.close();
							cursor.moveToNext();
						}
					}
					cursor.close();
					// Reached only if no SQLiteException was thrown. endTransaction then commits;
					// otherwise it rolls back the changes to both the main and the attached
					// database.
					database.setTransactionSuccessful();
				} catch (SQLiteException e) {
					res = false;
				} finally {
					database.endTransaction();
				}
				database.close();
			}
			return res;
		}

		@Override
		protected void onPostExecute(Boolean res) {
			File soundFile;
			try {
				dismissDialog(DIALOG_UPDATE_PROGRESS);
			} catch (IllegalArgumentException e) {
				// dialog was not shown
			}
			if (res) {
				File tmpFile = new File(databaseFile + ".tmp");
				File dbFile = new File(databaseFile);
				// Deletes the current database and renames the merged file into its place.
				dbFile.delete();
				tmpFile.renameTo(dbFile);

				// Also deletes sound.db if it exists and clears the sound path held by the helper
				// before moving on.
				soundFile = new File(databasePath + "/sound.db");
				if (soundFile.exists())
					soundFile.delete();
				DatabaseHelper.setSoundPath(null);
				finishStartScreen();
			} else {
				// On failure, the current database stays in place and the .tmp file is dropped, so
				// the next update downloads it anew instead of resuming past its end.
				new File(databaseFile + ".tmp").delete();
				showDialog(DIALOG_UPDATE_FAIL);
			}
		}
	}
}
