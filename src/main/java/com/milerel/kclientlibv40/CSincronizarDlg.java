/*
 * Imports project archives (.KZP) from a drop folder into per-project folders under the data
 * directory, builds each project's database, optionally loads its data file, and then walks the
 * project's linked projects recursively. The activity starts the work on a background thread,
 * either from its buttons or right away when the launching intent asks for an automatic run. Each
 * project step, syncAllProjects, processProject and processLinkedProject, records the project code
 * in a shared StringHolder so that no project is handled twice, and sets the shared hadError flag
 * on any failure. Every UI change from worker threads goes through the Handler: log lines, button
 * states, dialogs, and finishing the activity.
 */
package com.milerel.kclientlibv40;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import cds.CDS.ePickingLite.R;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Screen that shows a scrolling log of import steps, with buttons to sync with the configured
 * server, import from the public Downloads folder, edit the server, or exit.
 */
public class CSincronizarDlg extends Activity
{

	/**
	 * Import mode from the intent: 0 or less syncs with the server first and asks the user about
	 * existing databases, 1 keeps an existing .KDB without extracting it, and 2 extracts it again
	 * in repair mode.
	 */
	int importAuto;
	/**
	 * When true, a project's .KDF data file is imported without asking the user.
	 */
	boolean importDataAuto;
	/**
	 * When false, no .KDB database is opened, no tables are created and no data is imported; only
	 * the project file is opened and its linked projects are read.
	 */
	boolean createDataBase;
	/**
	 * Together with importAuto > 0 and importSubProjects, this makes onCreate start runImport at
	 * once with the controls disabled.
	 */
	boolean startSync;

	/**
	 * Backing list for logAdapter; it is only changed inside Runnables posted to handler, so the
	 * adapter is always touched on the UI thread.
	 */
	ArrayList<String> logItems = new ArrayList<String>();
	ArrayAdapter<String> logAdapter = null;
	ListView logList = null;

	/**
	 * Selects the runImport path that only walks the linked projects of projectCodeToHandle and
	 * does no archive sync.
	 */
	boolean importSubProjects = false;
	/**
	 * Empty means every .KZP in the drop folder is handled; otherwise only the archive whose base
	 * name matches it, ignoring case.
	 */
	String projectCodeToHandle = "";
	/**
	 * Set by any failed step and reset at the start of syncAllProjects; runImport reads it to
	 * decide between finishing and restoring the UI.
	 */
	boolean hadError = false;

	/**
	 * When non-empty, the .KPR and .KDB paths are built as dataDirectory + this value instead of
	 * the per-project extract folder.
	 */
	String projectSubFolder = "";

	/**
	 * Created with the activity, so posted Runnables run on the thread that built it, which is the
	 * UI thread for an Activity.
	 */
	Handler handler = new Handler();
	/**
	 * False only when column SYNREC of the server row is "N", ignoring case.
	 */
	boolean syncRecords = true;
	String serverName = "";
	String serverTelephone = "";
	String serverUser = "";
	String serverPassword = "";
	String serverAddress = "";
	String serverIp = "";
	String serverPort = "";
	String serverBaudRate = "";
	String serverParity = "";
	String serverDatabase = "";
	String serverStopBits = "";
	String serverFlowControl = "";
	String serverTimeout = "";
	String serverNetTimeout = "";
	String serverWriteTimeout = "";
	boolean serverEncrypted = false;
	/**
	 * Server settings filled by loadServerConfig from the MFSYN row; empty text fields are
	 * replaced with a pair of double-quote characters.
	 */
	String serverMasterPassword = "";

	/**
	 * Folder scanned for .KZP archives: dataDirectory\ToPDA normally, switched to Downloads only
	 * while importFromSd runs.
	 */
	String toPdaFolder = "";

	/**
	 * Only created when the package-name check in onCreate hides the content; runImport dismisses
	 * it on error.
	 */
	ProgressDialog progressDialog = null;

        View contentView;

