package cds.CDS.ePickingLite;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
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
			final Intent intent2 = getPackageManager()
					.getLaunchIntentForPackage(packageName);
			startActivity(intent2);
			if (Intent.ACTION_VIEW.equals(intent.getAction())) {
				final Uri uri = intent.getData();
				if (uri != null) {
					CDadosCarregados.deviceId = uri.toString();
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
		CDadosCarregados.selectedIndex = android.os.Process.myTid();
		if (packageName.equalsIgnoreCase("com.milerel.kclientv40")) {
			setContentView(R.layout.main);
		}

		CDadosCarregados.m_androidMainActivity = this;
		initNativeLibrary();

		// Motorola ET1 device
		if (Build.MANUFACTURER.toUpperCase().indexOf("MOTOROLA") >= 0
				&& Build.MODEL.equalsIgnoreCase("ET1")) {
			CDadosCarregados.printerReady = true;
		}

		// Screen density
		CDadosCarregados.scaleFactor = getResources().getDisplayMetrics().density;
		CDadosCarregados.timeoutSeconds = 3;
		// Update data directory
		CDadosCarregados.dataDirectory = getApplicationContext().getFilesDir()
				.getPath();
		CDadosCarregados.currentActivity = this;
		// Update SNT version variable
		CDadosCarregados.sntVersion = CUtil.formatVersion("3.0.0");
		// Add SNT Version to user name
		CDadosCarregados.userName = String.valueOf('\u0006')
				+ CUtil.padLeft(CDadosCarregados.sntVersion.length(), 3)
				+ CDadosCarregados.sntVersion
				+ "V4.0.0 2019-07-08";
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
			tv.setText("V4.0.0 2019-07-08");
			final View btn = findViewById(R.id.exitButton);
			btn.setOnClickListener(new View.OnClickListener() {
				public void onClick(final View v) {
					finish();
				}
			});
			final KClientDlg self = this;
			findViewById(
					R.id.project_SyncronizeButton).setOnClickListener(
					new View.OnClickListener() {
						public void onClick(View v) {
							CDadosCarregados.deviceModel = "KC40";
							try {
								final Intent intent = new Intent(self,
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
								CUtil.showMessage(E.getMessage(), self);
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
					CDadosCarregados.pendingPath += CDadosCarregados.stxChar + itemSelected;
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
			CDadosCarregados.deviceId = intent
					.getStringExtra("COMMANDLINE");
			if (CDadosCarregados.deviceId == null) {
				CDadosCarregados.deviceId = "";
			}
			if (!CDadosCarregados.deviceId.equals("")) {
				if (CDadosCarregados.deviceId.startsWith("1 ")
						|| CDadosCarregados.deviceId.startsWith("2 ")
						|| CDadosCarregados.deviceId
								.startsWith("5 ")) {
					CUtil.RunOnUiThread(false, uiHandler, new UiTask() {
						@Override
						public void run() {
							importProject();
						}
					});
				} else {
					CDadosCarregados.deviceId = CUtil
							.normalizeCommandLine(CDadosCarregados.deviceId);
					i = CDadosCarregados.deviceId.indexOf('?');
					if (i >= 0) {
						s = CUtil.Left(CDadosCarregados.deviceId, i);
					} else {
						s = CDadosCarregados.deviceId;
					}
					CDadosCarregados.pendingPath += CDadosCarregados.stxChar + s;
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
					CDadosCarregados.deviceId = uri.toString();
				}
			}
		} else {
			// Hide layout
			findViewById(android.R.id.content).setVisibility(View.INVISIBLE);
			// Project code taken from the package name
			final String userName = CUtil.getToken(packageName,
					2,
					'.');
			// Try open file
			String s1 = "";
			try {
				// Open file
				final FileInputStream fis = new FileInputStream(
						CUtil.AddPathSeparator(CDadosCarregados.dataDirectory, false)
								+ userName + "/" + userName + ".KPT");
				// Read file
				final byte[] byteArray = new byte[128];
				int i2 = fis.read(byteArray, 0, 128);
				fis.close();
				if (i2 > 0) {
					s1 = CUtil.bytesToString(byteArray, i2);
				}
			} catch (Exception E) {
			}
			// Check if need update
			boolean copyNeeded = true;
			if (!s1.equals("")) {
				String s2 = "";
				try {
					// Open file
					final InputStream is = getAssets().open(userName + ".KPT");
					// Read file
					final byte[] byteArray = new byte[128];
					int i3 = is.read(byteArray, 0, 128);
					is.close();
					if (i3 > 0) {
						s2 = CUtil.bytesToString(byteArray, i3);
					}
				} catch (Exception E) {
				}
				if (s2.equals(s1)) {
					copyNeeded = false;
				}
			}
			if (copyNeeded) {
				final StringHolder error = new StringHolder("");
				InputStream in = null;
				FileOutputStream out;
				try {
					in = getAssets().open(userName + ".KZP");
					out = new FileOutputStream(CUtil.FixPath(
							CDadosCarregados.dataDirectory
									+ "\\ToPDA\\" + userName + ".KZP"));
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
					CDadosCarregados.deviceId = uri.toString();
				}
				CDadosCarregados.pendingPath += CDadosCarregados.stxChar + userName;
				try {
					final Intent intent2 = new Intent(this,
							CSincronizarDlg.class);
					intent2.putExtra("m_importAuto",
							1);
					intent2.putExtra("m_importDataAuto",
							true);
					intent2.putExtra("m_createDataBase",
							true);
					startActivityForResult(intent2,
							3);
				} catch (Exception E) {
					CUtil.showMessage(E.getMessage(), this);
				}
			} else {
				final Uri uri = intent.getData();
				if (uri != null) {
					CDadosCarregados.deviceId = uri.toString();
				}
				CDadosCarregados.pendingPath += CDadosCarregados.stxChar + userName;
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
		String s = CDadosCarregados.deviceId;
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
					+ CUtil.getToken(CDadosCarregados.deviceId, 1,
							' ') + ".KZP";
			final String finalKZPTarget = CUtil
					.FixPath(CDadosCarregados.dataDirectory + "\\ToPDA\\"
							+ CUtil.getToken(CDadosCarregados.deviceId, 1,
									' ') + ".KZP");
			final String s2 = CDadosCarregados.userName.replace(
					' ', '_');
			final SyncClient importProject = new SyncClient(null,
					3,
					CUtil.StringToInt(CUtil
							.getToken(CDadosCarregados.deviceId, 3,
									' ')),
					CUtil.getToken(CDadosCarregados.deviceId, 2,
							' '),
					"",
					CUtil.StringToInt(CUtil
							.getToken(CDadosCarregados.deviceId, 4,
									' ')),
					CUtil.StringToInt(CUtil
							.getToken(CDadosCarregados.deviceId, 5,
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
					CDadosCarregados.deviceModel,
					CUtil.StringToInt(CDadosCarregados.terminalId),
					s2,
					CDadosCarregados.cbdValue,
					CDadosCarregados.connectionType,
					true,
					CUtil.getToken(CDadosCarregados.deviceId, 7,
							' '),
					(CUtil
							.getToken(CDadosCarregados.deviceId, 6,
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
								+ CUtil.getToken(CDadosCarregados.deviceId,
										1, ' ')
								+ ".KZP");
				final String kzpDest = CUtil
						.FixPath(CDadosCarregados.dataDirectory
								+ "\\ToPDA\\"
								+ CUtil.getToken(CDadosCarregados.deviceId,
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
									+ CUtil.getToken(CDadosCarregados.deviceId,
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
						+ CUtil.getToken(CDadosCarregados.deviceId, 1,
								' ') + ".KDF");
				final String kdfDest = CUtil.FixPath(CDadosCarregados.dataDirectory
						+ "\\ToPDA\\"
						+ CUtil.getToken(CDadosCarregados.deviceId, 1,
								' ') + ".KDF");
				if (CUtil.copyFile(kdfSource, kdfDest, false, error, this)) {
					new File(CUtil.FixPath(getApplicationContext()
							.getExternalFilesDir("storage")
							.toString()
							+ "\\"
							+ CUtil.getToken(CDadosCarregados.deviceId, 1,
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
			CDadosCarregados.pendingPath += CDadosCarregados.stxChar
					+ CUtil.getToken(CDadosCarregados.deviceId, 1,
							' ');
			try {
				final Intent intent2 = new Intent(this, CSincronizarDlg.class);
				intent2.putExtra(
						"m_importAuto",
						type == 5 ? 2
								: 1);
				intent2.putExtra("m_importDataAuto", true);
				intent2.putExtra("m_createDataBase", true);
				startActivityForResult(intent2, 3);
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
		CDadosCarregados.hostAddress = NativeSqlite3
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
		String s, s2, s3, s4;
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

		if (CDadosCarregados.currentStep == 0) {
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
			CMyToken token2 = new CMyToken(s, String.valueOf('\u0002'));
			while (token2.HasTokens()) {
				// Get sub project name and mandatory flag
				CMyToken sp = new CMyToken(token2.GetNextToken(),
						String.valueOf('\u0005'));
				String sProjectToAttach = sp.GetNextToken();
				boolean lMandatory = CUtil.StringToInt(sp.GetNextToken()) != 0;
				// Obtain first part of sub project name (without extension)
				final String spname = CUtil.getToken(sProjectToAttach,
						0, '.');
				if (spname.length() > 0) {
					// Check if already attached
					s2 = spname.toUpperCase();
					if (attachedProjects.value.indexOf(";" + s2 + ";") >= 0) {
						continue;
					}
					// Obtain KPR filename
					s3 = CDadosCarregados.storagePath
							+ "/" + spname
							+ ".KPR";
					if (!CUtil.FileExists(s3)) {
						if (!lMandatory) {
							continue;
						}
						CUtil.showMessage("",
								"Error attaching sub project!\r\nFile \"" + s3
										+ "\" not found!", this);
						return false;
					}
					// Attach database
					s4 = CDadosCarregados.storagePath
							+ "/" + spname
							+ ".KDB";
					if (!dbCfgCursor.execute("Attach '" + s3 + "' As " + spname)) {
						CUtil.showMessage("", "Error attaching sub project!", this);
						return false;
					}
					if (!new DbCursor(mainDb).execute("Attach '" + s4 + "' As "
							+ spname)) {
						CUtil.showMessage("", "Error attaching sub project database!",
								this);
						return false;
					}
					// Update CDadosCarregados table mappings
					if (CDadosCarregados.currentStep > 0)
						CDadosCarregados.tableMappings += ";";
					CDadosCarregados.tableMappings += spname;
					CDadosCarregados.currentStep++;
					attachedProjects.value += s2 + ";";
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
			CDadosCarregados.tableVariables = new String[CDadosCarregados.currentStep][];
			CDadosCarregados.tableFlags = new boolean[CDadosCarregados.currentStep][];
			for (k = 0; k < CDadosCarregados.currentStep; k++) {
				CDadosCarregados.tableVariables[k] = new String[1000];
				CDadosCarregados.tableFlags[k] = new boolean[1000];
				for (l = 0; l < 1000; l++) {
					CDadosCarregados.tableVariables[k][l] = "";
					CDadosCarregados.tableFlags[k][l] = true;
				}
			}
		}
		return true;
	}

	boolean detachSubProjects(final Database dbCfg, final Database mainDb) {
		int i;

		if (CDadosCarregados.currentStep == 0) {
			return true;
		}

		// Clear variables
		if (CDadosCarregados.tableVariables != null) {
			CDadosCarregados.tableVariables = null;
			CDadosCarregados.tableFlags = null;
		}

		// Detach sub projects
		final DbCursor dbCfgCursor = new DbCursor(dbCfg);
		final DbCursor mainDbCursor = new DbCursor(mainDb);
		for (i = 0; i < CDadosCarregados.currentStep; i++) {
			dbCfgCursor.execute("Detach "
					+ CUtil.getToken(CDadosCarregados.tableMappings, i,
							';'));
			mainDbCursor.execute("Detach "
					+ CUtil.getToken(CDadosCarregados.tableMappings, i,
							';'));
		}
		CDadosCarregados.currentStep = 0;
		CDadosCarregados.tableMappings = "";

		return true;
	}

	void openProject() {
		CDadosCarregados.deviceModel = "KC40";
		if (CDadosCarregados.pendingPath.equals("")) {
			if (!CDadosCarregados.deviceId.equals("")) {
				finish();
			}
			if (!getPackageName().equalsIgnoreCase("com.milerel.kclientv40")) {
				finish();
			}
			return;
		}
		final int i = CDadosCarregados.pendingPath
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
		CDadosCarregados.clearShareCache((Context) this);
		// Update backupPath, storagePath and pendingPath
		CDadosCarregados.backupPath = CUtil.midString(CDadosCarregados.pendingPath, i + 1);
		CDadosCarregados.storagePath = CUtil.FixPath(CDadosCarregados.dataDirectory
				+ "\\" + CDadosCarregados.backupPath);
		CDadosCarregados.pendingPath = CUtil.Left(
				CDadosCarregados.pendingPath, i);
		CDadosCarregados.loginToken = "";
		// Validate project
		if (!isInsideDirectory(CDadosCarregados.dataDirectory,
				CDadosCarregados.storagePath)
				|| !SyncHelper.validateProject(CDadosCarregados.backupPath,
				CDadosCarregados.backupPath).equals("")) {
			findViewById(android.R.id.content).setVisibility(View.VISIBLE);
			return;
		}
		// Clear printer settings
		CDadosCarregados.clearPrinterSettings(CDadosCarregados.printerSettings);
		// Open main project
		final Database projectDb = new Database();
		if (!projectDb.open(
				CUtil.FixPath(CDadosCarregados.storagePath + "\\"
						+ CDadosCarregados.backupPath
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
		s = CUtil.Decrypt(s, CDadosCarregados.hostAddress, true);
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
						+ CDadosCarregados.backupPath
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
				";" + CDadosCarregados.backupPath
						+ ";");
		ownerList.value = ownerList.value.toUpperCase();
		CDadosCarregados.currentStep = 0;
		CDadosCarregados.tableMappings = "";
		if (!attachSubProjects(projectDb, mainDb, "", ownerList)) {
			dbTempCursor.close();
			projectDb.close();
			mainDb.close();
			findViewById(android.R.id.content).setVisibility(View.VISIBLE);
			return;
		}

		// Store default language
		CDadosCarregados.lastScanCode = CUtil.readProperty(dbTempCursor,
				"DEF_LANG", null);
		if (CUtil.StringToLong(CDadosCarregados.lastScanCode) <= 0) {
			CDadosCarregados.lastScanCode = "1";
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
		final String s21 = "Select PAGIDJ,     '', PAGFSC, PAGWDT, PAGHGT, PAGDSC, PAGFPG, PAGTIT, PAGPOS, PAGXPS, PAGYPS, PAGBCR, PAGSQL, PAGIMG, PAGPTH, PAGBIX, PAGBIY, PAGBIW, PAGBIH, PAGHDD, PAGBIM, PAGEVN, PAGXP2, PAGYP2, PAGWD2, PAGHG2, PAGVSC, PAGHSC, PAGTBR, PAGSBR From MFPAG Where PAGFPG = 1";
		// Read first page
		if (!dbTempCursor.execute(s21)) {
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
			CDadosCarregados.connected = true;
		} else {
			CDadosCarregados.connected = CUtil.StringToInt(s) != 0;
		}
		// Obtain execution mode
		CDadosCarregados.appMode = CUtil
				.StringToInt(CUtil.readProperty(mainDbCursor,
						"PRJ_EXEC_MODE", null));
		if (CDadosCarregados.appMode != 1) {
			CDadosCarregados.appMode = 2;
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
			CDadosCarregados.demoOverlayShown = true;
		} else {
			CDadosCarregados.demoOverlayShown = false;
		}
		// Obtain UPDATE_PRJ_PROTECT_DATA flag
		s = CUtil.readProperty(mainDbCursor,
				"UPDATE_PRJ_PROTECT_DATA", null);
		if (CUtil.StringToInt(s) == 1) {
			CDadosCarregados.dialogOpen = true;
		} else {
			CDadosCarregados.dialogOpen = false;
		}
		// Obtain event key mode
		CDadosCarregados.sessionFlag = CUtil
				.StringToInt(CUtil.readProperty(mainDbCursor,
						"EVN_KEY", null));
		if ((CDadosCarregados.sessionFlag != 1)
				&& (CDadosCarregados.sessionFlag != 3)) {
			CDadosCarregados.sessionFlag = 2;
		}
		// Obtain all parameters
		CDadosCarregados.pageWidth = CUtil
				.StringToInt(CUtil.readProperty(mainDbCursor,
						"TER_TEDWDT", null));
		CDadosCarregados.rowCount = CUtil.StringToInt(CUtil
				.readProperty(mainDbCursor,
						"TER_TEDHGT", null));
		CDadosCarregados.cursorPosition = CUtil.StringToInt(CUtil
				.readProperty(mainDbCursor,
						"TER_TEDUPB", null));
		CDadosCarregados.columnCount = CUtil.StringToInt(CUtil
				.readProperty(mainDbCursor,
						"TER_TEDLOB", null));
		CDadosCarregados.zoomLevel = CUtil.StringToInt(CUtil
				.readProperty(mainDbCursor,
						"ROT_MOD", null));
		CDadosCarregados.minValue = CUtil.StringToInt(CUtil
				.readProperty(mainDbCursor,
						"TER_TEDRTO", null));
		CDadosCarregados.maxValue = CUtil.StringToInt(CUtil
				.readProperty(mainDbCursor,
						"APP_RESIZE_FONT", null));
		if (CDadosCarregados.maxValue == 0) {
			CDadosCarregados.maxValue = 2;
		}
		CDadosCarregados.rotation = 0;
		double sx, sy, k = 1, w;
		boolean isOriginalLandscape;
		int i1;
		if (CDadosCarregados.pageWidth > CDadosCarregados.rowCount) {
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
					/ (CDadosCarregados.rowCount - CDadosCarregados.columnCount);
			CDadosCarregados.scaleX[1] = sy
					/ CDadosCarregados.rowCount;
			CDadosCarregados.scaleY[1] = sx
					/ (CDadosCarregados.pageWidth - CDadosCarregados.columnCount);
			// Fit to the viewport
			if (CDadosCarregados.minValue == -36) {
				k = getWindowManager().getDefaultDisplay().getWidth();
				w = getWindowManager().getDefaultDisplay().getHeight();
				if (k < w) {
					w = getWindowManager().getDefaultDisplay().getWidth();
					k = getWindowManager().getDefaultDisplay().getHeight();
				}
				k = k / CDadosCarregados.pageWidth;
				w = w / (CDadosCarregados.rowCount - CDadosCarregados.columnCount);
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
					/ CDadosCarregados.rowCount;
			CDadosCarregados.scaleX[1] = sy
					/ CDadosCarregados.rowCount;
			CDadosCarregados.scaleY[1] = sx
					/ CDadosCarregados.pageWidth;
			// Fit to the viewport
			if (CDadosCarregados.minValue == -36) {
				k = getWindowManager().getDefaultDisplay().getWidth();
				w = getWindowManager().getDefaultDisplay().getHeight();
				if (k > w) {
					w = getWindowManager().getDefaultDisplay().getWidth();
					k = getWindowManager().getDefaultDisplay().getHeight();
				}
				k = k / CDadosCarregados.pageWidth;
				w = w / (CDadosCarregados.rowCount - CDadosCarregados.columnCount);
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
		i1 = CUtil.StringToInt(s);
		if ((i1 == 1)
				|| (i1 == 2)) {
			CDadosCarregados.timeoutSeconds = i1;
		} else {
			CDadosCarregados.timeoutSeconds = 3;
		}

		s = CUtil.readProperty(mainDbCursor,
				"ZXING_MODE", null);
		CDadosCarregados.selectedPrinter = CUtil.StringToInt(s);
		if (CDadosCarregados.minValue == -36) {
			DisplayMetrics metrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(metrics);
			CDadosCarregados.zoomFactor = Math.min(k, w);
			double newZoom = CDadosCarregados.zoomFactor
					* 1.2;
			double scale = metrics.scaledDensity;
			newZoom /= scale;
			CDadosCarregados.zoomFactor = newZoom;
			CDadosCarregados.rotation = 2;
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
		CDadosCarregados.variableFlagsSet = CUtil.StringToInt(CUtil
				.readProperty(mainDbCursor,
						"BLOCK_DEL_UP_NO_WHERE_ON", null)) != 0;
		CDadosCarregados.flagReady = CUtil.StringToInt(CUtil
				.readProperty(mainDbCursor,
						"BLOCK_DEL_UP_NO_WHERE_OFF", null)) != 0;
		final String resetPassword = CUtil
				.readProperty(mainDbCursor,
						"PRJ_IDLE_TIME", null);
		CDadosCarregados.currentJob = CUtil.StringToInt(resetPassword);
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
			CDadosCarregados.scanScale = Math
					.pow(10.0, 5.0);
		} else {
			CDadosCarregados.scanScale = Math.pow(10.0,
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
		CDadosCarregados.deviceModel = s;
		// Suporte aos separadores do sistema
		CDadosCarregados.decimalSeparator = CUtil.readProperty(mainDbCursor,
				"DECIMAL_SEPARATOR", null);
		CDadosCarregados.thousandsText = CUtil.readProperty(mainDbCursor,
				"THOUSAND_SEPARATOR", null);
		CDadosCarregados.currencyText = CUtil.readProperty(mainDbCursor,
				"CURRENCY_SYMBOL", null);
		s = CUtil.readProperty(mainDbCursor,
				"CURRENCY_DECIMAL_PLACES", null);
		if (s.equals("")) {
			CDadosCarregados.selectedPort = -1;
		} else {
			CDadosCarregados.selectedPort = CUtil.StringToInt(s);
		}

		// Supported barcode formats
		CDadosCarregados.pendingMessage = com.google.zxing.BarcodeFormat.AZTEC
				.toString();
		CDadosCarregados.pendingMessage += ","
				+ com.google.zxing.BarcodeFormat.CODABAR.toString();
		CDadosCarregados.pendingMessage += ","
				+ com.google.zxing.BarcodeFormat.CODE_128.toString();
		CDadosCarregados.pendingMessage += ","
				+ com.google.zxing.BarcodeFormat.CODE_39.toString();
		CDadosCarregados.pendingMessage += ","
				+ com.google.zxing.BarcodeFormat.CODE_93.toString();
		CDadosCarregados.pendingMessage += ","
				+ com.google.zxing.BarcodeFormat.DATA_MATRIX.toString();
		CDadosCarregados.pendingMessage += ","
				+ com.google.zxing.BarcodeFormat.EAN_13.toString();
		CDadosCarregados.pendingMessage += ","
				+ com.google.zxing.BarcodeFormat.EAN_8.toString();
		CDadosCarregados.pendingMessage += ","
				+ com.google.zxing.BarcodeFormat.ITF.toString();
		CDadosCarregados.pendingMessage += ","
				+ com.google.zxing.BarcodeFormat.MAXICODE.toString();
		CDadosCarregados.pendingMessage += ","
				+ com.google.zxing.BarcodeFormat.PDF_417.toString();
		CDadosCarregados.pendingMessage += ","
				+ com.google.zxing.BarcodeFormat.QR_CODE.toString();
		CDadosCarregados.pendingMessage += ","
				+ com.google.zxing.BarcodeFormat.RSS_14.toString();
		CDadosCarregados.pendingMessage += ","
				+ com.google.zxing.BarcodeFormat.RSS_EXPANDED.toString();
		CDadosCarregados.pendingMessage += ","
				+ com.google.zxing.BarcodeFormat.UPC_A.toString();
		CDadosCarregados.pendingMessage += ","
				+ com.google.zxing.BarcodeFormat.UPC_E.toString();
		CDadosCarregados.pendingMessage += ","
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
				CUtil.StringToInt(dbTempCursor.getString(0));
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
				if (!CDadosCarregados.deviceId.equals("")) {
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
					for (int i2 = 0; i2 < 1000; i2++) {
						CDadosCarregados.setVariable(null, null, i2, "", true, true, "");
					}
				}
			}
			if ((resultCode == 6)
					|| (resultCode == 7)) {
				try {
					final Intent intent2 = new Intent(this,
							CSincronizarDlg.class);
					if (resultCode == 6) {
						intent2.putExtra("m_importAuto",
								1);
					} else {
						intent2.putExtra("m_importAuto",
								2);
					}
					intent2.putExtra("m_importDataAuto",
							false);
					intent2.putExtra("m_createDataBase",
							true);
					if (CUtil.FileExists(CUtil.FixPath(CDadosCarregados.dataDirectory
							+ "\\ToPDA\\" + CDadosCarregados.backupPath
							+ ".KZP"))) {
						intent2.putExtra("m_importSubProjects",
								false);
					} else {
						intent2.putExtra("m_importSubProjects",
								true);
					}
					intent2.putExtra("m_projectCodeToHandle",
							CDadosCarregados.backupPath);
					startActivityForResult(intent2,
							3);
				} catch (Exception E) {
					CUtil.showMessage(E.getMessage(), KClientDlg.this);
				}
				CDadosCarregados.pendingPath += CDadosCarregados.stxChar
						+ CDadosCarregados.backupPath;
			} else if (resultCode == 9) {
				CDadosCarregados.pendingPath = "";
				if (CDadosCarregados.pendingName.equals("")) {
					CDadosCarregados.pendingName = CDadosCarregados.backupPath;
				}
				// Restart activity
				final Intent intent2 = new Intent(this, KClientDlg.class);
				intent2.putExtra("COMMANDLINE",
						CDadosCarregados.pendingName);
				CDadosCarregados.pendingName = "";
				finish();
				startActivity(intent2);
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
					final String userName = CUtil.getToken(packageName,
							2,
							'.');
					final InputStream is = getAssets().open(userName + ".KPT");
					final FileOutputStream os = new FileOutputStream(
							CUtil.FixPath(CDadosCarregados.dataDirectory
									+ "\\"
									+ userName
									+ "\\"
									+ userName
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
				final String s21 = "Select PAGIDJ From MFPAG Where PAGFPG = 1";
				// Read first page
				if (!dbTempCursor.execute(s21)) {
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
