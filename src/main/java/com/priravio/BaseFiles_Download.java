/*
 * Checks and fetches the base map on a worker thread, then opens Main_UI or offers a retry. When
 * online, run asks the server for its database version. It downloads only when there is no local
 * bg.sqlite3 or OFRM.dbVersion sorts before the server's version. The UI thread closes the
 * progress dialog and either starts Main_UI or shows the retry dialog. In that dialog, Yes starts
 * this same Runnable again and No closes the screen.
 */
package com.priravio;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import java.io.File;

/**
 * Brings the base map (bg.sqlite3) into OFRM.Path when it is missing or older than the server's,
 * then opens Main_UI. Without a map it stays, telling the user.
 */
public class BaseFiles_Download extends Activity implements Runnable {
	OFRM app;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app = (OFRM) getApplication();
		setContentView(R.layout.splash);
		// NetworkIO shows its dialogs on Main_UI.thiscontext.
		Main_UI.thiscontext = this;
		// Being offline with no local map leaves nothing to try, so the retry dialog shows before
		// any thread starts.
		if (!OFRM.network_cmd.checkInternetConn(this) && !OFRM.FileExists("bg.sqlite3")) {
			ShowError();
			return;
		}
		OFRM.network_cmd.StartProgressMessage(getString(R.string.text_preparedb), "");
		new Thread(this).start();
	}

	@Override
	public void run() {
		String server_version = "";
		// This starts true when a map is already present, so a current or unreachable server still
		// lets the app go on to Main_UI.
		boolean downloaded = OFRM.FileExists("bg.sqlite3");
		try {
			if (OFRM.network_cmd.checkInternetConn(this)) {
				OFRM.network_cmd.chooseServer();
				server_version = OFRM.network_cmd.GetDBVersion();
			}
			// An empty server version (offline, or the lookup gave none) skips the download. The
			// versions are compared as Strings, so they are ordered character by character.
			if (!server_version.equals("") && (!downloaded || OFRM.dbVersion.compareTo(server_version) < 0)) {
				String size = OFRM.network_cmd.getBaseFilesSize();
				downloaded = OFRM.network_cmd.PrepareDB_key() && OFRM.network_cmd.filename_on_server != null;
				if (downloaded) {
					OFRM.network_cmd.SetProgressMessage(getString(R.string.text_downloaddb), size + " MB");
					// The file is written as bg.sqlite3.tmp and renamed only after DownloadFile
					// succeeds, so a partial download never takes the place of the usable map.
					downloaded = OFRM.network_cmd.DownloadFile(OFRM.server_url + "/" + OFRM.network_cmd.filename_on_server, OFRM.Path, "bg.sqlite3.tmp")
							&& new File(OFRM.Path, "bg.sqlite3.tmp").renameTo(new File(OFRM.Path, "bg.sqlite3"));
				}
				// The new version is recorded only once the rename has succeeded.
				if (downloaded) OFRM.dbVersion = server_version;
			}
		} catch (Exception e) {
			OFRM.Log_Exception(e);
			downloaded = false;
		}
		// a failed update leaves the map already there to use
		final boolean ready = downloaded || OFRM.FileExists("bg.sqlite3");
		runOnUiThread(new Runnable() {
			public void run() {
				if (OFRM.network_cmd.dialog_download != null) OFRM.network_cmd.dialog_download.dismiss();
				if (!ready) {
					ShowError();
					return;
				}
				OFRM.First_run = false;
				app.save_preferences();
				startActivity(new Intent(BaseFiles_Download.this, Main_UI.class));
				finish();
			}
		});
	}

	void ShowError() {
		new AlertDialog.Builder(this).setMessage(R.string.text_error_during_download).setCancelable(false)
				.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						OFRM.network_cmd.StartProgressMessage(getString(R.string.text_preparedb), "");
						new Thread(BaseFiles_Download.this).start();
					}
				})
				.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						finish();
					}
				}).show();
	}
}