	/**
	 * Reads the run options from the intent, wires the buttons to worker threads, loads server
	 * slot 1 and, for an automatic run, starts runImport on a new thread.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.csincronizardlg);
		Intent intent = getIntent();
		importAuto = intent.getIntExtra("m_importAuto", 0);
		importDataAuto = intent.getBooleanExtra("m_importDataAuto", false);
		createDataBase = intent.getBooleanExtra("m_createDataBase", false);
		startSync = intent.getBooleanExtra("m_startSinc", false);
		importSubProjects = intent.getBooleanExtra("m_importSubProjects", false);
		projectCodeToHandle = intent.getStringExtra("m_projectCodeToHandle");
		// getStringExtra returns null when the extra is absent; empty keeps the later equals("")
		// checks working.
		if (projectCodeToHandle == null) projectCodeToHandle = "";

                // Under any other package name the screen is hidden behind a non-cancellable
                // progress dialog, and runImport shows it again only if an error occurs.
                if (!getPackageName().equalsIgnoreCase("com.milerel.kclientv40"))
                {
                    contentView = findViewById(android.R.id.content);
                    contentView.setVisibility(View.INVISIBLE);

                    progressDialog = ProgressDialog.show(this, "", "Initializing, please wait...",
                        true, false);
                }

		toPdaFolder = CUtil.FixPath(CDadosCarregados.dataDirectory + "\\ToPDA\\");

		logList = (ListView) findViewById(R.id.CSincronizarDlg_List);
		// The adapter holds logItems itself, so logMessage only has to add to the list and call
		// notifyDataSetChanged.
		logAdapter = new ArrayAdapter(this, android.R.layout.simple_list_item_1, logItems);
		logList.setAdapter(logAdapter);

		findViewById(R.id.CSincronizarDlg_ButtonExit).setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View arg0)
			{
				finish();
			}
		});
		// Both sync and SD import run off the UI thread because extraction, database work and the
		// blocking question prompts would otherwise freeze the screen.
		findViewById(R.id.CSincronizarDlg_ButtonSync).setOnClickListener(
				new View.OnClickListener()
			{
				public void onClick(View v)
				{
					new Thread(new Runnable()
					{
						public void run()
						{
							syncAllProjects();
						}
					}).start();
				}
			});
		findViewById(R.id.CSincronizarDlg_ButtonImportFromSD).setOnClickListener(
				new View.OnClickListener()
			{
				public void onClick(View v)
				{
					new Thread(new Runnable()
					{
						public void run()
						{
							importFromSd();
						}
					}).start();

				}
			});
		((Button) findViewById(R.id.CSincronizarDlg_ButtonImportFromSD)).
				setText("Import From SD\r\n(" + Environment.getExternalStoragePublicDirectory(
                                Environment.DIRECTORY_DOWNLOADS) + ")");
		findViewById(R.id.CSincronizarDlg_ButtonServer).setOnClickListener(
				new View.OnClickListener()
			{
				public void onClick(View arg0)
				{
					Intent intent = new Intent(CSincronizarDlg.this, CSincronizarServerDlg.class);
					// Request code 4 is the one onActivityResult checks to reload the server
					// settings.
					startActivityForResult(intent, 4);
				}
			});

		loadServerConfig(1);

		// Disabling the buttons keeps a user sync from running alongside the automatic one, since
		// both share hadError, the flags and the static CDadosCarregados paths.
		if (startSync || importAuto > 0 || importSubProjects)
		{
			findViewById(R.id.CSincronizarDlg_ServerLayout).setVisibility(View.INVISIBLE);
			findViewById(R.id.CSincronizarDlg_ButtonExit).setEnabled(false);
			findViewById(R.id.CSincronizarDlg_ButtonSync).setEnabled(false);
			findViewById(R.id.CSincronizarDlg_ButtonImportFromSD).setEnabled(false);
			new Thread(new Runnable()
			{
				public void run()
				{
					runImport();
				}
			}).start();
		}
	}

	/**
	 * A result code of 1 from the server dialog means the settings may have changed, so slot 1 is
	 * read again and the address label updated.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == 4)
		{
			if (resultCode == 1) loadServerConfig(1);
		}
	}

	boolean isServerBusy()
	{
		return false;
	}

	/**
	 * Runs on a worker thread for automatic launches. It either walks the linked projects of
	 * projectCodeToHandle or syncs every archive and then walks those linked projects, and finally
	 * finishes with result 0 or re-enables the screen on error.
	 */
	void runImport()
	{
		if (importSubProjects)
		{
			// A fresh holder starting with ";" lets the ";CODE;" lookups in the processing methods
			// match the first code as well.
			StringHolder processedProjects = new StringHolder(";");
			processLinkedProject(CUtil.FixPath(CDadosCarregados.dataDirectory + "\\" + projectCodeToHandle),
					projectCodeToHandle, processedProjects);
		}
		else
		{
			syncAllProjects();
			// Linked projects are walked only after a clean sync, because syncAllProjects resets
			// hadError and any failure would leave the projects half built.
			if (!hadError)
			{
				if (!projectCodeToHandle.equals(""))
				{
					StringHolder processedProjects = new StringHolder(";");
					processLinkedProject(CUtil.FixPath(CDadosCarregados.dataDirectory + "\\" + projectCodeToHandle), projectCodeToHandle, processedProjects);
				}
			}
		}
		if (!hadError)
		{
			handler.post(new Runnable()
			{
				public void run()
				{
					CSincronizarDlg.this.setResult(0);
                    CSincronizarDlg.this.finish();
				}
			});
		}
		else
		{
			// On error the log stays visible: the hidden content is shown again, the progress
			// dialog is removed and the server panel and buttons come back so the user can retry.
			handler.post(new Runnable()
			{
				public void run()
				{
                    if (contentView != null)
                            contentView.setVisibility(View.VISIBLE);

					if (progressDialog != null)
					{
						progressDialog.dismiss();
						progressDialog = null;
					}

					if (CSincronizarDlg.this.findViewById(R.id.CSincronizarDlg_ServerLayout) != null)
					{
						CSincronizarDlg.this.findViewById(R.id.CSincronizarDlg_ServerLayout).setVisibility(
								View.VISIBLE);
						CSincronizarDlg.this.findViewById(R.id.CSincronizarDlg_ButtonExit).setEnabled(true);
						CSincronizarDlg.this.findViewById(R.id.CSincronizarDlg_ButtonSync).setEnabled(true);
						CSincronizarDlg.this.findViewById(R.id.CSincronizarDlg_ButtonImportFromSD).setEnabled(
								true);
					}
				}
			});
		}
	}

