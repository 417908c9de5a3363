package cds.CDS.ePickingLite;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.squareup.picasso.t;
import com.milerel.kclientlibv40.ActionRunner;
import com.milerel.kclientlibv40.CDadosCarregados;
import com.milerel.kclientlibv40.CMyFormDlg;
import com.milerel.kclientlibv40.CMyToken;
import com.milerel.kclientlibv40.CSincronizarDlg;
import com.milerel.kclientlibv40.CSplashInicioDlg;
import com.milerel.kclientlibv40.CUtil;
import com.milerel.kclientlibv40.Database;
import com.milerel.kclientlibv40.DbCursor;
import com.milerel.kclientlibv40.DemoConfig;
import com.milerel.kclientlibv40.NativeSqlite3;
import com.milerel.kclientlibv40.ProjectListAdapter;
import com.milerel.kclientlibv40.StringHolder;
import com.milerel.kclientlibv40.SyncClient;
import com.milerel.kclientlibv40.SyncHelper;
import com.milerel.kclientlibv40.SyncProtocol;
import com.milerel.kclientlibv40.UiTask;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class KClientDlg extends Activity {

	final Handler uiHandler;

	public KClientDlg() {
		uiHandler = new Handler();
	}

	// Destroy event
	@Override
	public void onDestroy() {
		super.onDestroy();
		CDadosCarregados.clientDialog = null;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		CDadosCarregados.clientDialog = this;
		int i;
		String s;

		final String packageName = getPackageName();
		super.onCreate(savedInstanceState);
		StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
				.permitAll().build());
		final Intent intent = getIntent();
		// Debuggable builds only start with the expected signature
		if ((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
			try {
				if (getPackageManager()
						.getPackageInfo(getPackageName(),
								PackageManager.GET_SIGNATURES).signatures[0]
						.hashCode() != 889276096) {
					CUtil.showMessage(
							"Unable to start APP (KError 834)!",
							this);
					return;
				}
			} catch (Exception E) {
			}
		}

		if (CDadosCarregados.mainForm != null) {
			final Intent launchIntent = getPackageManager()
					.getLaunchIntentForPackage(packageName);
			startActivity(launchIntent);
			if (Intent.ACTION_VIEW.equals(intent.getAction())) {
				final Uri uri = intent.getData();
				if (uri != null) {
					CDadosCarregados.commandLine = uri.toString();
					CMyFormDlg myFormDlg = null;
					if (CDadosCarregados.mainForm.canRotate) {
						myFormDlg = CDadosCarregados.mainForm;
					} else if (CDadosCarregados.secondaryForm.canRotate) {
						myFormDlg = CDadosCarregados.secondaryForm;
					}
					if (myFormDlg != null) {
						final ActionRunner actionRunner = new ActionRunner(
								new Handler(), myFormDlg);
						actionRunner.runEvent(myFormDlg.pageId, -2, "X24");
					}
				}
			}
			finish();
			return;
		}

		CDadosCarregados.lastTick = CUtil.getTickCount();
		CDadosCarregados.mainThreadId = android.os.Process.myTid();
		if (packageName.equalsIgnoreCase("com.milerel.kclientv40")) {
			setContentView(R.layout.main);
		}

		CDadosCarregados.m_androidMainActivity = this;
		initNativeLibrary();

		// Motorola ET1 device
		if (Build.MANUFACTURER.toUpperCase().indexOf("MOTOROLA") >= 0
				&& Build.MODEL.equalsIgnoreCase("ET1")) {
			CDadosCarregados.motorolaET1 = true;
		}

		// Screen density
		CDadosCarregados.screenDensity = getResources().getDisplayMetrics().density;
		CDadosCarregados.resizeMode = 3;
		// Update data directory
		CDadosCarregados.dataDirectory = getApplicationContext().getFilesDir()
				.getPath();
		CDadosCarregados.currentActivity = this;
		// Update SNT version variable
		CDadosCarregados.sntVersion = CUtil.formatVersion("3.0.0");
		// Add SNT Version to user name
		CDadosCarregados.clientIdentification = String.valueOf('\u0006')
				+ CUtil.padLeft(CDadosCarregados.sntVersion.length(), 3)
				+ CDadosCarregados.sntVersion
				+ CDadosCarregados.K_VERSION;
		CDadosCarregados.demoConfig = new DemoConfig();
		CDadosCarregados.initDisplay(this);
		// Initialize variable arrays
		for (i = 0; i < 1000; i++) {
			CDadosCarregados.setVariable(null, null, i, "", true, true, "");
		}
		if (packageName.equalsIgnoreCase("com.milerel.kclientv40")) {
			populateProjectGrid();
			// Update with current version
			final TextView tv = (TextView) findViewById(R.id.projectVersionLabel);
			tv.setText(CDadosCarregados.K_VERSION);
			final View btn = findViewById(R.id.exitButton);
			btn.setOnClickListener(new View.OnClickListener() {
				public void onClick(final View v) {
					finish();
				}
			});
			findViewById(
					R.id.project_SyncronizeButton).setOnClickListener(
					new View.OnClickListener() {
						public void onClick(View v) {
							CDadosCarregados.productCode = "KC40";
							try {
								final Intent intent = new Intent(KClientDlg.this,
										CSincronizarDlg.class);
								intent.putExtra(
										"m_importAuto",
										0);
								intent.putExtra(
										"m_importDataAuto",
										false);
								intent.putExtra(
										"m_createDataBase",
										true);
								startActivityForResult(intent, 3);
							} catch (Exception E) {
								CUtil.showMessage(E.getMessage(), KClientDlg.this);
							}
						}
					});
			final GridView gridview = (GridView) findViewById(R.id.projectGridView);
			gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View v,
						int position, long id) {
					final String itemSelected = parent.getItemAtPosition(
							position).toString();
					CDadosCarregados.projectStack += CDadosCarregados.stxChar + itemSelected;
					CDadosCarregados.databaseOpened = false;
					openProject();
				}
			});
			gridview.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
				@Override
				public boolean onItemLongClick(AdapterView<?> parent, View v,
						int position, long id) {
					final String itemSelected = parent.getItemAtPosition(
							position).toString();
					final AlertDialog.Builder builder = new AlertDialog.Builder(
							KClientDlg.this,
							CDadosCarregados.systemTheme);
					builder.setIcon(android.R.drawable.ic_menu_help);
					builder.setTitle("Create shortcut?");
					builder.setCancelable(true);
					builder.setPositiveButton("Yes",
							new DialogInterface.OnClickListener() {
								public void onClick(
										final DialogInterface dialog, int which) {
									createShortcut(itemSelected);
								}
							});
					builder.setNegativeButton("No",
							new DialogInterface.OnClickListener() {
								public void onClick(
										final DialogInterface dialog, int id) {
								}
							});
					builder.show();
					return true;
				}
			});
			CDadosCarregados.databaseOpened = false;
			CDadosCarregados.commandLine = intent
					.getStringExtra("COMMANDLINE");
			if (CDadosCarregados.commandLine == null) {
				CDadosCarregados.commandLine = "";
			}
			if (!CDadosCarregados.commandLine.equals("")) {
				if (CDadosCarregados.commandLine.startsWith("1 ")
						|| CDadosCarregados.commandLine.startsWith("2 ")
						|| CDadosCarregados.commandLine
								.startsWith("5 ")) {
					CUtil.RunOnUiThread(false, uiHandler, new UiTask() {
						@Override
						public void run() {
							importProject();
						}
					});
				} else {
					CDadosCarregados.commandLine = CUtil
							.normalizeCommandLine(CDadosCarregados.commandLine);
					i = CDadosCarregados.commandLine.indexOf('?');
					if (i >= 0) {
						s = CUtil.Left(CDadosCarregados.commandLine, i);
					} else {
						s = CDadosCarregados.commandLine;
					}
					CDadosCarregados.projectStack += CDadosCarregados.stxChar + s;
					CUtil.RunOnUiThread(false, uiHandler, new UiTask() {
						@Override
						public void run() {
							openProject();
						}
					});
				}
			} else {
				final Uri uri = intent.getData();
				if (uri != null) {
					CDadosCarregados.commandLine = uri.toString();
				}
			}
		} else {
			// Hide layout
			findViewById(android.R.id.content).setVisibility(View.INVISIBLE);
			// Project code taken from the package name
			final String projectCode = CUtil.getToken(packageName,
					2,
					'.');
			// Try open file
			String installedStamp = "";
			try {
				// Open file
				final FileInputStream fis = new FileInputStream(
						CUtil.AddPathSeparator(CDadosCarregados.dataDirectory, false)
								+ projectCode + "/" + projectCode + ".KPT");
				// Read file
				final byte[] byteArray = new byte[128];
				int length = fis.read(byteArray, 0, 128);
				fis.close();
				if (length > 0) {
					installedStamp = CUtil.bytesToString(byteArray, length);
				}
			} catch (Exception E) {
			}
			// Check if need update
			boolean copyNeeded = true;
			if (!installedStamp.equals("")) {
				String bundledStamp = "";
				try {
					// Open file
					final InputStream is = getAssets().open(projectCode + ".KPT");
					// Read file
					final byte[] byteArray = new byte[128];
					int length = is.read(byteArray, 0, 128);
					is.close();
					if (length > 0) {
						bundledStamp = CUtil.bytesToString(byteArray, length);
					}
				} catch (Exception E) {
				}
				if (bundledStamp.equals(installedStamp)) {
					copyNeeded = false;
				}
			}
			if (copyNeeded) {
				final StringHolder error = new StringHolder("");
				InputStream in = null;
				FileOutputStream out;
				try {
					in = getAssets().open(projectCode + ".KZP");
					out = new FileOutputStream(CUtil.FixPath(
							CDadosCarregados.dataDirectory
									+ "\\ToPDA\\" + projectCode + ".KZP"));
				} catch (Exception E) {
					try {
						if (in != null) in.close();
					} catch (Exception E2) {
					}
					CUtil.showMessage(E.getMessage(), this);
					findViewById(android.R.id.content).setVisibility(
							View.VISIBLE);
					return;
				}
				if (!CUtil.copyStream(in, out, error)) {
					CUtil.showMessage(error.value, this);
					findViewById(android.R.id.content).setVisibility(
							View.VISIBLE);
					return;
				}
				final Uri uri = intent.getData();
				if (uri != null) {
					CDadosCarregados.commandLine = uri.toString();
				}
				CDadosCarregados.projectStack += CDadosCarregados.stxChar + projectCode;
				try {
					final Intent syncIntent = new Intent(this,
							CSincronizarDlg.class);
					syncIntent.putExtra("m_importAuto",
							1);
					syncIntent.putExtra("m_importDataAuto",
							true);
					syncIntent.putExtra("m_createDataBase",
							true);
					startActivityForResult(syncIntent,
							3);
				} catch (Exception E) {
					CUtil.showMessage(E.getMessage(), this);
				}
			} else {
				final Uri uri = intent.getData();
				if (uri != null) {
					CDadosCarregados.commandLine = uri.toString();
				}
				CDadosCarregados.projectStack += CDadosCarregados.stxChar + projectCode;
				CUtil.RunOnUiThread(false, uiHandler, new UiTask() {
					@Override
					public void run() {
						openProject();
					}
				});
			}
		}

	}

	private void createShortcut(final String targetProject) {
		final String s = SyncHelper.validateProject(targetProject,
				targetProject);
		if (!s.equals("")) {
			CUtil.showMessage(s, this);
		} else {
			final Intent intent = new Intent(getApplicationContext(),
					KClientDlg.class);
			intent.putExtra("COMMANDLINE", targetProject);
			final Intent shortcutintent = new Intent();
			shortcutintent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, intent);
			shortcutintent.putExtra(Intent.EXTRA_SHORTCUT_NAME, targetProject);
			final File currentFile = new File(CUtil.FixPath(
					CDadosCarregados.dataDirectory + "\\" + targetProject + "\\"
							+ targetProject + ".KIU\\1000"));
			if (currentFile.exists()) {
				// Load and resize image
				Bitmap finalImage = null;
				try {
					finalImage = Bitmap
							.createScaledBitmap(BitmapFactory.decodeFile(currentFile
									.getAbsolutePath()), 64, 64, true);
				} catch (Exception E) {
				}
				if (finalImage != null) {
					shortcutintent.putExtra(Intent.EXTRA_SHORTCUT_ICON,
							finalImage);
				} else {
					shortcutintent.putExtra(
							Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
							Intent.ShortcutIconResource.fromContext(this,
									R.drawable.ic_launcher_k));
				}
			} else {
				shortcutintent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
						Intent.ShortcutIconResource.fromContext(this,
								R.drawable.ic_launcher_k));
			}
			shortcutintent
					.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
			sendBroadcast(shortcutintent);
		}
	}

	private void importProject() {
		String s = CDadosCarregados.commandLine;
		int result = 0;
		final String projectCode = CUtil.getToken(s, 1, ' ');
		if (!isInsideDirectory(
				CUtil.FixPath(CDadosCarregados.dataDirectory + "\\ToPDA"),
				CUtil.FixPath(CDadosCarregados.dataDirectory + "\\ToPDA\\"
						+ projectCode + ".KZP"))) {
			CUtil.showMessage("Invalid project code!", this);
			return;
		}
		final int type = CUtil
				.StringToInt(CUtil.getToken(s, 0, ' '));
		if (type == 1) {
			final String finalKZPPath = "\\"
					+ CUtil.getToken(CDadosCarregados.commandLine, 1,
							' ') + ".KZP";
			final String finalKZPTarget = CUtil
					.FixPath(CDadosCarregados.dataDirectory + "\\ToPDA\\"
							+ CUtil.getToken(CDadosCarregados.commandLine, 1,
									' ') + ".KZP");
			final String client = CDadosCarregados.clientIdentification.replace(
					' ', '_');
			final SyncClient importProject = new SyncClient(null,
					3,
					CUtil.StringToInt(CUtil
							.getToken(CDadosCarregados.commandLine, 3,
									' ')),
					CUtil.getToken(CDadosCarregados.commandLine, 2,
							' '),
					"",
					CUtil.StringToInt(CUtil
							.getToken(CDadosCarregados.commandLine, 4,
									' ')),
					CUtil.StringToInt(CUtil
							.getToken(CDadosCarregados.commandLine, 5,
									' ')),
					0,
					0,
					"",
					0,
					0,
					"X",
					CUtil.FixPath(CDadosCarregados.dataDirectory
							+ "\\ToPDA"),
					CUtil.FixPath(CDadosCarregados.dataDirectory
							+ "\\ToPC"),
					CDadosCarregados.productCode,
					CUtil.StringToInt(CDadosCarregados.terminalId),
					client,
					CDadosCarregados.cbdValue,
					CDadosCarregados.connectionType,
					true,
					CUtil.getToken(CDadosCarregados.commandLine, 7,
							' '),
					(CUtil
							.getToken(CDadosCarregados.commandLine, 6,
									' ').equals("1")),
					"");
			result = importProject.downloadFile(finalKZPPath,
					finalKZPTarget, 1, true);
			if (result != 0) {
				CUtil.showMessage(importProject.errorMessage, this);
			}
		} else if (type == 2
				|| type == 5) {
			final StringHolder error = new StringHolder("");
			try {
				final String kzpSource = CUtil
						.FixPath(getApplicationContext()
								.getExternalFilesDir("storage")
								.toString()
								+ "\\"
								+ CUtil.getToken(CDadosCarregados.commandLine,
										1, ' ')
								+ ".KZP");
				final String kzpDest = CUtil
						.FixPath(CDadosCarregados.dataDirectory
								+ "\\ToPDA\\"
								+ CUtil.getToken(CDadosCarregados.commandLine,
										1, ' ')
								+ ".KZP");
				if (!CUtil.copyFile(kzpSource, kzpDest, false,
						error, this)) {
					// Try old SD
					try {
						final String oldPath = CUtil.AddPathSeparator(
								System.getenv("EXTERNAL_STORAGE"), false)
								+ "Android/data/com.milerel.kclientv40/files/storage";
						if (getApplicationContext()
								.getExternalFilesDir(
										"storage")
								.toString().equals(oldPath)) {
							CUtil.showMessage(error.value, this);
							result = -1;
						} else {
							final StringHolder error2 = new StringHolder("");
							final String kzpOldSource = CUtil.FixPath(oldPath
									+ "\\"
									+ CUtil.getToken(CDadosCarregados.commandLine,
											1, ' ')
									+ ".KZP");
							if (!CUtil.copyFile(kzpOldSource, kzpDest, false,
									error2, this)) {
								CUtil.showMessage(error.value, this);
								CUtil.showMessage(error2.value, this);
								result = -1;
							} else {
								new File(kzpOldSource).delete();
								result = 0;
							}
						}
					} catch (Exception E) {
						CUtil.showMessage(error.value, this);
						result = -1;
					}
				} else {
					new File(kzpSource).delete();
					result = 0;
				}
			} catch (Exception E) {
				CUtil.showMessage("Error importing project file!\r\n" + E.getMessage(),
						this);
				result = -1;
			}

			// Try copy KDF
			try {
				final String kdfSource = CUtil.FixPath(getApplicationContext()
						.getExternalFilesDir(
								"storage").toString()
						+ "\\"
						+ CUtil.getToken(CDadosCarregados.commandLine, 1,
								' ') + ".KDF");
				final String kdfDest = CUtil.FixPath(CDadosCarregados.dataDirectory
						+ "\\ToPDA\\"
						+ CUtil.getToken(CDadosCarregados.commandLine, 1,
								' ') + ".KDF");
				if (CUtil.copyFile(kdfSource, kdfDest, false, error, this)) {
					new File(CUtil.FixPath(getApplicationContext()
							.getExternalFilesDir("storage")
							.toString()
							+ "\\"
							+ CUtil.getToken(CDadosCarregados.commandLine, 1,
									' ') + ".KDF")).delete();
				}
			} catch (Exception E) {
				CUtil.showMessage("Error importing project file!\r\n" + E.getMessage(),
						this);
				result = -1;
			}
		}
		if (result == 0) {
			// Update pending path
			CDadosCarregados.projectStack += CDadosCarregados.stxChar
					+ CUtil.getToken(CDadosCarregados.commandLine, 1,
							' ');
			try {
				final Intent syncIntent = new Intent(this, CSincronizarDlg.class);
				syncIntent.putExtra(
						"m_importAuto",
						type == 5 ? 2
								: 1);
				syncIntent.putExtra("m_importDataAuto", true);
				syncIntent.putExtra("m_createDataBase", true);
				startActivityForResult(syncIntent, 3);
			} catch (Exception E) {
				CUtil.showMessage(E.getMessage(), this);
			}
		}
	}

	private static boolean isInsideDirectory(final String base, final String path) {
		try {
			final String basePath = new File(base).getCanonicalPath();
			final String targetPath = new File(path).getCanonicalPath();
			return targetPath.startsWith(basePath + File.separator);
		} catch (IOException E) {
			return false;
		}
	}

	private void initNativeLibrary() {
		System.loadLibrary("NativeSqlite3");
		CDadosCarregados.projectKey = NativeSqlite3
				.sqlite3MyField1(1);
		CDadosCarregados.sntKey = NativeSqlite3
				.sqlite3MyField1(3);
		CDadosCarregados.objectKey = NativeSqlite3
				.sqlite3MyField1(4);
		SyncClient.syncKey = NativeSqlite3
				.sqlite3MyField1(5);
		SyncProtocol.syncKey = SyncClient.syncKey;
		CDadosCarregados.encryptionKey = NativeSqlite3
				.sqlite3MyField1(101);
	}

	public boolean isLargeScreen() {
		// Check if large screen
		return ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE);
	}

	private void populateProjectGrid() {
		// Prepare grid view
		final GridView gridview = (GridView) findViewById(R.id.projectGridView);
		final Display display = getWindowManager().getDefaultDisplay();
		android.util.DisplayMetrics outMetrics = new DisplayMetrics();
		display.getMetrics(outMetrics);
		final float density = getResources().getDisplayMetrics().density;
		final float dpWidth = outMetrics.widthPixels / density;
		gridview.setNumColumns((int) (dpWidth / (isLargeScreen() ? 120.0f
				: 80.0f)));
		// Load projects
		final File rootDir = new File(CDadosCarregados.dataDirectory);
		final File[] rootFiles = rootDir.listFiles();
		int totalFiles = 0;
		for (final File file : rootFiles) {
			if (file.isDirectory()) {
				if (new File(file.getPath() + "/"
						+ file.getName() + ".KPR")
						.exists()) {
					totalFiles++;
				}
			}
		}
		final String[] names = new String[totalFiles];
		final String[] images = new String[totalFiles];
		int i = 0;
		for (final File file : rootFiles) {
			if (file.isDirectory()) {
				if (new File(file.getPath() + "/"
						+ file.getName() + ".KPR")
						.exists()) {
					names[i] = file.getName();
					final File imageFile = new File(file.getPath()
							+ "/" + file.getName()
							+ ".KIU/1000");
					if (imageFile.exists()) {
						images[i] = imageFile.getAbsolutePath();
					} else {
						images[i] = "";
					}
					i++;
				}
			}
		}
		// Create array adapter
		final ProjectListAdapter projectsAdapter = new ProjectListAdapter(this,
				images, names);
		gridview.setAdapter(projectsAdapter);
	}

	boolean attachSubProjects(final Database dbCfg, final Database mainDb,
			String queryPrefix, final StringHolder attachedProjects) {
		String s, projectName, kprPath, kdbPath;
		int k, l;
		final DbCursor dbCfgCursor = new DbCursor(dbCfg);

		// Check if we have sub projects to attach
		if (!dbCfgCursor
				.execute("Select TERVAL From "
						+ queryPrefix
						+ "MFTER Where TERPAR='LINKED_PROJECTS'")) {
			CUtil.showMessage("", "Error reading project properties!", this);
			return false;
		} else {
			dbCfgCursor.moveFirst();
			if (!dbCfgCursor.isEof()) {
				s = dbCfgCursor.getString(0);
			} else {
				s = "";
			}
		}

		if (CDadosCarregados.subProjectCount == 0) {
			k = 1;
		} else {
			k = 0;
		}

		if (s.length() > 0) {
			// Commit
			if (queryPrefix.length() == 0) {
				if (!dbCfgCursor.commit()) {
					CUtil.showMessage("", "Error commiting exclusive transaction!", this);
					return false;
				}
			}
			// Get next sub project
			CMyToken linkedProjects = new CMyToken(s, CDadosCarregados.stxChar);
			while (linkedProjects.HasTokens()) {
				// Get sub project name and mandatory flag
				CMyToken sp = new CMyToken(linkedProjects.GetNextToken(),
						CDadosCarregados.enqChar);
				String sProjectToAttach = sp.GetNextToken();
				boolean lMandatory = CUtil.StringToInt(sp.GetNextToken()) != 0;
				// Obtain first part of sub project name (without extension)
				final String spname = CUtil.getToken(sProjectToAttach,
						0, '.');
				if (spname.length() > 0) {
					// Check if already attached
					projectName = spname.toUpperCase();
					if (attachedProjects.value.indexOf(";" + projectName + ";") >= 0) {
						continue;
					}
					// Obtain KPR filename
					kprPath = CDadosCarregados.storagePath
							+ "/" + spname
							+ ".KPR";
					if (!CUtil.FileExists(kprPath)) {
						if (!lMandatory) {
							continue;
						}
						CUtil.showMessage("",
								"Error attaching sub project!\r\nFile \"" + kprPath
										+ "\" not found!", this);
						return false;
					}
					// Attach database
					kdbPath = CDadosCarregados.storagePath
							+ "/" + spname
							+ ".KDB";
					if (!dbCfgCursor.execute("Attach '" + kprPath + "' As " + spname)) {
						CUtil.showMessage("", "Error attaching sub project!", this);
						return false;
					}
					if (!new DbCursor(mainDb).execute("Attach '" + kdbPath + "' As "
							+ spname)) {
						CUtil.showMessage("", "Error attaching sub project database!",
								this);
						return false;
					}
					// Update CDadosCarregados table mappings
					if (CDadosCarregados.subProjectCount > 0)
						CDadosCarregados.subProjectNames += ";";
					CDadosCarregados.subProjectNames += spname;
					CDadosCarregados.subProjectCount++;
					attachedProjects.value += projectName + ";";
					// Scan for sub projects on the current attached project
					if (!attachSubProjects(dbCfg, mainDb, spname
							+ ".", attachedProjects)) {
						return false;
					}
				}
			}
			// Start transaction
			if (queryPrefix.length() == 0) {
				if (!dbCfgCursor.beginTransaction()) {
					CUtil.showMessage("", "Error starting exclusive transaction!", this);
					return false;
				}
			}
		}

		if (k != 0) {
			// Initialize variables
			CDadosCarregados.subProjectVariables = new String[CDadosCarregados.subProjectCount][];
			CDadosCarregados.subProjectVariableFlags = new boolean[CDadosCarregados.subProjectCount][];
			for (k = 0; k < CDadosCarregados.subProjectCount; k++) {
				CDadosCarregados.subProjectVariables[k] = new String[1000];
				CDadosCarregados.subProjectVariableFlags[k] = new boolean[1000];
				for (l = 0; l < 1000; l++) {
					CDadosCarregados.subProjectVariables[k][l] = "";
					CDadosCarregados.subProjectVariableFlags[k][l] = true;
				}
			}
		}
		return true;
	}

	boolean detachSubProjects(final Database dbCfg, final Database mainDb) {
		int i;

		if (CDadosCarregados.subProjectCount == 0) {
			return true;
		}

		// Clear variables
		if (CDadosCarregados.subProjectVariables != null) {
			CDadosCarregados.subProjectVariables = null;
			CDadosCarregados.subProjectVariableFlags = null;
		}

		// Detach sub projects
		final DbCursor dbCfgCursor = new DbCursor(dbCfg);
		final DbCursor mainDbCursor = new DbCursor(mainDb);
		for (i = 0; i < CDadosCarregados.subProjectCount; i++) {
			dbCfgCursor.execute("Detach "
					+ CUtil.getToken(CDadosCarregados.subProjectNames, i,
							';'));
			mainDbCursor.execute("Detach "
					+ CUtil.getToken(CDadosCarregados.subProjectNames, i,
							';'));
		}
		CDadosCarregados.subProjectCount = 0;
		CDadosCarregados.subProjectNames = "";

		return true;
	}

	void openProject() {
		CDadosCarregados.productCode = "KC40";
		if (CDadosCarregados.projectStack.equals("")) {
			if (!CDadosCarregados.commandLine.equals("")) {
				finish();
			}
			if (!getPackageName().equalsIgnoreCase("com.milerel.kclientv40")) {
				finish();
			}
			return;
		}
		final int i = CDadosCarregados.projectStack
				.lastIndexOf(CDadosCarregados.stxChar);
		if (i < 0) {
			return;
		}
		// Errors from Picasso are ignored
		try {
			com.squareup.picasso.w.a(t.b());
		} catch (Exception E) {
		}
		// Clear resources
		CDadosCarregados.clearShareCache(this);
		// Update projectCode, storagePath and projectStack
		CDadosCarregados.projectCode = CUtil.midString(CDadosCarregados.projectStack, i + 1);
		CDadosCarregados.storagePath = CUtil.FixPath(CDadosCarregados.dataDirectory
				+ "\\" + CDadosCarregados.projectCode);
		CDadosCarregados.projectStack = CUtil.Left(
				CDadosCarregados.projectStack, i);
		CDadosCarregados.loginToken = "";
		// Validate project
		if (!isInsideDirectory(CDadosCarregados.dataDirectory,
				CDadosCarregados.storagePath)
				|| !SyncHelper.validateProject(CDadosCarregados.projectCode,
				CDadosCarregados.projectCode).equals("")) {
			findViewById(android.R.id.content).setVisibility(View.VISIBLE);
			return;
		}
		// Clear printer settings
		CDadosCarregados.clearPrinterSettings(CDadosCarregados.printerSettings);
		// Open main project
		final Database projectDb = new Database();
		if (!projectDb.open(
				CUtil.FixPath(CDadosCarregados.storagePath + "\\"
						+ CDadosCarregados.projectCode
						+ ".KPR"), "",
				1000, true, true)) {
			CUtil.showMessage("",
					"Error connecting to project database!\r\n"
							+ projectDb.errorMessage, this);
			findViewById(android.R.id.content).setVisibility(View.VISIBLE);
			return;
		}
		// Obtain data database key
		final DbCursor dbTempCursor = new DbCursor(projectDb);
		String s = CUtil.readProperty(dbTempCursor,
				"DB_ENCRYPT_KEY", null);
		s = CUtil.Decrypt(s, CDadosCarregados.projectKey, true);
		CDadosCarregados.kVersion41 = CUtil.readProperty(dbTempCursor,
				"KVERSION", null).startsWith(
				"4.1.");
		// Obtain edition
		final String edition = CUtil.readProperty(dbTempCursor,
				"KEDITION", null);
		if (edition.equals("B")) {
			if (!isBasicEditionDevice()) {
				CUtil.showMessage("",
						"Error validating basic edition license!\r\n"
								+ "Basic Edition is currently only available for Unitech HT650!",
						this);
				dbTempCursor.close();
				findViewById(android.R.id.content).setVisibility(View.VISIBLE);
				return;
			}
		}
		// Open main DB
		final Database mainDb = new Database();
		if (!mainDb.open(
				CUtil.FixPath(CDadosCarregados.storagePath + "\\"
						+ CDadosCarregados.projectCode
						+ ".KDB"), s,
				1000, false, false)) {
			CUtil.showMessage("", "Error connecting to data database!\r\n"
					+ mainDb.errorMessage, this);
			dbTempCursor.close();
			projectDb.close();
			findViewById(android.R.id.content).setVisibility(View.VISIBLE);
			return;
		}

		// Attach sub projects
		final StringHolder ownerList = new StringHolder(
				";" + CDadosCarregados.projectCode
						+ ";");
		ownerList.value = ownerList.value.toUpperCase();
		CDadosCarregados.subProjectCount = 0;
		CDadosCarregados.subProjectNames = "";
		if (!attachSubProjects(projectDb, mainDb, "", ownerList)) {
			dbTempCursor.close();
			projectDb.close();
			mainDb.close();
			findViewById(android.R.id.content).setVisibility(View.VISIBLE);
			return;
		}

		// Store default language
		CDadosCarregados.defaultLanguage = CUtil.readProperty(dbTempCursor,
				"DEF_LANG", null);
		if (CUtil.StringToLong(CDadosCarregados.defaultLanguage) <= 0) {
			CDadosCarregados.defaultLanguage = "1";
		}
		CDadosCarregados.printing = false;
		CDadosCarregados.syncRunning = false;

		// Check license
		if (!dbTempCursor.execute("Select PRJIDF From MFPRJ")) {
			CUtil.showMessage("", "Error reading project identifier!", this);
			dbTempCursor.close();
			detachSubProjects(projectDb, mainDb);
			projectDb.close();
			mainDb.close();
			findViewById(android.R.id.content).setVisibility(View.VISIBLE);
			return;
		}
		dbTempCursor.moveFirst();
		if (dbTempCursor.isEof()) {
			CUtil.showMessage("", "Error reading project identifier!", this);
			dbTempCursor.close();
			detachSubProjects(projectDb, mainDb);
			projectDb.close();
			mainDb.close();
			findViewById(android.R.id.content).setVisibility(View.VISIBLE);
			return;
		} else {
			s = dbTempCursor.getString(0);
		}
		// Check expiration date
		String data = "aaaa";
		final String dataExpiracao = data.replace('a', '\u0004');
		if (CUtil.Left(s, 4).equalsIgnoreCase(
				dataExpiracao)) {
			CUtil.showMessage(
					"The license for this project has expired. If you want to continue using Kalipso you need to buy a license.\r\nMore info at: http://www.vendor.example",
					this);
			dbTempCursor.close();
			detachSubProjects(projectDb, mainDb);
			projectDb.close();
			mainDb.close();
			findViewById(android.R.id.content).setVisibility(View.VISIBLE);
			return;
		} else {
			if (s.charAt(0) == '\u0004') {
				CDadosCarregados.syncRunning = true;
			}
		}
		final String firstPageQuery = "Select PAGIDJ,     '', PAGFSC, PAGWDT, PAGHGT, PAGDSC, PAGFPG, PAGTIT, PAGPOS, PAGXPS, PAGYPS, PAGBCR, PAGSQL, PAGIMG, PAGPTH, PAGBIX, PAGBIY, PAGBIW, PAGBIH, PAGHDD, PAGBIM, PAGEVN, PAGXP2, PAGYP2, PAGWD2, PAGHG2, PAGVSC, PAGHSC, PAGTBR, PAGSBR From MFPAG Where PAGFPG = 1";
		// Read first page
		if (!dbTempCursor.execute(firstPageQuery)) {
			CUtil.showMessage("Error reading the first page from the Data Base!", this);
			dbTempCursor.close();
			detachSubProjects(projectDb, mainDb);
			projectDb.close();
			mainDb.close();
			findViewById(android.R.id.content).setVisibility(View.VISIBLE);
			return;
		} else {
			dbTempCursor.moveFirst();
			if (dbTempCursor.isEof()) {
				CUtil.showMessage("There is no first page in the project!", this);
				dbTempCursor.close();
				detachSubProjects(projectDb, mainDb);
				projectDb.close();
				mainDb.close();
				findViewById(android.R.id.content).setVisibility(View.VISIBLE);
				return;
			}
		}
		// Project opened
		CDadosCarregados.configDb = projectDb;
		CDadosCarregados.mainDb = mainDb;
		CDadosCarregados.attachedDatabases = "";
		// Remove temporary html files
		deleteTempHtmlFiles(CDadosCarregados.storagePath);
		// Check Global Keyword
		final DbCursor mainDbCursor = new DbCursor(projectDb);
		s = CUtil.readProperty(mainDbCursor,
				"GLOBAL_KEYWORD_STATE", null);
		if (s.equals("")) {
			CDadosCarregados.globalKeywordState = true;
		} else {
			CDadosCarregados.globalKeywordState = CUtil.StringToInt(s) != 0;
		}
		// Obtain execution mode
		CDadosCarregados.executionMode = CUtil
				.StringToInt(CUtil.readProperty(mainDbCursor,
						"PRJ_EXEC_MODE", null));
		if (CDadosCarregados.executionMode != 1) {
			CDadosCarregados.executionMode = 2;
		}
		// Obtain SQL Injection Off flag
		s = CUtil.readProperty(mainDbCursor,
				"SQL_INJECTION_OFF", null);
		if (CUtil.StringToInt(s) == 1) {
			mainDb.sqlInjectionOff = true;
		} else {
			mainDb.sqlInjectionOff = false;
		}
		// Obtain SQL Injection On flag
		s = CUtil.readProperty(mainDbCursor,
				"SQL_INJECTION_ON", null);
		if (CUtil.StringToInt(s) == 1) {
			CDadosCarregados.sqlInjectionOn = true;
		} else {
			CDadosCarregados.sqlInjectionOn = false;
		}
		// Obtain UPDATE_PRJ_PROTECT_DATA flag
		s = CUtil.readProperty(mainDbCursor,
				"UPDATE_PRJ_PROTECT_DATA", null);
		if (CUtil.StringToInt(s) == 1) {
			CDadosCarregados.protectDataOnUpdate = true;
		} else {
			CDadosCarregados.protectDataOnUpdate = false;
		}
		// Obtain event key mode
		CDadosCarregados.eventKeyMode = CUtil
				.StringToInt(CUtil.readProperty(mainDbCursor,
						"EVN_KEY", null));
		if ((CDadosCarregados.eventKeyMode != 1)
				&& (CDadosCarregados.eventKeyMode != 3)) {
			CDadosCarregados.eventKeyMode = 2;
		}
		// Obtain all parameters
		CDadosCarregados.pageWidth = CUtil
				.StringToInt(CUtil.readProperty(mainDbCursor,
						"TER_TEDWDT", null));
		CDadosCarregados.pageHeight = CUtil.StringToInt(CUtil
				.readProperty(mainDbCursor,
						"TER_TEDHGT", null));
		CDadosCarregados.upperBarHeight = CUtil.StringToInt(CUtil
				.readProperty(mainDbCursor,
						"TER_TEDUPB", null));
		CDadosCarregados.lowerBarHeight = CUtil.StringToInt(CUtil
				.readProperty(mainDbCursor,
						"TER_TEDLOB", null));
		CDadosCarregados.rotationMode = CUtil.StringToInt(CUtil
				.readProperty(mainDbCursor,
						"ROT_MOD", null));
		CDadosCarregados.pageFitMode = CUtil.StringToInt(CUtil
				.readProperty(mainDbCursor,
						"TER_TEDRTO", null));
		CDadosCarregados.resizeFontMode = CUtil.StringToInt(CUtil
				.readProperty(mainDbCursor,
						"APP_RESIZE_FONT", null));
		if (CDadosCarregados.resizeFontMode == 0) {
			CDadosCarregados.resizeFontMode = 2;
		}
		CDadosCarregados.textSizeUnit = TypedValue.COMPLEX_UNIT_PX;
		double sx, sy, k = 1, w;
		boolean isOriginalLandscape;
		int resize;
		if (CDadosCarregados.pageWidth > CDadosCarregados.pageHeight) {
			// Calculate scaleX
			if (CDadosCarregados.screenWidth > CDadosCarregados.screenHeight) {
				isOriginalLandscape = true;
				sx = CDadosCarregados.screenWidth;
				sy = CDadosCarregados.screenHeight;
			} else {
				isOriginalLandscape = false;
				sx = CDadosCarregados.screenHeight;
				sy = CDadosCarregados.screenWidth;
			}
			CDadosCarregados.scaleX[0] = sx
					/ CDadosCarregados.pageWidth;
			CDadosCarregados.scaleY[0] = sy
					/ (CDadosCarregados.pageHeight - CDadosCarregados.lowerBarHeight);
			CDadosCarregados.scaleX[1] = sy
					/ CDadosCarregados.pageHeight;
			CDadosCarregados.scaleY[1] = sx
					/ (CDadosCarregados.pageWidth - CDadosCarregados.lowerBarHeight);
			// Fit to the viewport
			if (CDadosCarregados.pageFitMode == -36) {
				k = getWindowManager().getDefaultDisplay().getWidth();
				w = getWindowManager().getDefaultDisplay().getHeight();
				if (k < w) {
					w = getWindowManager().getDefaultDisplay().getWidth();
					k = getWindowManager().getDefaultDisplay().getHeight();
				}
				k = k / CDadosCarregados.pageWidth;
				w = w / (CDadosCarregados.pageHeight - CDadosCarregados.lowerBarHeight);
				if (!isOriginalLandscape) {
					if (w != 1) {
						w = w * 0.9;
					}
				}
			} else {
				k = 1;
				w = 1;
			}
		} else {
			// Calculate scaleX
			if (CDadosCarregados.screenWidth > CDadosCarregados.screenHeight) {
				isOriginalLandscape = false;
				sx = CDadosCarregados.screenHeight;
				sy = CDadosCarregados.screenWidth;
			} else {
				isOriginalLandscape = true;
				sx = CDadosCarregados.screenWidth;
				sy = CDadosCarregados.screenHeight;
			}
			CDadosCarregados.scaleX[0] = sx
					/ CDadosCarregados.pageWidth;
			CDadosCarregados.scaleY[0] = sy
					/ CDadosCarregados.pageHeight;
			CDadosCarregados.scaleX[1] = sy
					/ CDadosCarregados.pageHeight;
			CDadosCarregados.scaleY[1] = sx
					/ CDadosCarregados.pageWidth;
			// Fit to the viewport
			if (CDadosCarregados.pageFitMode == -36) {
				k = getWindowManager().getDefaultDisplay().getWidth();
				w = getWindowManager().getDefaultDisplay().getHeight();
				if (k > w) {
					w = getWindowManager().getDefaultDisplay().getWidth();
					k = getWindowManager().getDefaultDisplay().getHeight();
				}
				k = k / CDadosCarregados.pageWidth;
				w = w / (CDadosCarregados.pageHeight - CDadosCarregados.lowerBarHeight);
				if (!isOriginalLandscape) {
					if (w != 1) {
						w = w * 0.9;
					}
				}
			} else {
				k = 1;
				w = 1;
			}
		}
		// Resize mode
		s = CUtil.readProperty(mainDbCursor,
				"APP_RESIZE", null);
		resize = CUtil.StringToInt(s);
		if ((resize == 1)
				|| (resize == 2)) {
			CDadosCarregados.resizeMode = resize;
		} else {
			CDadosCarregados.resizeMode = 3;
		}

		s = CUtil.readProperty(mainDbCursor,
				"ZXING_MODE", null);
		CDadosCarregados.zxingMode = CUtil.StringToInt(s);
		if (CDadosCarregados.pageFitMode == -36) {
			DisplayMetrics metrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(metrics);
			CDadosCarregados.zoomFactor = Math.min(k, w);
			double newZoom = CDadosCarregados.zoomFactor
					* 1.2;
			double scale = metrics.scaledDensity;
			newZoom /= scale;
			CDadosCarregados.zoomFactor = newZoom;
			CDadosCarregados.textSizeUnit = TypedValue.COMPLEX_UNIT_SP;
		}

		// Option to hide navigation bar
		s = CUtil.readProperty(mainDbCursor,
				"PRJ_NAVIGATION_BAR_HIDE", null);
		CDadosCarregados.hideNavigationBar = CUtil.StringToInt(s) == 1;
		// Option to prevent keyboard from opening automatically
		s = CUtil.readProperty(mainDbCursor,
				"PRJ_KEYBOARD_PREVENT_AUTOMATIC_DISPLAY", null);
		CDadosCarregados.preventKeyboardAutoDisplay = CUtil.StringToInt(s) == 1;
		CDadosCarregados.offlineMode = CUtil.StringToInt(CUtil
				.readProperty(mainDbCursor,
						"ALFCLR", null)) != 0;
		CDadosCarregados.blockDeleteUpdateNoWhereOn = CUtil.StringToInt(CUtil
				.readProperty(mainDbCursor,
						"BLOCK_DEL_UP_NO_WHERE_ON", null)) != 0;
		CDadosCarregados.blockDeleteUpdateNoWhereOff = CUtil.StringToInt(CUtil
				.readProperty(mainDbCursor,
						"BLOCK_DEL_UP_NO_WHERE_OFF", null)) != 0;
		final String idleTime = CUtil
				.readProperty(mainDbCursor,
						"PRJ_IDLE_TIME", null);
		CDadosCarregados.idleTime = CUtil.StringToInt(idleTime);
		// Read keyboard button text
		s = CUtil.readProperty(mainDbCursor,
				"KB_BTN_OK", null);
		CDadosCarregados.buttonOkText = s;
		s = CUtil.readProperty(mainDbCursor,
				"KB_BTN_CANCEL", null);
		CDadosCarregados.buttonCancelText = s;
		s = CUtil.readProperty(mainDbCursor,
				"KB_BTN_SPACE", null);
		CDadosCarregados.keySpaceLabel = s;
		s = CUtil.readProperty(mainDbCursor,
				"KB_BTN_CAPSLOCK", null);
		CDadosCarregados.keyCapsLabel = s;
		s = CUtil.readProperty(mainDbCursor,
				"KB_BTN_SHIFT", null);
		CDadosCarregados.keyShiftLabel = s;
		s = CUtil.readProperty(mainDbCursor,
				"KB_BTN_CLEAR", null);
		CDadosCarregados.keyClearLabel = s;
		s = CUtil.readProperty(mainDbCursor,
				"KB_BTN_ENTER", null);
		CDadosCarregados.keyEnterLabel = s;
		// Obtain GPS Unit
		s = CUtil.readProperty(mainDbCursor,
				"GPS_UNIT", null);
		if (s.equals("")) {
			CDadosCarregados.gpsUnitScale = Math
					.pow(10.0, 5.0);
		} else {
			CDadosCarregados.gpsUnitScale = Math.pow(10.0,
					CUtil.StringToDouble(s)
							- 1.0);
		}
		// Obtain product code
		s = CUtil.readProperty(mainDbCursor,
				"MIS_PRODUCT_CODE", null);
		// Default to KC40 if no specific code was used
		if (s.equals("")) {
			s = "KC40";
		}
		CDadosCarregados.productCode = s;
		// Suporte aos separadores do sistema
		CDadosCarregados.decimalSeparator = CUtil.readProperty(mainDbCursor,
				"DECIMAL_SEPARATOR", null);
		CDadosCarregados.thousandsSeparator = CUtil.readProperty(mainDbCursor,
				"THOUSAND_SEPARATOR", null);
		CDadosCarregados.currencySymbol = CUtil.readProperty(mainDbCursor,
				"CURRENCY_SYMBOL", null);
		s = CUtil.readProperty(mainDbCursor,
				"CURRENCY_DECIMAL_PLACES", null);
		if (s.equals("")) {
			CDadosCarregados.currencyDecimalPlaces = -1;
		} else {
			CDadosCarregados.currencyDecimalPlaces = CUtil.StringToInt(s);
		}

		// Supported barcode formats
		CDadosCarregados.barcodeFormats = com.google.zxing.BarcodeFormat.AZTEC
				.toString();
		CDadosCarregados.barcodeFormats += ","
				+ com.google.zxing.BarcodeFormat.CODABAR.toString();
		CDadosCarregados.barcodeFormats += ","
				+ com.google.zxing.BarcodeFormat.CODE_128.toString();
		CDadosCarregados.barcodeFormats += ","
				+ com.google.zxing.BarcodeFormat.CODE_39.toString();
		CDadosCarregados.barcodeFormats += ","
				+ com.google.zxing.BarcodeFormat.CODE_93.toString();
		CDadosCarregados.barcodeFormats += ","
				+ com.google.zxing.BarcodeFormat.DATA_MATRIX.toString();
		CDadosCarregados.barcodeFormats += ","
				+ com.google.zxing.BarcodeFormat.EAN_13.toString();
		CDadosCarregados.barcodeFormats += ","
				+ com.google.zxing.BarcodeFormat.EAN_8.toString();
		CDadosCarregados.barcodeFormats += ","
				+ com.google.zxing.BarcodeFormat.ITF.toString();
		CDadosCarregados.barcodeFormats += ","
				+ com.google.zxing.BarcodeFormat.MAXICODE.toString();
		CDadosCarregados.barcodeFormats += ","
				+ com.google.zxing.BarcodeFormat.PDF_417.toString();
		CDadosCarregados.barcodeFormats += ","
				+ com.google.zxing.BarcodeFormat.QR_CODE.toString();
		CDadosCarregados.barcodeFormats += ","
				+ com.google.zxing.BarcodeFormat.RSS_14.toString();
		CDadosCarregados.barcodeFormats += ","
				+ com.google.zxing.BarcodeFormat.RSS_EXPANDED.toString();
		CDadosCarregados.barcodeFormats += ","
				+ com.google.zxing.BarcodeFormat.UPC_A.toString();
		CDadosCarregados.barcodeFormats += ","
				+ com.google.zxing.BarcodeFormat.UPC_E.toString();
		CDadosCarregados.barcodeFormats += ","
				+ com.google.zxing.BarcodeFormat.UPC_EAN_EXTENSION
						.toString();

		// Splash screen
		s = CUtil.readProperty(mainDbCursor,
				"PRJ_SPLASH", null);
		if (!s.equals("")) {
			// Time to show splash screen
			try {
				// Hide content
				findViewById(android.R.id.content).setVisibility(View.INVISIBLE);
				// Show splash screen
				final Intent intentSplash = new Intent(this,
						CSplashInicioDlg.class);
				startActivityForResult(intentSplash, 9);
			} catch (Exception E) {
				findViewById(android.R.id.content).setVisibility(
						View.VISIBLE);
				CUtil.showMessage(E.getMessage(), this);
			}
		} else {
			// Session
			try {
				// Hide content
				findViewById(android.R.id.content).setVisibility(
						View.INVISIBLE);
				// Call first form activity
				final Intent intent = new Intent(this, CMyFormDlg.class);
				// Pass launch time stamp
				intent.putExtra("m_lauchTimeStamp",
						CDadosCarregados.lastTick);
				intent.putExtra("PAGIDJ",
						CUtil.StringToInt(dbTempCursor.getString(0)));
				intent.putExtra("SUB_PROJECT", "");
				intent.putExtra("FIRST_FORM", true);
				startActivityForResult(intent, 1);
			} catch (Exception E) {
				findViewById(android.R.id.content).setVisibility(
						View.VISIBLE);
				CUtil.showMessage(E.getMessage(), this);
			}
		}
		// Close cursors
		dbTempCursor.close();
		mainDbCursor.close();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 1) {
			findViewById(android.R.id.content).setVisibility(View.VISIBLE);
			CDadosCarregados.demoConfig.reset();
			CDadosCarregados.mainForm = null;
			// Validate project database
			if (CDadosCarregados.configDb == null) {
				if (!CDadosCarregados.commandLine.equals("")) {
					finish();
				}
				if (!getPackageName().equalsIgnoreCase("com.milerel.kclientv40")) {
					finish();
				}
				return;
			}
			// Commit pending data
			final DbCursor dbCfgCursor = new DbCursor(
					CDadosCarregados.configDb);
			if (dbCfgCursor.commit()) {
				CDadosCarregados.configDb.inTransaction = false;
			}
			detachSubProjects(CDadosCarregados.configDb, CDadosCarregados.mainDb);
			CDadosCarregados.releaseResources();
			// Reset all variable values
			if ((resultCode != 8)
					&& (resultCode != 0)) {
				if (!CDadosCarregados.databaseOpened) {
					for (int i = 0; i < 1000; i++) {
						CDadosCarregados.setVariable(null, null, i, "", true, true, "");
					}
				}
			}
			if ((resultCode == 6)
					|| (resultCode == 7)) {
				try {
					final Intent syncIntent = new Intent(this,
							CSincronizarDlg.class);
					if (resultCode == 6) {
						syncIntent.putExtra("m_importAuto",
								1);
					} else {
						syncIntent.putExtra("m_importAuto",
								2);
					}
					syncIntent.putExtra("m_importDataAuto",
							false);
					syncIntent.putExtra("m_createDataBase",
							true);
					if (CUtil.FileExists(CUtil.FixPath(CDadosCarregados.dataDirectory
							+ "\\ToPDA\\" + CDadosCarregados.projectCode
							+ ".KZP"))) {
						syncIntent.putExtra("m_importSubProjects",
								false);
					} else {
						syncIntent.putExtra("m_importSubProjects",
								true);
					}
					syncIntent.putExtra("m_projectCodeToHandle",
							CDadosCarregados.projectCode);
					startActivityForResult(syncIntent,
							3);
				} catch (Exception E) {
					CUtil.showMessage(E.getMessage(), KClientDlg.this);
				}
				CDadosCarregados.projectStack += CDadosCarregados.stxChar
						+ CDadosCarregados.projectCode;
			} else if (resultCode == 9) {
				CDadosCarregados.projectStack = "";
				if (CDadosCarregados.restartCommandLine.equals("")) {
					CDadosCarregados.restartCommandLine = CDadosCarregados.projectCode;
				}
				// Restart activity
				final Intent restartIntent = new Intent(this, KClientDlg.class);
				restartIntent.putExtra("COMMANDLINE",
						CDadosCarregados.restartCommandLine);
				CDadosCarregados.restartCommandLine = "";
				finish();
				startActivity(restartIntent);
			} else {
				System.gc();
				openProject();
			}
		} else if (requestCode == 3) {
			System.gc();
			// Reset KC40 project list if needed
			final String packageName = getPackageName();
			if (packageName.equalsIgnoreCase("com.milerel.kclientv40")) {
				populateProjectGrid();
			} else {
				final StringHolder error = new StringHolder("");
				try {
					// Copy the project version file
					final String projectCode = CUtil.getToken(packageName,
							2,
							'.');
					final InputStream is = getAssets().open(projectCode + ".KPT");
					final FileOutputStream os = new FileOutputStream(
							CUtil.FixPath(CDadosCarregados.dataDirectory
									+ "\\"
									+ projectCode
									+ "\\"
									+ projectCode
									+ ".KPT"));
					CUtil.copyStream(is, os, error);
				} catch (Exception E) {
				}
			}
			CUtil.RunOnUiThread(false, uiHandler, new UiTask() {
				@Override
				public void run() {
					openProject();
				}
			});
		} else if (requestCode == 9) {
			// Time to show first form
			try {
				// Call first form activity
				DbCursor dbTempCursor = new DbCursor(
						CDadosCarregados.configDb);
				final String firstPageQuery = "Select PAGIDJ From MFPAG Where PAGFPG = 1";
				// Read first page
				if (!dbTempCursor.execute(firstPageQuery)) {
					CUtil.showMessage("Error reading the first page from the Data Base!",
							KClientDlg.this);
					dbTempCursor.close();
					detachSubProjects(CDadosCarregados.configDb,
							CDadosCarregados.mainDb);
					CDadosCarregados.configDb.close();
					CDadosCarregados.mainDb.close();
					findViewById(android.R.id.content).setVisibility(
							View.VISIBLE);
					return;
				}
				dbTempCursor.moveFirst();
				final Intent intentForm = new Intent(KClientDlg.this,
						CMyFormDlg.class);
				intentForm.putExtra("m_lauchTimeStamp",
						CDadosCarregados.lastTick);
				intentForm.putExtra(
						"PAGIDJ",
						CUtil.StringToInt(dbTempCursor.getString(0)));
				intentForm.putExtra("SUB_PROJECT", "");
				intentForm.putExtra("FIRST_FORM", true);
				startActivityForResult(intentForm,
						1);
				dbTempCursor.close();
			} catch (Exception E) {
				findViewById(android.R.id.content).setVisibility(View.VISIBLE);
				CUtil.showMessage(E.getMessage(), KClientDlg.this);
			}
		}
	}

	void deleteTempHtmlFiles(final String dir) {
		// Get directory files
		final File fdir = new File(dir);
		final File[] files = fdir.listFiles();
		if (files == null) {
			return;
		}
		int i;
		for (i = 0; i < files.length; i++) {
			// Check if a temporary html file
			final String s = files[i].getName();
			if (s.startsWith("K_WEB_K_")) {
				if (s.endsWith("_TMP.html")) {
					final File tmp = new File(CUtil.AddPathSeparator(dir, false) + s);
					if (!tmp.isDirectory()) {
						tmp.delete();
					}
				}
			}
		}
	}

	boolean isBasicEditionDevice() {
		return false;
	}
}