	/**
	 * Loads settings row serverNum of table MFSYN into the server fields and shows address:port in
	 * the label. Returns true for a loaded row and also for serverNum <= 0, which only shows
	 * "Server not configured!". Returns false when the table cannot be read or the row is missing.
	 */
	boolean loadServerConfig(int serverNum)
	{
		if (serverNum <= 0)
		{
			((TextView) findViewById(R.id.CSincronizarDlg_LabelAddress)).setText(
					"Server not configured!");
			return true;
		}
		// Column order matters: the getString indexes below follow this select list, so 16 is
		// SYNPWD and 19 is SYNENC.
		String sql = "Select SYNTIP, SYNPRT, SYNBDR, SYNPAR, SYNDTB, SYNSTB, SYNFLX, SYNTMO, SYNTNT, SYNTMW, SYNREC, SYNALT, SYNNOM, SYNSRV, SYNTEL, SYNUSR, SYNPWD, SYNMPW, SYNCMG, SYNENC " + "From MFSYN Where SYNNUM=" + CUtil.IntToString(serverNum);
		DbCursor dbc = new DbCursor(CDadosCarregados.terminalDb);
		boolean bResult = dbc.execute(sql);
		// If the first query fails, SYNENC is added and filled from SYNACL, then the same query
		// runs again once; a failed ALTER or a second failed query reports dbc.errorMessage.
		if (!bResult)
		{
			/* Older tables lack the SYNENC column: add it and retry */
			boolean failed = false;
			DbCursor dbcAux = new DbCursor(CDadosCarregados.terminalDb);
			if (dbcAux.execute("Alter Table MFSYN Add Column SYNENC INT"))
			{
				dbcAux.execute("Update MFSYN Set SYNENC=SYNACL");
			}
			else
			{
				failed = true;
			}
			dbcAux.close();
			if (!failed && !dbc.execute(sql)) failed = true;
			if (failed)
			{
				CUtil.showMessage("", "Error reading table MFSYN!\r\n" + dbc.errorMessage, this);
				dbc.close();
				return false;
			}
		}
		dbc.moveFirst();

		if (dbc.isEof())
		{
			// A missing row clears the address fields so the label and later use do not show a
			// server from a previous load.
			serverIp = "3";
			serverAddress = "";
			serverPort = "";
			((TextView) findViewById(R.id.CSincronizarDlg_LabelAddress)).setText(
					"Server not configured!");
			dbc.close();
			return false;
		}
		serverIp = dbc.getString(0);
		serverPort = dbc.getString(1);
		serverBaudRate = dbc.getString(2);
		serverParity = dbc.getString(3);
		serverDatabase = dbc.getString(4);
		serverStopBits = dbc.getString(5);
		serverFlowControl = dbc.getString(6);
		serverTimeout = dbc.getString(7);
		serverNetTimeout = dbc.getString(8);
		serverWriteTimeout = dbc.getString(9);
		syncRecords = !dbc.getString(10).equalsIgnoreCase("N");
		serverName = dbc.getString(12);
		serverAddress = dbc.getString(13);
		serverTelephone = dbc.getString(14);
		serverUser = dbc.getString(15);
		// Both stored passwords are decrypted with the project key before being held in memory.
		serverPassword = CUtil.Decrypt(dbc.getString(16),
				CDadosCarregados.projectKey, true);
		serverMasterPassword = CUtil.Decrypt(dbc.getString(17),
				CDadosCarregados.projectKey, true);
		// Encryption is on only when SYNENC parses to exactly 1.
		serverEncrypted = CUtil.StringToInt(dbc.getString(19)) == 1;

		// An empty setting is stored as two double-quote characters rather than an empty string,
		// so an empty address shows as "":port in the label.
		if (serverIp.equals("")) serverIp = "\"\"";
		if (serverPort.equals("")) serverPort = "\"\"";
		if (serverBaudRate.equals("")) serverBaudRate = "\"\"";
		if (serverParity.equals("")) serverParity = "\"\"";
		if (serverDatabase.equals("")) serverDatabase = "\"\"";
		if (serverStopBits.equals("")) serverStopBits = "\"\"";
		if (serverFlowControl.equals("")) serverFlowControl = "\"\"";
		if (serverTimeout.equals("")) serverTimeout = "\"\"";
		if (serverNetTimeout.equals("")) serverNetTimeout = "\"\"";
		if (serverWriteTimeout.equals("")) serverWriteTimeout = "\"\"";
		if (serverAddress.equals("")) serverAddress = "\"\"";
		if (serverTelephone.equals("")) serverTelephone = "\"\"";

		dbc.close();
		((TextView) findViewById(R.id.CSincronizarDlg_LabelAddress)).setText(serverAddress + ":"
				+ serverPort);
		return true;
	}

	/**
	 * Runs a non-interactive import from the public Downloads folder: mode 1 keeps existing
	 * databases, data is imported automatically and databases are built. The flags and toPdaFolder
	 * are set back to their defaults afterwards, which assumes no other run is using them
	 * meanwhile.
	 */
	void importFromSd()
	{
		importAuto = 1;
		importDataAuto = true;
		createDataBase = true;

		toPdaFolder = CUtil.FixPath(Environment.getExternalStoragePublicDirectory(
                            Environment.DIRECTORY_DOWNLOADS) + "\\");

		syncAllProjects();
		// Restores the defaults, not the values the intent set, so an automatic run's flags are
		// not brought back.
		importAuto = 0;
		importDataAuto = false;
		createDataBase = false;
		toPdaFolder = CUtil.FixPath(CDadosCarregados.dataDirectory + "\\ToPDA\\");
	}

	/**
	 * Extracts one linked project's archive from dataDirectory/extractFolder/projectCode.KZP into
	 * that same folder, builds its database and recurses into its own links. processLinkedProjects
	 * says whether the project is required: a missing archive is an error only then and is skipped
	 * silently otherwise.
	 */
	void processProject(String extractFolder, String projectCode,
			StringHolder processedProjects, SyncHelper sh, boolean processLinkedProjects)
	{
                /* Already processed? */
		String zipPath = CDadosCarregados.dataDirectory + "/" + extractFolder + "/" + projectCode + ".KZP";
		String projectCode_up = projectCode.toUpperCase();
		// Codes are stored upper-case between ";" separators, so with ";MAIN;SUB;" a lookup of
		// ";SUB;" matches but ";SU;" does not.
		int p = processedProjects.value.indexOf(";" + projectCode_up + ";");
		if (p >= 0)
		{
			CDadosCarregados.dataFilePath = "";
			CDadosCarregados.archivePath = zipPath;
			sh.endProject();
			return;
		}

		// Linked archives are optional unless the parent's link flag marks them as needed.
		if (!CUtil.FileExists(zipPath))
		{
			if (processLinkedProjects)
			{
				logMessage("Error opening project file \"" + zipPath + "\"");
				logMessage("File not found!");
				hadError = true;
			}
			return;
		}

		logMessage("Processing project " + projectCode);

		ZipInputStream zipFile;
		BufferedOutputStream out = null;

                /* Open Zip file */
		try
		{
			zipFile = new ZipInputStream(new FileInputStream(zipPath));
		}
		catch (Exception e)
		{
			logMessage("Error opening project file \"" + zipPath + "\"");
			logMessage(e.getMessage());
			hadError = true;
			return;
		}

                /* Extract the zip entries... */
		byte[] buffer = new byte[1024];
		// The entry loop mirrors the one in syncAllProjects: read the old key from .KPR, decide
		// what to do with an existing .KDB, skip .KIM, and write every other entry that stays
		// inside the folder.
		ZipEntry entry = null;
		String encryptKey = "";
		String Folder;
		boolean repairMode = false;

		boolean unzipFile;

		try
		{
			entry = zipFile.getNextEntry();
		}
		catch (Exception e)
		{
			logMessage("Error reading project file \"" + zipPath + "\"");
			logMessage(e.getMessage());
			hadError = true;
			try
			{
				zipFile.close();
			} catch (Exception e1)
			{
			}
			return;
		}

		// An entry that would resolve outside the extract folder sets hadError but the loop keeps
		// going; only that entry is left unwritten.
		while (entry != null)
		{
			// The entry name is appended to the project folder, so a name containing ".." or an
			// absolute form is caught by isInsideFolder.
			Folder = CDadosCarregados.dataDirectory + "\\" + extractFolder + "\\" + entry.getName();
			Folder = CUtil.FixPath(Folder);
			boolean entryInFolder = isInsideFolder(
					CUtil.FixPath(CDadosCarregados.dataDirectory + "\\" + extractFolder), Folder);
			if (!entryInFolder)
			{
				logMessage("Invalid file name \"" + entry.getName() + "\" in project file \"" + zipPath + "\"");
				hadError = true;
			}

                        /* Read the encryption key of an existing project file */
			if (entryInFolder && CUtil.Right(entry.getName(), 3).equalsIgnoreCase("KPR"))
			{
				// The key is read from the .KPR already on disk before this entry overwrites it,
				// so it is the key the existing .KDB was written with.
				if (CUtil.FileExists(Folder))
				{
					Database db = new Database();
					if (db.open(Folder, "", 1000, false, true))
					{
						DbCursor dbc = new DbCursor(db);
						encryptKey = CUtil.Decrypt(CUtil.readProperty(dbc, "DB_ENCRYPT_KEY", null),
								CDadosCarregados.projectKey, true);
						dbc.close();
						System.gc();
						db.close();
					}
				}
			}

			// Default is to write every entry that stays inside the folder; the checks below can
			// only turn writing off or switch on repair mode.
			unzipFile = entryInFolder;
                        /* Project database already exists: keep it, repair it or replace it */
			if (entryInFolder && CUtil.Right(entry.getName(), 3).equalsIgnoreCase("KDB") && CUtil.FileExists(Folder))
			{
				// Mode 1 keeps the existing database as is; mode 2 overwrites it and repairs; any
				// other mode asks the user.
				if (importAuto == 1)
				{
					unzipFile = false;
				}
				else
				{
					if (importAuto == 2)
					{
						repairMode = true;
					}
					else
					{
						// option.value is read right after AskQuestion returns, so this depends on
						// that call waiting for the user's answer. Only 0 extracts the archive's
						// copy and turns on repair mode; any other value keeps the existing file.
						IntHolder option = new IntHolder(-1);
						CUtil.AskQuestion("", "The project " + projectCode + " already exists. Do you wish to repair it?\nChoose 'No' to replace the project.",
								CSincronizarDlg.this, handler, option);
						unzipFile = option.value == 0;
						if (option.value == 0) repairMode = true;
					}
				}
			}

                        /* KIM files are not extracted */
			if (CUtil.Right(entry.getName(), 3).equalsIgnoreCase("KIM"))
			{
				unzipFile = false;
			}

			if (unzipFile)
			{
				try
				{
					out = new BufferedOutputStream(new FileOutputStream(Folder));
					int read;
					// ZipInputStream.read returns -1 at the end of the current entry, so this
					// copies exactly one entry.
					while ((read = zipFile.read(buffer)) > 0)
					{
						out.write(buffer, 0, read);
					}
					out.flush();
					out.close();
					out = null;
				}
				catch (Exception e)
				{
					logMessage("Error unzipping file \"" + entry.getName() + "\" from project file \"" + zipPath + "\"");
					logMessage(e.getMessage());
					if (out != null)
					{
						try
						{
							out.close();
						} catch (Exception e1)
						{
						}
					}
					out = null;
					try
					{
						zipFile.close();
					} catch (Exception e1)
					{
					}
					zipFile = null;
					hadError = true;
					entry = null;
					break;
				}
			}

			try
			{
				entry = zipFile.getNextEntry();
			}
			catch (Exception e)
			{
				logMessage("Error reading project file \"" + zipPath + "\"");
				logMessage(e.getMessage());
				hadError = true;
				entry = null;
				break;
			}
		}

		// Close failures are ignored; an earlier break may already have closed and nulled the
		// stream.
		try
		{
			zipFile.close();
		}
		catch (Exception e)
		{
		}
		zipFile = null;

		// An empty dataFilePath means there is no data file for a linked project. archivePath carries
		// the zip path.
		CDadosCarregados.dataFilePath = "";
		// Linked projects carry no data file, so dataFilePath is cleared and only archivePath
		// points at the .KZP for the helper.
		CDadosCarregados.archivePath = zipPath;

                /* Open Project database & Maybe create Database */
		String dbFolder;
		String dbPath;
		// The .KPR project file is opened unencrypted, and the .KDB built next sits beside it
		// unless projectSubFolder overrides the location.
		if (projectSubFolder.equals(""))
		{
			dbFolder = CDadosCarregados.dataDirectory + "\\" + extractFolder;
			dbFolder = CUtil.FixPath(dbFolder + "\\" + projectCode + ".KPR");
			dbPath = CDadosCarregados.dataDirectory + "\\" + extractFolder;
			dbPath = CUtil.FixPath(dbPath + "\\" + projectCode + ".KDB");
		}
		else
		{
			dbFolder = CDadosCarregados.dataDirectory + projectSubFolder;
			dbFolder = CUtil.FixPath(dbFolder + "\\" + projectCode + ".KPR");
			dbPath = CDadosCarregados.dataDirectory + projectSubFolder;
			dbPath = CUtil.FixPath(dbPath + "\\" + projectCode + ".KDB");
		}

		Database db = new Database();
		Database db2 = new Database();

		// A failed open returns without adding the code to processedProjects, so a later link to
		// it will try again.
		if (!db.open(dbFolder, "", 1000, false, true))
		{
			logMessage("Error creating project ");
			hadError = true;
			return;
		}
		else
		{
			DbCursor dbc = new DbCursor(db);
			String oldEncryptKey = CUtil.Decrypt(CUtil.readProperty(dbc, "DB_ENCRYPT_KEY", null), CDadosCarregados.projectKey, true);
			dbc.close();
			System.gc();
			// In repair mode the database is rebuilt with the key from the newly extracted project
			// file instead of the previous one.
			if (repairMode) encryptKey = oldEncryptKey;

			// A brand-new database with no known key is opened with a fixed literal key, which is
			// then changed to the project's key once the tables exist.
			if (encryptKey.equals("") && (!CUtil.FileExists(dbPath)))
			{
				encryptKey = "XPTO";
			}

			logMessage("Project " + projectCode + " created!");

			if (createDataBase)
			{
				// In mode 2, outside repair mode, the database and its SQLite journal are deleted
				// so that db2.open starts from an empty file.
				if (!repairMode)
				{
					if (importAuto == 2)
					{
						new File(dbPath).delete();
						new File(dbPath + "-journal").delete();
					}
				}

				if (!db2.open(dbPath, encryptKey, 1000, false, false))
				{
					logMessage("Error creating project " + projectCode);
					db.close();
					db = null;
					hadError = true;
					return;
				}

				if (!sh.createTables(db, db2, false))
				{
					logMessage("Error creating tables for project " + projectCode);
					// On failure too, the database is left keyed with the project file's key. For
					// example, with K1 from the old .KPR and K2 in the new one, db2 opens with K1
					// and is rekeyed to K2.
					if (!encryptKey.equals(oldEncryptKey))
					{
						db2.changeKey(oldEncryptKey);
					}
					db.close();
					db = null;
					db2.close();
					db2 = null;
					hadError = true;
					return;
				}

				if (!encryptKey.equals(oldEncryptKey))
				{
					db2.changeKey(oldEncryptKey);
				}
				db2.close();
				db2 = null;
			}

			// endProject is called whether or not a database was built, matching the
			// already-processed branch above.
			sh.endProject();

			String linkedProjects = "";
			DbCursor dbcLinked = new DbCursor(db);
			// LINKED_PROJECTS in MFTER holds the link list; a missing row just means no links, but
			// a failed query aborts this project.
			unzipFile = dbcLinked.execute("Select TERVAL From MFTER Where TERPAR='LINKED_PROJECTS'");
			if (!unzipFile)
			{
				logMessage("Error reading project " + projectCode + " parameters!");
				db.close();
				db = null;
				hadError = true;
				return;
			}
			dbcLinked.moveFirst();
			if (!dbcLinked.isEof()) linkedProjects = dbcLinked.getString(0);
			db.close();

                        /* Extract Resources */
			logMessage("Extracting resources...");
			SyncHelper.extractResources(extractFolder, projectCode);
			// Marked as processed before recursing, so two projects that link to each other stop
			// after one round.
			processedProjects.value += projectCode_up + ";";

			if (linkedProjects.length() > 0)
			{
				CMyToken tokens;
				// Links are split on char 2 and each link on char 5 into a project code and a
				// numeric "needed" flag, where any non-zero value means needed.
				tokens = new CMyToken(linkedProjects, String.valueOf((char) 2));
				while (tokens.HasTokens())
				{
					CMyToken subTokens;
					subTokens = new CMyToken(tokens.GetNextToken(), String.valueOf((char) 5));
					String linkedProjectCode = subTokens.GetNextToken();
					boolean needs;
					needs = CUtil.StringToInt(subTokens.GetNextToken()) != 0;
					if (linkedProjectCode.length() > 0)
					{
						// Only the part before the first '.' is used as the project code, so an
						// entry such as SUB.KZP resolves to SUB.
						linkedProjectCode = CUtil.getToken(linkedProjectCode, 0, '.');
                                                /* Recurse this Project */
						processProject(extractFolder, linkedProjectCode, processedProjects, sh,
								needs);
					}
				}
			}
		}
	}

	/**
	 * Walks the linked projects of a project that is already in place, where extractFolder is a
	 * full path holding projectCode.KPR. Needed links are followed through their own .KPR files;
	 * for the others, an archive found in dataDirectory\ToPDA is moved into extractFolder and
	 * processed with processProject.
	 */
	void processLinkedProject(String extractFolder, String projectCode,
			StringHolder processedProjects)
	{
                /* Already processed? */
		String projectCode_up = projectCode.toUpperCase();
		int p = processedProjects.value.indexOf(";" + projectCode_up + ";");
		if (p >= 0)
		{
			return;
		}
		// The .KPR is opened directly from extractFolder; nothing is extracted for this project
		// itself.
		String dbPath = CUtil.AddPathSeparator(CUtil.FixPath(extractFolder), false) + projectCode + ".KPR";
		SyncHelper sh = new SyncHelper(this);
		Database db = new Database();
		if (!db.open(dbPath, "", 1000, false, true))
		{
			logMessage("Error opening project " + projectCode);
			hadError = true;
			return;
		}
		String linkedProjects = "";
		DbCursor dbcLinked = new DbCursor(db);
		boolean unzipFile = dbcLinked.execute("Select TERVAL From MFTER Where TERPAR='LINKED_PROJECTS'");
		if (!unzipFile)
		{
			logMessage("Error reading project " + projectCode + " parameters!");
			db.close();
			db = null;
			hadError = true;
			return;
		}
		dbcLinked.moveFirst();
		if (!dbcLinked.isEof()) linkedProjects = dbcLinked.getString(0);
		db.close();

                /* Extract Resources */
		logMessage("Extracting resources...");
		// Resources are extracted under the current CDadosCarregados.projectCode folder rather
		// than under extractFolder.
		SyncHelper.extractResources(CDadosCarregados.projectCode, projectCode);
		processedProjects.value += projectCode_up + ";";

		if (linkedProjects.length() > 0)
		{
			CMyToken tokens;
			tokens = new CMyToken(linkedProjects, String.valueOf((char) 2));
			while (tokens.HasTokens())
			{
				CMyToken subTokens;
				subTokens = new CMyToken(tokens.GetNextToken(), String.valueOf((char) 5));
				String linkedProjectCode = subTokens.GetNextToken();
				// A missing flag field goes through StringToInt, so the result depends on what
				// that call returns for an empty or absent token.
				boolean needs = CUtil.StringToInt(subTokens.GetNextToken()) != 0;
				if (linkedProjectCode.length() > 0)
				{
					linkedProjectCode = CUtil.getToken(linkedProjectCode, 0, '.');
					if (needs)
					{
                                            /* Recurse this Project */
						processLinkedProject(extractFolder, linkedProjectCode, processedProjects);
					}
					else
					{
						// Optional links are handled only when an archive for them is waiting in
						// ToPDA; otherwise they are silently skipped.
						if (CUtil.FileExists(CUtil.FixPath(CDadosCarregados.dataDirectory + "\\ToPDA\\" + linkedProjectCode + ".KZP")))
						{
                                                    /* Move Project */
							new File(CUtil.AddPathSeparator(extractFolder, false) + linkedProjectCode + ".KZP").delete();
							// Any old copy in the project folder is deleted first so the rename
							// has a free target; a failed move stops the whole walk.
							if (!new File(CUtil.FixPath(CDadosCarregados.dataDirectory + "\\ToPDA\\") + linkedProjectCode + ".KZP").renameTo(new File(CUtil.AddPathSeparator(CUtil.FixPath(extractFolder), false) + linkedProjectCode + ".KZP")))
							{
								logMessage("Error moving file to project folder!");
								hadError = true;
								return;
							}
                                                    /* Recurse this Project */
							processProject(CDadosCarregados.projectCode, linkedProjectCode,
									processedProjects, sh, needs);
						}
					}
				}
			}
		}
	}

	/**
	 * Main import loop, run on a worker thread. It syncs with the server when importAuto <= 0,
	 * then for each .KZP in toPdaFolder it extracts the archive into dataDirectory\<code>, builds
	 * the database with tables and optional data, extracts resources and processes the linked
	 * projects. Failures skip to the next archive and set hadError, which also takes in the
	 * helper's own errors at the end.
	 */
	void syncAllProjects()
	{
		hadError = false;
		boolean verifyProjects = !startSync && importAuto > 0;
		ZipInputStream zipFile;
		BufferedOutputStream out = null;
		// Clearing is posted to the UI thread like every other logItems change, so it runs before
		// the log lines posted after it.
		handler.post(new Runnable()
		{
			public void run()
			{
				logItems.clear();
			}
		});
		refreshLog();
		SyncHelper sh = new SyncHelper(this);
		logMessage("Initializing Synchronization...");

		byte[] buffer = new byte[1024];
		ZipEntry entry = null;
		String encryptKey = "";
		String Folder;
		boolean repairMode = false;
		boolean unzipFile;

                /* Sync... */
		if (importAuto <= 0)
		{
			// A failed server sync is shown to the user but does not stop the import of archives
			// already present in the folder.
			if (!sh.syncWithServer(""))
			{
				CUtil.showMessage("", "Error synchronizing with server!", CSincronizarDlg.this, handler);
			}
		}

                /* Read this directory... */
		StringHolder processedProjects = new StringHolder(";");

		// listFiles returns null for a missing or unreadable folder, which is handled as an empty
		// folder.
		File Directory = new File(toPdaFolder);
		File[] files = Directory.listFiles();

		if (files != null)
		{
			for (int i = 0; i < files.length; ++i)
			{
                                /* Process KZP... */
				if (CUtil.Right(files[i].getName(), 4).equalsIgnoreCase(".KZP"))
				{
					String zipPath = files[i].getAbsolutePath();
					String extractFolder = files[i].getName();
					extractFolder = CUtil.Left(extractFolder, extractFolder.length() - 4);
					// The archive name minus ".KZP" is the project code and the folder name; for
					// example, MAIN.KZP gives MAIN.
					if (projectCodeToHandle.equals("") || extractFolder.equalsIgnoreCase(projectCodeToHandle))
					{
						logMessage("Processing project " + extractFolder);

                                            /* Open Zip file */
						File mkdir = new File(CUtil.FixPath(CDadosCarregados.dataDirectory + "\\" + extractFolder));
						// The project folder must exist before any entry is written into it; mkdir
						// simply fails if it is already there.
						mkdir.mkdir();

						try
						{
							zipFile = new ZipInputStream(new FileInputStream(zipPath));
						}
						catch (Exception e)
						{
							logMessage("Error opening project file \"" + zipPath + "\"");
							logMessage(e.getMessage());
							hadError = true;
							continue;
						}

                                            /* Extract the zip entries... */
						try
						{
							entry = zipFile.getNextEntry();
						}
						catch (Exception e)
						{
							logMessage("Error reading project file \"" + zipPath + "\"");
							logMessage(e.getMessage());
							hadError = true;
							try
							{
								zipFile.close();
							} catch (Exception e1)
							{
							}
							continue;
						}

						// Reset per archive so that a key or repair choice from the previous
						// project does not carry over.
						encryptKey = "";
						repairMode = false;

						while (entry != null)
						{
							Folder = CDadosCarregados.dataDirectory + "\\" + extractFolder + "\\" + entry.getName();
							Folder = CUtil.FixPath(Folder);
							boolean entryInFolder = isInsideFolder(
									CUtil.FixPath(CDadosCarregados.dataDirectory + "\\" + extractFolder), Folder);
							if (!entryInFolder)
							{
								logMessage("Invalid file name \"" + entry.getName() + "\" in project file \"" + zipPath + "\"");
								hadError = true;
							}

                                                    /* Read the encryption key of an existing project file */
							if (entryInFolder && CUtil.Right(entry.getName(), 3).equalsIgnoreCase("KPR"))
							{
								// The key comes from the project file already on disk, read before
								// the archive's copy replaces it.
								if (CUtil.FileExists(Folder))
								{
									Database db = new Database();
									if (db.open(Folder, "", 1000, false, true))
									{
										DbCursor dbc = new DbCursor(db);
										encryptKey = CUtil.Decrypt(CUtil.readProperty(dbc, "DB_ENCRYPT_KEY", null),
												CDadosCarregados.projectKey, true);
										dbc.close();
										System.gc();
										db.close();
									}
								}
							}

							// Same per-entry decision as in processProject: write entries inside
							// the folder, keep, repair or ask for an existing .KDB, and never
							// write .KIM entries.
							unzipFile = entryInFolder;
                                                        /* Project database already exists: keep it, repair it or replace it */
							if (entryInFolder && CUtil.Right(entry.getName(), 3).equalsIgnoreCase("KDB") && CUtil.FileExists(Folder))
							{
								if (importAuto == 1)
								{
									unzipFile = false;
								}
								else
								{
									if (importAuto == 2)
									{
										repairMode = true;
									}
									else
									{
										IntHolder option = new IntHolder(-1);
										CUtil.AskQuestion("", "The project " + extractFolder + " already exists. Do you wish to repair it?\nChoose 'No' to replace the project.",
												CSincronizarDlg.this, handler, option);
										// Only an answer of 0 writes the archive's .KDB over the
										// existing one and turns on repair mode.
										unzipFile = option.value == 0;
										if (option.value == 0) repairMode = true;
									}
								}
							}

                                                    /* KIM files are not extracted */
							if (CUtil.Right(entry.getName(), 3).equalsIgnoreCase("KIM"))
							{
								unzipFile = false;
							}

							if (unzipFile)
							{
								try
								{
									out = new BufferedOutputStream(new FileOutputStream(Folder));
									int read;
									while ((read = zipFile.read(buffer)) > 0)
									{
										out.write(buffer, 0, read);
									}
									out.flush();
									out.close();
									out = null;
								}
								catch (Exception e)
								{
									logMessage("Error unzipping file \"" + entry.getName() + "\" from project file \"" + zipPath + "\"");
									logMessage(e.getMessage());
									if (out != null)
									{
										try
										{
											out.close();
										} catch (Exception e2)
										{
										}
									}
									out = null;
									try
									{
										zipFile.close();
									} catch (Exception e2)
									{
									}
									zipFile = null;
									hadError = true;
									entry = null;
									break;
								}
							}

							try
							{
								entry = zipFile.getNextEntry();
							}
							catch (Exception e)
							{
								logMessage("Error reading project file \"" + zipPath + "\"");
								logMessage(e.getMessage());
								hadError = true;
								entry = null;
								break;
							}
						}
						try
						{
							zipFile.close();
						}
						catch (Exception e2)
						{
						}
						zipFile = null;

						// The data file is looked up in dataDirectory\ToPDA as <code>.KDF, next to
						// the default drop folder.
						CDadosCarregados.dataFilePath = CUtil.FixPath(CDadosCarregados.dataDirectory + "\\ToPDA\\" + extractFolder) + ".KDF";
						CDadosCarregados.archivePath = files[i].getAbsolutePath();

                                            /* Open Project database & Maybe create Database */
						String dbFolder;
						String dbPath;
						if (projectSubFolder.equals(""))
						{
							dbFolder = CDadosCarregados.dataDirectory + "\\" + extractFolder;
							dbFolder = CUtil.FixPath(dbFolder + "\\" + extractFolder + ".KPR");
							dbPath = CDadosCarregados.dataDirectory + "\\" + extractFolder;
							dbPath = CUtil.FixPath(dbPath + "\\" + extractFolder + ".KDB");
						}
						else
						{
							dbFolder = CDadosCarregados.dataDirectory + projectSubFolder;
							dbFolder = CUtil.FixPath(dbFolder + "\\" + extractFolder + ".KPR");
							dbPath = CDadosCarregados.dataDirectory + projectSubFolder;
							dbPath = CUtil.FixPath(dbPath + "\\" + extractFolder + ".KDB");
						}

						Database db = new Database();
						Database db2 = new Database();

						// Every failure from here on uses continue, so only the current archive is
						// abandoned and later ones are still processed.
						if (!db.open(dbFolder, "", 1000, false, true))
						{
							logMessage("Error creating project ");
							hadError = true;
							continue;
						}
						else
						{
							DbCursor dbc = new DbCursor(db);
							String oldEncryptKey = CUtil.Decrypt(CUtil.readProperty(dbc, "DB_ENCRYPT_KEY", null),
									CDadosCarregados.projectKey, true);
							dbc.close();
							System.gc();
							// Repair keeps the key of the newly extracted project file for opening
							// the database.
							if (repairMode) encryptKey = oldEncryptKey;

							// A fixed literal key is used only for a brand-new database with no
							// known key, and the database is rekeyed to the project's key below.
							if (encryptKey.equals("") && (!CUtil.FileExists(dbPath)))
							{
								encryptKey = "XPTO";
							}

							logMessage("Project " + extractFolder + " created!");

							if (createDataBase)
							{
								if (!repairMode)
								{
									if (importAuto == 2)
									{
										new File(dbPath).delete();
										new File(dbPath + "-journal").delete();
									}
								}

								// db2 is opened with the previous key so an existing database can
								// be read; createTables then adds whatever tables are missing.
								if (!db2.open(dbPath, encryptKey, 1000, false, false))
								{
									logMessage("Error creating project " + extractFolder);
									db.close();
									db = null;
									hadError = true;
									continue;
								}

								if (!sh.createTables(db, db2, false))
								{
									logMessage("Error creating tables for project " + extractFolder);
									if (!encryptKey.equals(oldEncryptKey))
									{
										db2.changeKey(oldEncryptKey);
									}
									db.close();
									db = null;
									db2.close();
									db2 = null;
									hadError = true;
									continue;
								}

								// Rekeys to the project file's key after the tables are created
								// and before the data import writes to it.
								if (!encryptKey.equals(oldEncryptKey))
								{
									db2.changeKey(oldEncryptKey);
								}
								// Data is imported only when the .KDF exists: automatically when
								// importDataAuto is set, otherwise only if the user answers 1.
								if (CUtil.FileExists(CDadosCarregados.dataFilePath))
								{
									IntHolder option = new IntHolder(-1);
									if (importDataAuto)
									{
										option.value = 1;
									}
									else
									{
										CUtil.AskQuestion("", "Do you wish to import data to this project?",
												CSincronizarDlg.this, handler, option);
									}
									if (option.value == 1)
									{
										if (!sh.importData(db, db2))
										{
											logMessage("Error adding data to project " + extractFolder);
											db.close();
											db2.close();
											db = null;
											db2 = null;
											hadError = true;
											continue;
										}
										logMessage("Data added to project " + extractFolder);
									}
									else
									{
										// A declined import clears both paths so the helper does
										// not treat the data file or archive as pending.
										CDadosCarregados.dataFilePath = "";
										CDadosCarregados.archivePath = "";
									}
								}

								db2.close();
								db2 = null;
							}

							// Runs even when createDataBase is false, so the helper's per-project
							// state is closed for every archive that opened.
							sh.endProject();

							String linkedProjects = "";
							DbCursor dbcLinked = new DbCursor(db);
							unzipFile = dbcLinked.execute("Select TERVAL From MFTER Where TERPAR='LINKED_PROJECTS'");
							if (!unzipFile)
							{
								logMessage("Error reading project " + extractFolder + " parameters!");
								db.close();
								db = null;
								hadError = true;
								continue;
							}
							else
							{
								dbcLinked.moveFirst();
								if (!dbcLinked.isEof()) linkedProjects = dbcLinked.getString(0);
								db.close();

                                                            /* Extract Resources */
								logMessage("Extracting resources...");
								SyncHelper.extractResources(extractFolder, extractFolder);
								String projectCode_up = extractFolder.toUpperCase();
								// The top-level project is marked before its links are processed,
								// so a link back to it is skipped.
								processedProjects.value += projectCode_up + ";";

								if (linkedProjects.length() > 0)
								{
									CMyToken tokens;
									tokens = new CMyToken(linkedProjects, String.valueOf((char) 2));
									while (tokens.HasTokens())
									{
										CMyToken subTokens;
										subTokens = new CMyToken(tokens.GetNextToken(), String.valueOf((char) 5));
										String linkedProjectCode = subTokens.GetNextToken();
										boolean needs = CUtil.StringToInt(subTokens.GetNextToken()) != 0;
										if (linkedProjectCode.length() > 0)
										{
											linkedProjectCode = CUtil.getToken(linkedProjectCode, 0, '.');
                                                                                    /* Recurse this Project */
											processProject(extractFolder, linkedProjectCode, processedProjects, sh, needs);
										}
									}
								}
							}
						}
					}
				}
			}
		}

		logMessage("Synchronization finished!");
		// The helper's own error flag is merged in so that runImport also sees failures inside
		// createTables, importData and the other helper calls.
		hadError = hadError || sh.hasErrors;

		// An automatic run leaves the buttons to runImport, which may still handle linked projects.
		if (!(startSync || importAuto > 0 || importSubProjects))
		{
			handler.post(new Runnable()
			{
				public void run()
				{
					CSincronizarDlg.this.findViewById(R.id.CSincronizarDlg_ServerLayout).setVisibility(
							View.VISIBLE);
					CSincronizarDlg.this.findViewById(R.id.CSincronizarDlg_ButtonExit).setEnabled(true);
					CSincronizarDlg.this.findViewById(R.id.CSincronizarDlg_ButtonSync).setEnabled(true);
					CSincronizarDlg.this.findViewById(R.id.CSincronizarDlg_ButtonImportFromSD).setEnabled(
							true);
				}
			});
		}
	}

	/**
	 * Returns true only when path resolves, after canonicalising both, to something strictly below
	 * baseFolder. Any IOException during resolution counts as outside, so the entry is rejected.
	 */
	private static boolean isInsideFolder(String baseFolder, String path)
	{
		try
		{
			String base = new File(baseFolder).getCanonicalPath();
			String target = new File(path).getCanonicalPath();
			// The trailing separator stops a sibling with a longer name from matching: base
			// /data/A accepts /data/A/x.KDB but not /data/AB/x.KDB. It also rejects the base
			// folder itself.
			String prefix = base.endsWith(File.separator) ? base : base + File.separator;
			return target.startsWith(prefix);
		}
		catch (IOException e)
		{
			return false;
		}
	}

	/**
	 * Posts a redraw that scrolls the list to its last line; it has no effect before onCreate has
	 * built the adapter.
	 */
	void refreshLog()
	{
		if (logAdapter != null)
		{
			handler.post(new Runnable()
			{
				public void run()
				{
					logAdapter.notifyDataSetChanged();
					logList.setSelection(logAdapter.getCount() - 1);
				}
			});
		}
	}

	/**
	 * Safe to call from worker threads: the message is added on the UI thread and the list scrolls
	 * to it. Null messages, such as an exception without a message, are dropped.
	 */
	void logMessage(final String message)
	{
		if (logAdapter != null && message != null)
		{
			handler.post(new Runnable()
			{
				public void run()
				{
					logItems.add(message);
					logAdapter.notifyDataSetChanged();
					logList.setSelection(logAdapter.getCount() - 1);
				}
			});

		}
	}
}
