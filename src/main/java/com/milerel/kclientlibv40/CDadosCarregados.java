/*
 * Keeps the client's process-wide state in static fields of the Application subclass:
 * configuration strings, device and connection handles, variable arrays, message tables and the
 * database objects that the rest of the program shares. initDisplay is the startup path. It opens
 * or creates the terminal configuration database through openConfigDatabase, which calls
 * loadConfiguration, which calls ensureConfigTable when the stored identification differs.
 * initDisplay then resets the handle arrays, fills the status and error message tables and
 * measures the screen and system bars. Variable writes go through setVariable, which picks
 * form-local, temporary, global or sub-project arrays, the last two chosen by
 * resolveVariableArrays. Attached SQLite databases are tracked in one delimited string that
 * attachDatabase and detachDatabase keep in step with the ATTACH and DETACH statements run on
 * mainDb, and releaseResources tears down devices, native libraries and both databases.
 */
package com.milerel.kclientlibv40;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Paint;
import android.graphics.Point;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.support.multidex.MultiDex;
import android.support.multidex.MultiDexApplication;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import android_serialport_api.SerialPort;

import cds.CDS.ePickingLite.KClientDlg;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;

import java.io.File;
import java.io.RandomAccessFile;
import java.net.DatagramSocket;
import java.net.Socket;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class CDadosCarregados extends MultiDexApplication
{
    /**
     * MultiDex is installed right after the base context is attached and before onCreate, so
     * classes held in secondary dex files can be loaded by the rest of startup.
     */
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        MultiDex.install(this);
    }

    public static String sntVersion = "3.0.0";
    public static final String K_VERSION = "V4.0.0 2019-07-08";

    public static int eventKeyMode = 0;
    public static com.google.firebase.messaging.RemoteMessage pushMessage = null;
    public static String m_path;
    public static boolean sqlInjectionOn;
    public static boolean protectDataOnUpdate = false;
    public static String dataDirectory;
    public static String storagePath;
    public static String projectCode;
    public static Activity currentActivity = null;
    public static String clientIdentification;
    public static DemoConfig demoConfig;
    public static boolean ready = true;
    public static boolean globalKeywordState = false;
    public static int resizeMode = 0;
    public static float screenDensity;
    /**
     * One-character control strings. stxChar opens each entry in attachedDatabases, and the
     * character 0x03 closes it.
     */
    public static final String stxChar = String.valueOf((char) 0x02);
    public static final String eotChar = String.valueOf((char) 0x04);
    public static final String enqChar = String.valueOf((char) 0x05);
    public static String cbdValue;
    public static boolean blockDeleteUpdateNoWhereOn = false;
    public static boolean blockDeleteUpdateNoWhereOff = false;
    public static boolean kVersion41 = false;
    public static String projectKey = "";
    public static String keyPassword = "";
    public static String ipAddress = "";
    public static String portNumber = "";
    public static String sntKey = "";
    public static String objectKey = "";
    public static String encryptionKey = "";
    public static boolean hideNavigationBar = false;
    public static boolean preventKeyboardAutoDisplay = false;
    public static int lastKeyCode = 0;
    public static int clickedColumn = 0;
    public static String dataVersion = "";
    public static final UUID sppUuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    /**
     * Both 40-slot arrays are final references, but their slots are set back to null on each
     * initDisplay call.
     */
    public static final BluetoothSocket[] bluetoothSockets = new BluetoothSocket[40];
    public static final SerialPort[] serialPorts = new SerialPort[40];
    /**
     * AtomicInteger lets several threads change these counts without a lock and without losing
     * updates.
     */
    public static AtomicInteger activeConnections = new AtomicInteger(0);
    public static AtomicInteger activeRequests = new AtomicInteger(0);
    /**
     * Each volatile field makes a write from one thread visible to other threads that read it
     * without synchronization.
     */
    public static volatile Intent pendingIntent = null;
    public static volatile boolean shutdownRequested = false;
    public static volatile boolean paused = false;
    public static volatile int retryCount = 0;
    public static volatile Uri pendingUri = null;
    public static volatile int pendingCode = 0;
    public static volatile KClientDlg clientDialog = null;
    public static volatile CMyFormDlg mainForm = null;
    public static volatile CMyFormDlg secondaryForm = null;
    public static Activity m_androidMainActivity = null;
    public static long lastTick = 0;
    public static int mainThreadId = 0;
    public static int executionMode = 2;
    public static MotionEvent lastMotionEvent = null;
    public static String barcodeFormats = "";
    public static volatile int connectionState = 0;
    public static volatile String statusText = "";
    public static volatile String lastCommand = "";
    public static volatile CommDialog commDialog = null;
    public static int subProjectCount = 0;
    public static String subProjectNames = "";
    public static boolean syncRunning = false;
    public static boolean printing = false;
    public static String currentDocument = "";
    /**
     * atan2(0.0, -1.0) evaluates to pi.
     */
    public static final double piValue = Math.atan2(0.0, -1.0);
    public static volatile IntHolder statusHolder = new IntHolder(0);
    public static int messageCount = 0;
    public static boolean demoMode;
    public static boolean autoSync;
    public static int errorCode = 0;
    public static String responseText = "";
    public static String userId = "";
    public static String commandLine = "";
    public static boolean offlineMode = false;
    public static String loginToken = "";
    public static int screenWidth = 0;
    public static int screenHeight = 0;
    public static int activeTab = -1;
    /**
     * Defaults to 25 pixels, and initDisplay replaces it with the platform's status_bar_height
     * dimension when that resource exists.
     */
    public static int statusBarHeight = 25;
    public static int navigationBarHeight = 0;
    public static int navigationBarHeightLandscape = 0;
    public static int navigationBarWidth = 0;
    public static int navigationBarWidthLandscape = 0;
    public static int pageWidth = 0;
    public static int pageHeight = 0;
    public static int lowerBarHeight = 0;
    public static int upperBarHeight = 0;
    public static int rotationMode = 1;
    /**
     * Both two-element scale arrays start at 1.0 in the static block below.
     */
    public static double[] scaleX = new double[2];
    public static double[] scaleY = new double[2];
    public static int pageFitMode = -2;
    public static int resizeFontMode = 2;
    public static double zoomFactor = 1.0;
    public static int textSizeUnit = TypedValue.COMPLEX_UNIT_PX;

    public static Paint m_paint = null;
    public static int systemTheme = 0;
    public static boolean themeApplied = true;
    public static long lastSyncTime = -1;
    public static String projectStack = "";
    public static String restartCommandLine = "";
    public static boolean databaseOpened = false;
    public static Database configDb = null;
    public static Database mainDb = null;
    public static Database terminalDb = null;
    public static String terminalId = "1";
    public static int connectionType = 2;
    public static String productCode = "KC40";
    public static String dataFilePath = "";
    public static String archivePath = "";
    public static String serverUser = "";
    public static String syncLogPath = "";
    public static int maxConnections = 10;
    public static int errorState = 0;
    /**
     * Both arrays are sized from maxConnections during class initialisation, so changing
     * maxConnections later does not resize them.
     */
    public static String[] socketNames = new String[maxConnections];
    public static String[] socketAddresses = new String[maxConnections];
    // attached database names, each stored as STX + name + ETX
    public static String attachedDatabases = "";
    /**
     * 1000 global slots, matching the 0..999 bound in setVariable's global branch. variableFlags
     * holds the parallel flag for each slot.
     */
    public static String[] variableValues = new String[1000];
    public static boolean[] variableFlags = new boolean[1000];
    /**
     * Holds one row per non-empty name in subProjectNames, in the same order, because
     * resolveVariableArrays selects a row by that position.
     */
    public static String[][] subProjectVariables = null;
    public static boolean[][] subProjectVariableFlags = null;
    /**
     * These ten-slot handle tables are reset by initDisplay. releaseResources frees every non-zero
     * libraryHandles entry.
     */
    public static Socket[] tcpSockets = new Socket[10];
    public static DatagramSocket[] udpSockets = new DatagramSocket[10];
    public static BluetoothSocket[] btSockets = new BluetoothSocket[10];
    public static int[] portHandles = new int[10];
    public static long[] libraryHandles = new long[10];
    public static RandomAccessFile[] openFiles = new RandomAccessFile[10];
    public static int[] fileOffsets = new int[10];
    public static String[] portNames = new String[10];
    /**
     * Has 60 slots. loadMessageTable fills 0..54, and setMessage accepts any index from 0 to 59.
     */
    public static String[] statusMessages = new String[60];
    /**
     * Has 50 slots. loadErrorMessages fills 0..25, but getErrorMessage and formatErrorMessage only
     * read indexes 0..24.
     */
    public static String[] errorMessages = new String[50];
    public static String demoBuffAlocator = "HFHFFOGNGIGKFFMO";
    public static PrinterJob[] printerJobs = new PrinterJob[10];
    public static int idleTime = 0;
    public static ErrorState printerSettings = new ErrorState();
    public static volatile IntHolder stateHolder = new IntHolder(0);
    public static boolean motorolaET1 = false;
    public static int retryDelay = 0;
    public static String prefixText = "";
    public static String suffixText = "";
    public static ScannerConnection dbHelper = null;
    public static com.StarMicronics.jasura.b_2 printerLibrary = null;
    public static ScanCallback printHelper = null;
    public static ScannerPortThree settingsStore = new ScannerPortThree();
    public static ScannerPortFour layoutReader = new ScannerPortFour();
    public static FileManager fileManager = new FileManager();
    public static CommandQueue commandQueue = new CommandQueue();
    public static PageBuilder pageBuilder = new PageBuilder();
    public static DeviceListener deviceListener = null;
    public static BtConnector btConnector = null;
    public static SerialReader tcpClient = null;
    public static ScannerPort serialPortHelper = null;
    public static SyncManager syncManager = new SyncManager();
    public static int zxingMode = 1;
    public static com.d.a.e barcodeScanner = null;
    public static TransportLayer transportLayer = null;
    public static BluetoothManager activeConnection = null;
    public static BluetoothManager backupConnection = null;
    public static GsmModem gsmModem = null;
    /**
     * State numbers 1 to 5 are held as plain, non-final ints.
     */
    public static int stateIdle = 1;
    public static int stateConnecting = 2;
    public static int stateConnected = 3;
    public static int stateSending = 4;
    public static int stateDone = 5;
    public static int errorCount = 0;
    public static int retryCounter = 0;
    public static int timeoutCount = 0;
    public static int pageCounter = 0;
    public static int copyCount = 0;
    public static int lineCount = 0;
    public static String lastFileName = "";
    public static int fileIndex = 0;
    public static String defaultCode = "0";
    public static String prefixBuffer = "";
    public static String lineTerminator = "\r\n";
    public static int linesPrinted = 0;
    public static int pagesPrinted = 0;
    public static String decimalSeparator = ".";
    public static String thousandsSeparator = "";
    public static String currencySymbol = "";
    public static int currencyDecimalPlaces = -1;
    public static BluetoothAdapter bluetoothAdapter = null;
    public static org.apache.a.b.a.c_2 ftpClient = null;
    public static SSHFTPClient sshClient = null;
    public static int sshPort = 0;
    public static org.apache.a.b.d.c_2 sftpSession = null;
    public static org.apache.a.b.c.b_2 sftpChannel = null;
    public static LocationManager locationManager = null;
    public static ReaderPort primaryReader = null;
    public static ReaderPort secondaryReader = null;
    public static int readerCount = 1;
    public static ScannerHelper scannerHelper = null;
    public static boolean scanEnabled = false;
    public static boolean scanPending = false;
    public static double gpsUnitScale = 1.0;
    public static String defaultLanguage = "";
    public static SensorHandler printerDriver = null;
    public static NfcConnection printerHandler = null;
    public static GoogleApiClient googleApiClient = null;
    public static PosTerminal posTerminal = null;
    public static CashDrawer cashDrawer = null;

    public static String buttonOkText = "OK";
    public static String buttonCancelText = "Cancel";
    public static String keySpaceLabel = "Space";
    public static String keyCapsLabel = "Caps Lock";
    public static String keyShiftLabel = "Shift";
    public static String keyClearLabel = "Clear";
    public static String keyEnterLabel = "Enter";
    static {
        scaleX[0] = 1.0;
        scaleX[1] = 1.0;
        scaleY[0] = 1.0;
        scaleY[1] = 1.0;
        m_paint = new Paint();
        m_paint.setAntiAlias(true);
        m_paint.setFilterBitmap(true);
        m_paint.setDither(true);
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            systemTheme = android.R.style.Theme_DeviceDefault_Dialog_Alert;
        } else {
            systemTheme = 0;
        }
    }

    /**
     * Must run after dataDirectory is set, because openConfigDatabase builds its file paths from
     * it. Every socket, file and port slot is reset here, so calling it again drops any references
     * held in those slots.
     */
    public static void initDisplay(Activity activity) {
        int index;
        openConfigDatabase();
        for (index = 0; index < 10; index++) {
            tcpSockets[index] = null;
        }
        for (index = 0; index < 10; index++) {
            udpSockets[index] = null;
        }
        for (index = 0; index < 10; index++) {
            btSockets[index] = null;
        }
        for (index = 0; index < 10; index++) {
            openFiles[index] = null;
        }
        for (index = 0; index < 10; index++) {
            portNames[index] = "";
        }
        for (index = 0; index < 10; index++) {
            // Unlike the other slots, printerJobs gets a fresh object in each slot, so callers can
            // use any of the ten without a null check.
            printerJobs[index] = new PrinterJob();
        }
        for (index = 0; index < 40; index++) {
            serialPorts[index] = null;
        }
        for (index = 0; index < 40; index++) {
            bluetoothSockets[index] = null;
        }
        for (index = 0; index < 10; index++) {
            libraryHandles[index] = 0;
        }
        // getDefaultAdapter returns null on a device without Bluetooth.
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // Both message tables must be filled before CommDialog or any other caller reads
        // statusMessages or errorMessages.
        loadMessageTable();
        loadErrorMessages();
        commDialog = new CommDialog(activity);

        Point size = new Point();
        // getSize reports the usable area, which leaves out system decorations such as an
        // on-screen navigation bar.
        activity.getWindowManager().getDefaultDisplay().getSize(size);
        screenWidth = size.x;
        screenHeight = size.y;
        // Orientation code 1 stands for portrait and 2 for landscape, as getNavigationBarHeight
        // shows by adding the "_landscape" suffix whenever the code is not 1.
        navigationBarHeightLandscape = getNavigationBarHeight(activity, 2);
        navigationBarHeight = getNavigationBarHeight(activity, 1);
        navigationBarWidthLandscape = getNavigationBarWidth(activity, 2);
        navigationBarWidth = getNavigationBarWidth(activity, 1);
        statusBarHeight = 25;
        // getIdentifier returns 0 when the platform has no such resource, which leaves the
        // 25-pixel fallback in place.
        int resId = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resId > 0) {
            statusBarHeight = activity.getResources().getDimensionPixelSize(resId);
        }
    }

    /**
     * On API 17 and later, reports soft navigation when the real display is larger than the usable
     * one. For example, a real size of 1080x1920 against a usable 1080x1794 gives true. On older
     * versions it returns true only when the device has neither a permanent menu key nor a back
     * key.
     */
    public static boolean hasOnScreenNavigation(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            Display screenDisplay = activity.getWindowManager().getDefaultDisplay();
            DisplayMetrics rawMetrics = new DisplayMetrics();
            screenDisplay.getRealMetrics(rawMetrics);
            int actualHeight = rawMetrics.heightPixels;
            int actualWidth = rawMetrics.widthPixels;
            DisplayMetrics usableMetrics = new DisplayMetrics();
            screenDisplay.getMetrics(usableMetrics);
            int usableHeight = usableMetrics.heightPixels;
            int usableWidth = usableMetrics.widthPixels;
            if (actualWidth > usableWidth || actualHeight > usableHeight) {
                return true;
            }
            return false;
        } else {
            boolean hasMenuKey = ViewConfiguration.get(activity).hasPermanentMenuKey();
            boolean hasBackKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);
            if (!hasMenuKey && !hasBackKey) {
                return true;
            }
            return false;
        }
    }

    /**
     * Returns the bar height in pixels, or 0 when there are no on-screen keys, when isTabletLayout
     * is true, or when the dimension resource is missing. Orientation 1 reads
     * "navigation_bar_height", and any other value reads "navigation_bar_height_landscape".
     */
    public static int getNavigationBarHeight(Activity activ, int orientation) {
        int result = 0;
        if (hasOnScreenNavigation(activ)) {
            Resources resources = activ.getResources();
            if (!isTabletLayout(activ, orientation)) {
                String resName = "navigation_bar_height";
                if (orientation != 1)
                    resName += "_landscape";
                int resId = resources.getIdentifier(resName, "dimen", "android");
                if (resId > 0)
                    result = activ.getResources().getDimensionPixelSize(resId);
            }
        }
        return result;
    }

    /**
     * This is the complement of getNavigationBarHeight. A width is returned only when
     * isTabletLayout is true, in which case the bar is treated as a side bar, so a given
     * orientation yields either a height or a width but never both.
     */
    public static int getNavigationBarWidth(Activity activity, int orientation) {
        int result = 0;
        if (hasOnScreenNavigation(activity)) {
            Resources resources = activity.getResources();
            if (isTabletLayout(activity, orientation)) {
                int resId = resources.getIdentifier("navigation_bar_width", "dimen", "android");
                if (resId > 0)
                    result = activity.getResources().getDimensionPixelSize(resId);
            }
        }
        return result;
    }

    /**
     * Returns true only when orientation is 2 and smallestScreenWidthDp is non-zero and below 600.
     * For example, orientation 2 with a value of 360 gives true, while a value of 600, a value of
     * 0 or orientation 1 gives false.
     */
    public static boolean isTabletLayout(Context context, int orientation) {
        boolean result = false;
        if (orientation != 2)
            return false;
        Configuration configuration = context.getResources().getConfiguration();
        int smallestWidthDp = configuration.smallestScreenWidthDp;
        if (smallestWidthDp < 600 && smallestWidthDp != 0) {
            result = true;
            return result;
        }
        return result;
    }

    /**
     * Returns false after showing a message on the first failing step. On success, terminalDb is
     * open, terminalId is set, loadConfiguration has run, the ToPDA and ToPC folders exist and
     * syncLogPath points at the log file.
     */
    static boolean openConfigDatabase() {
        // Any earlier connection is closed before the same file is reopened, so only one
        // terminalDb is ever held.
        if (terminalDb != null) {
            terminalDb.close();
            terminalDb = null;
            System.gc();
        }
        String dbPath = CUtil.FixPath(dataDirectory + "\\Kalipso.KDB");
        // The create flag starts from whether the file is missing. It is also set when the file
        // exists but has no MFTER table.
        boolean create = !CUtil.FileExists(dbPath);
        terminalDb = new Database();
        if (!terminalDb.open(dbPath, "", 1000, true, false)) {
            CUtil.showMessage("Error. Unable to connect to the terminal configuration Data Base.", currentActivity);
            return false;
        }
        DbCursor cursor = new DbCursor(terminalDb);
        if (!create) {
            // sqlite_master lists the file's tables, so zero rows here means MFTER was never
            // created.
            if (!cursor.execute("select * from sqlite_master where tbl_name='MFTER'")) {
                CUtil.showMessage("Error. Unable to read the terminal configuration Data Base.", currentActivity);
                cursor.close();
                return false;
            }
            if (cursor.getRowCount() == 0)
                create = true;
        }
        if (create) {
            if (!cursor.execute("CREATE TABLE MFSYN (SYNNUM INT, SYNDSC NTEXT, SYNTIP SMALLINT, SYNPRT INT, SYNBDR SMALLINT, SYNPAR SMALLINT, SYNDTB SMALLINT, SYNSTB SMALLINT, SYNFLX SMALLINT, SYNTMO INT, SYNTNT INT, SYNTMW INT, SYNREC NTEXT, SYNALT NTEXT, SYNNOM NTEXT, SYNSRV NTEXT, SYNTEL NTEXT, SYNUSR NTEXT, SYNPWD NTEXT, SYNMPW NTEXT, SYNCMG INT, SYNENC INT, SYNACL NTEXT, SYNSYN NTEXT, Primary Key(SYNNUM))")) {
                CUtil.showMessage("Error. Unable to create the terminal configuration Data Base.", currentActivity);
                cursor.close();
                return false;
            }
            if (!cursor.execute("CREATE TABLE MFTER (TERPAR NTEXT, TERDSC NTEXT, TERVAL NTEXT, TERACL NTEXT, TERSYN NTEXT, Primary Key(TERPAR))")) {
                CUtil.showMessage("Error. Unable to create the terminal configuration Data Base.", currentActivity);
                cursor.close();
                return false;
            }
            // Seeds the terminal code row with "1", so a new database yields terminalId "1".
            if (!cursor.execute("Insert Into MFTER(TERPAR, TERVAL, TERDSC) Values('COD','1','Codigo do terminal')")) {
                CUtil.showMessage("Error. Unable to create the terminal configuration Data Base.", currentActivity);
                cursor.close();
                return false;
            }
        }
        // If the stored code converts to 0, for example when it is empty or "0", terminalId falls
        // back to "1".
        terminalId = CUtil.readProperty(cursor, "COD", null);
        if (CUtil.StringToInt(terminalId) == 0)
            terminalId = "1";
        int[] versionParts = {8, 2, 4, 7, 5, 4, 3, 8, 5, 3, 2, 7, 6, 5, 0, 8, 3, 2, 7};
        // loadConfiguration reads through terminalDb, so it can only run after the open and the
        // table setup above.
        if (!loadConfiguration()) {
            cursor.close();
            return false;
        }
        // mkdirs creates any missing parent folders. The following mkdir does nothing when the
        // folder already exists.
        File dir = new File(CUtil.FixPath(dataDirectory + "\\ToPDA"));
        dir.mkdirs();
        dir.mkdir();
        dir = new File(CUtil.FixPath(dataDirectory + "\\ToPC"));
        dir.mkdirs();
        dir.mkdir();
        syncLogPath = CUtil.FixPath(dataDirectory + "\\LogSinc.txt");
        cursor.close();
        return true;
    }

    /**
     * Requires an open terminalDb and returns true on every path, even when ensureConfigTable
     * reports an error.
     */
    static boolean loadConfiguration() {
        String version;
        DbCursor cursor = new DbCursor(terminalDb);
        IniReader config = new IniReader();
        config.load(CUtil.FixPath(dataDirectory + "\\KClient.ini"));
        // connectionType is set back to 2 on every load, before any other setting is read.
        connectionType = 2;
        version = CUtil.readProperty(cursor, "MIS-SNT", null);
        // The MIS-* rows are checked and repaired only when the stored MIS-SNT value differs from
        // clientIdentification.
        if (!version.equals(clientIdentification)) {
            ensureConfigTable(cursor);
        }
        // If ensureConfigTable has just run, this reads the timestamp it wrote.
        cbdValue = CUtil.readProperty(cursor, "MIS-CBD", null);
        version = CUtil.readProperty(cursor, "DEM", null);
        // A DemoMode key in the KConfig section of KClient.ini overrides the DEM row, because the
        // row value is passed only as the default.
        version = config.getString("KConfig", "DemoMode", version);
        // The check ignores case, so "y", "Yes" and "YES" all enable demo mode, and any other text
        // disables it.
        demoMode = version.equalsIgnoreCase("Y") || version.equalsIgnoreCase("YES");
        if (demoMode)
            demoConfig.e = "3385";
        cursor.close();
        return true;
    }

    /**
     * Frees devices first, then the active scanner, the connections, native libraries, the SSH
     * client and the modem, and finally the two databases. After it returns, configDb and mainDb
     * are null, so any later database use needs a fresh open.
     */
    public static void releaseResources() {
        if (printerDriver != null) {
            printerDriver.a();
            printerDriver.b();
            printerDriver.c();
            printerDriver.d();
            printerDriver.e();
            printerDriver.f();
            printerDriver.g();
            printerDriver.h();
            printerDriver.i();
            printerDriver.j();
            printerDriver = null;
        }
        if (barcodeScanner != null) {
            barcodeScanner.d();
            barcodeScanner = null;
        }
        if (posTerminal != null) {
            posTerminal.a();
            posTerminal = null;
        }
        if (cashDrawer != null) {
            cashDrawer.a();
            cashDrawer = null;
        }
        // closeActiveScanner receives an empty context with action 0, no parameters and no
        // arguments.
        CommandContext ctx = new CommandContext();
        ctx.actionId = 0;
        ctx.parameters = "";
        ctx.arguments = null;
        CMyFormDlg.closeActiveScanner(ctx);
        if (activeConnection != null) {
            activeConnection.b();
            activeConnection = null;
        }
        // backupConnection is dropped without any close call.
        if (backupConnection != null) {
            backupConnection = null;
        }
        // Each freed handle is reset to 0, so a second call to releaseResources does not free the
        // same library again.
        for (int idx = 0; idx < 10; idx++) {
            if (libraryHandles[idx] != 0) {
                NativeDll.FreeLibrary(libraryHandles[idx]);
                libraryHandles[idx] = 0;
            }
        }
        if (sshClient != null) {
            SSHFTPClient.Free();
            sshClient = null;
        }
        if (gsmModem != null) {
            gsmModem.a();
            gsmModem = null;
        }
        configDb.close();
        mainDb.close();
        configDb = null;
        mainDb = null;
        // productCode returns to its initial value, along with both form references.
        productCode = "KC40";
        mainForm = null;
        secondaryForm = null;
    }

    /**
     * Does nothing while btConnector is null. restartCommunication follows the same rule.
     */
    public static void stopCommunication() {
        if (btConnector != null) {
            btConnector.b();
        }
    }

    public static void restartCommunication() {
        if (btConnector != null) {
            btConnector.c();
        }
    }

    /**
     * Returns at once while a client already exists. blockingConnect holds the calling thread for
     * up to 10 seconds, so this must not run on the main thread. On failure the field is reset to
     * null, so the next call tries again.
     */
    public static void initGoogleApi(Context context) {
        if (googleApiClient != null)
            return;
        googleApiClient = new GoogleApiClient.Builder(context)
            .addApi(LocationServices.API)
            .build();
        ConnectionResult result = googleApiClient.blockingConnect(10L, TimeUnit.SECONDS);
        if (!result.isSuccess())
            googleApiClient = null;
    }

    /**
     * Repairs the MIS-CBD and MIS-SNT rows in MFTER, returning false after showing a message when
     * any statement fails. For example, if MIS-SNT holds "X" and the current identification is
     * "Y", MIS-CBD receives the current date and time and MIS-SNT becomes "Y". A missing MIS-CBD
     * row is inserted with that same date-time text.
     */
    static boolean ensureConfigTable(DbCursor cursor) {
        StringHolder configVal;
        StringHolder configVal2;
        boolean minorChanged;
        configVal = new StringHolder("");
        configVal2 = new StringHolder("");
        // The two holders receive the current date and time, which are written back to back as one
        // TERVAL value.
        CUtil.getCurrentDateTime(configVal, configVal2);
        if (!cursor.execute("Select TERVAL From MFTER Where TERPAR='MIS-CBD'")) {
            CUtil.showMessage("Error reading the configuration from the Data Base terminal!", currentActivity);
            return false;
        }
        cursor.moveFirst();
        if (cursor.isEof()) {
            if (!cursor.execute("Insert Into MFTER(TERPAR, TERVAL, TERSYN) Values('MIS-CBD','" + configVal.value + configVal2.value + "','N')")) {
                CUtil.showMessage("Error reading the configuration from the Data Base terminal!", currentActivity);
                return false;
            }
        }
        if (!cursor.execute("Select TERVAL From MFTER Where TERPAR='MIS-SNT'")) {
            CUtil.showMessage("Error reading the configuration from the Data Base terminal!", currentActivity);
            return false;
        }
        cursor.moveFirst();
        // A missing MIS-SNT row is inserted with the current identification, and MIS-CBD is then
        // restamped so it matches the new identification.
        if (cursor.isEof()) {
            if (!cursor.execute("Insert Into MFTER(TERPAR, TERVAL, TERSYN) Values('MIS-SNT','" + CUtil.clientIdentification(sntVersion) + "','N')")) {
                CUtil.showMessage("Error reading the configuration from the Data Base terminal!", currentActivity);
                return false;
            }
            if (!cursor.execute("Update MFTER Set TERVAL='" + configVal.value + configVal2.value + "' Where TERPAR='MIS-CBD'")) {
                CUtil.showMessage("Error reading the configuration from the Data Base terminal!", currentActivity);
                return false;
            }
        } else {
            // Compares the first column of the first row, which is TERVAL, with the identification
            // built from sntVersion.
            minorChanged = !cursor.getString(0).equals(CUtil.clientIdentification(sntVersion));
            if (minorChanged) {
                if (!cursor.execute("Update MFTER Set TERVAL='" + configVal.toString() + configVal2.toString() + "' Where TERPAR='MIS-CBD'")) {
                    CUtil.showMessage("Error reading the configuration from the Data Base terminal!", currentActivity);
                    return false;
                }
                if (!cursor.execute("Update MFTER Set TERVAL='" + CUtil.clientIdentification(sntVersion) + "' Where TERPAR='MIS-SNT'")) {
                    CUtil.showMessage("Error reading the configuration from the Data Base terminal!", currentActivity);
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Callers pick messages by index, so the order must stay fixed. Entries ending in a space are
     * followed directly by appended text, and indexes 48 to 54 hold button captions.
     */
    static void loadMessageTable() {
        statusMessages[0] = "Establishing local connection...";
        statusMessages[1] = "Opening COM port ";
        statusMessages[2] = "Opened COM port ";
        statusMessages[3] = "Unable to send identification!";
        statusMessages[4] = "Didn't received confirmation!";
        statusMessages[5] = "Invalid confirmation!";
        statusMessages[6] = "Authorized!";
        statusMessages[7] = "Not authorized!";
        statusMessages[8] = "Failed to establish local connection...";
        statusMessages[9] = "Unable to open COM port ";
        statusMessages[10] = "Establishing GSM connection...";
        statusMessages[11] = "Calling ";
        statusMessages[12] = "Call Established!";
        statusMessages[13] = "Failed to establish GSM connection...";
        statusMessages[14] = "Invalid phone number!";
        statusMessages[15] = "Phone busy!";
        statusMessages[16] = "TimeOut calling ";
        statusMessages[17] = "Error writing to port ";
        statusMessages[18] = "Establishing TCP/IP connection...";
        statusMessages[19] = "Opening port ";
        statusMessages[20] = "Opened port ";
        statusMessages[21] = "Failed to establish TCP/IP connection...";
        statusMessages[22] = "Unable to connect to ";
        statusMessages[23] = "Sending files!";
        statusMessages[24] = "Sent all files!";
        statusMessages[25] = "Error in communication!";
        statusMessages[26] = "Error compressing file ";
        statusMessages[27] = "Error sending file ";
        statusMessages[28] = "Receiving files!";
        statusMessages[29] = "Error receiving files!";
        statusMessages[30] = "Received all files!";
        statusMessages[31] = "Error receiving files!";
        statusMessages[32] = "Unable to send end of communication!";
        statusMessages[33] = "Didn't receive end of communication!";
        statusMessages[34] = "End of communication!";
        statusMessages[35] = "Processing files!";
        statusMessages[36] = "Online Request!";
        statusMessages[37] = "Sending request!";
        statusMessages[38] = "Error sending request!";
        statusMessages[39] = "Waiting for answer!";
        statusMessages[40] = "Error receiving answer!";
        statusMessages[41] = "Received answer!";
        statusMessages[42] = "Error! Invalid answer!";
        statusMessages[43] = "Error copying file!";
        statusMessages[44] = "Receiving answer...";
        statusMessages[45] = "Processing files on server!";
        statusMessages[46] = "Please wait...";
        statusMessages[47] = "Establishing Bluetooth connection...";
        statusMessages[48] = "Ok";
        statusMessages[49] = "Abort";
        statusMessages[50] = "Cancel";
        statusMessages[51] = "Ignore";
        statusMessages[52] = "No";
        statusMessages[53] = "Retry";
        statusMessages[54] = "Yes";
    }

    /**
     * An index outside 0..59 is ignored without any error.
     */
    static void setMessage(int index, String value) {
        if (index >= 60 || index < 0) {
            return;
        }
        statusMessages[index] = value;
    }

    /**
     * Returns its result through the two holders. An empty libId selects the global arrays.
     * Otherwise the text that CUtil.beforeSeparator yields for "." is matched against the names in
     * subProjectNames, and if no name matches, the global arrays are used.
     */
    public static void resolveVariableArrays(String libId, VariableList varRef, StringVariableList flagRef) {
        int idx;
        if (libId.equals("")) {
            varRef.values = variableValues;
            flagRef.values = variableFlags;
            return;
        }
        String target = CUtil.beforeSeparator(libId, ".");
        idx = 0;
        // Only non-empty tokens are counted. For example, with subProjectNames ";;A;B" the target
        // "B" selects index 1. subProjectVariables and subProjectVariableFlags must follow this same order.
        CMyToken token = new CMyToken(subProjectNames, ";");
        while (token.HasTokens()) {
            String m = token.GetNextToken();
            if (m.length() > 0) {
                if (target.equals(m)) {
                    varRef.values = subProjectVariables[idx];
                    flagRef.values = subProjectVariableFlags[idx];
                    return;
                }
                idx++;
            }
        }
        varRef.values = variableValues;
        flagRef.values = variableFlags;
    }

    /**
     * A form takes precedence over vars, and each of those has 100 slots (0..99). Only when both
     * are null does the value go to the global or sub-project arrays, which have 1000 slots. An
     * index out of range is ignored, and the flag is written only when useFlag is true.
     */
    public static void setVariable(CMyFormDlg form, TempVars vars, int idx, String value, boolean useFlag, boolean flagVal, String libId) {
        if (form != null || vars != null) {
            if (form != null) {
                if (idx < 0 || idx >= 100) {
                    return;
                }
                if (useFlag) {
                    form.flags[idx] = flagVal;
                }
                form.localVariables[idx] = value;
            } else if (vars != null) {
                if (idx < 0 || idx >= 100) {
                    return;
                }
                if (useFlag) {
                    vars.m_variaveisString[idx] = flagVal;
                }
                vars.m_variaveis[idx] = value;
            }
        } else {
            if (idx < 0 || idx >= 1000) {
                return;
            }
            VariableList varRef = new VariableList(null);
            StringVariableList flagRef = new StringVariableList(null);
            resolveVariableArrays(libId, varRef, flagRef);
            if (useFlag) {
                flagRef.values[idx] = flagVal;
            }
            varRef.values[idx] = value;
        }
    }

    /**
     * A null argument is ignored. Otherwise the level and code become 0 and both texts become
     * empty.
     */
    public static void clearPrinterSettings(ErrorState settings) {
        if (settings == null) {
            return;
        }
        settings.level = 0;
        settings.message = "";
        settings.details = "";
        settings.code = 0;
    }

    /**
     * Copies the four values into settings field by field, and a null settings is ignored.
     */
    static void setPrinterSettings(ErrorState settings, int subId, String subStr, String msg, int flags) {
        if (settings == null) {
            return;
        }
        settings.level = subId;
        settings.message = subStr;
        settings.details = msg;
        settings.code = flags;
    }

    /**
     * Each name is bounded by STX and 0x03, so only an exact, case-sensitive name matches. For
     * example, with SALES attached, a query for "SALE" finds nothing.
     */
    static boolean isDatabaseAttached(String dbName) {
        return attachedDatabases.indexOf(stxChar + dbName + (char) 0x03) >= 0;
    }

    /**
     * Returns an empty string on success and an error text otherwise. Checks run in order: name,
     * file, already attached, MSS password, then the ATTACH statement. The name is added to
     * attachedDatabases only after the statement succeeds, so the registry never lists a failed
     * attach.
     */
    static String attachDatabase(String dbId, String dbPath, String passwd) {
        String filePath;
        DbCursor cursor;
        if (dbId.equals("")) {
            return "No database name specified!";
        } else if (dbPath.equals("")) {
            return "No file name specified for database \"" + dbId + "\"!";
        }
        filePath = CUtil.FixPath(dbPath);
        if (isDatabaseAttached(dbId)) {
            return "A DataBase named \"" + dbId + "\" is already connected!";
        }
        // With a password such as "MSS:secret", the text after "MSS:" is checked against the
        // file's PWA parameter. On a match, the file is attached with keyPassword instead of the
        // given text.
        if (CUtil.Left(passwd, 4).equals("MSS:")) {
            dbPath = checkMssPassword(filePath, CUtil.midString(passwd, 4));
            if (!dbPath.equals("")) {
                return dbPath;
            }
            passwd = keyPassword;
        }
        cursor = new DbCursor(mainDb);
        // For example, dbId Stock, the file /d/a.db and an empty password give: Attach Database
        // '/d/a.db' As "Stock". A KEY clause is added only for a non-empty password.
        dbPath = passwd.equals("") ? "Attach Database " + quoteLiteral(filePath) + " As " + quoteIdentifier(dbId) : "Attach Database " + quoteLiteral(filePath) + " As " + quoteIdentifier(dbId) + " KEY " + quoteLiteral(passwd);
        if (!cursor.execute(dbPath)) {
            cursor.close();
            return "Error attaching database \"" + dbId + "\" with file \"" + filePath + "\"!\r\n" + cursor.errorMessage;
        }
        attachedDatabases += stxChar + dbId + (char) 0x03;
        cursor.close();
        dbPath = "";
        return dbPath;
    }

    /**
     * Mirrors attachDatabase. The entry leaves attachedDatabases only after DETACH succeeds, so
     * the registry and the SQLite connection stay in step.
     */
    static String detachDatabase(String dbName) {
        DbCursor cursor;
        if (dbName.equals("")) {
            return "No database name specified!";
        }
        if (!isDatabaseAttached(dbName)) {
            return "A DataBase named \"" + dbName + "\" is not connected!";
        }
        cursor = new DbCursor(mainDb);
        if (!cursor.execute("Detach Database " + quoteIdentifier(dbName))) {
            cursor.close();
            return "Error detaching database \"" + dbName + "\"!\r\n" + cursor.errorMessage;
        }
        attachedDatabases = attachedDatabases.replace(stxChar + dbName + (char) 0x03, "");
        cursor.close();
        return "";
    }

    /**
     * Doubles every single quote and wraps the result in single quotes, so O'Neil becomes
     * 'O''Neil'.
     */
    private static String quoteLiteral(String value) {
        return "'" + value.replace("'", "''") + "'";
    }

    /**
     * Doubles every double quote and wraps the result in double quotes, so a"b becomes "a""b".
     */
    private static String quoteIdentifier(String name) {
        return "\"" + name.replace("\"", "\"\"") + "\"";
    }

    /**
     * Opens the file with keyPassword, reads PWA from its MSTER table and compares it exactly with
     * passwd. Returns an empty string only on a match. A missing PWA row reads as empty, so then
     * only an empty passwd matches.
     */
    static String checkMssPassword(String dbPath, String passwd) {
        DbCursor reader;
        Database mssDb;
        StringHolder configVal;
        mssDb = new Database();
        if (!mssDb.open(dbPath, keyPassword, 1000, false, false)) {
            return "Error connecting to MSS database with file \"" + dbPath + "\"!\r\n";
        }
        configVal = new StringHolder("");
        reader = new DbCursor(mssDb);
        String readError = readMssParameter(reader, "PWA", configVal);
        if (!readError.equals("")) {
            mssDb.close();
            reader.close();
            return "Error connecting to MSS database with file \"" + dbPath + "\"!\r\n" + reader.errorMessage;
        }
        mssDb.close();
        if (!configVal.value.equals(passwd)) {
            return "Error connecting to MSS database! Invalid administrator password!";
        }
        dbPath = "";
        return dbPath;
    }

    /**
     * Returns an empty string without querying when result is null. Otherwise result.value
     * receives TERVAL from the first matching row, or an empty string when no row matches.
     */
    static String readMssParameter(DbCursor reader, String name, StringHolder result) {
        String dbPath;
        if (result == null) {
            return "";
        }
        dbPath = "Select TERVAL From MSTER Where TERPAR='" + name + "'";
        if (!reader.execute(dbPath)) {
            return "Error reading parameter from MSS Database!\r\n" + reader.errorMessage;
        }
        reader.moveFirst();
        if (!reader.isEof()) {
            result.value = reader.getString(0);
        } else {
            result.value = "";
        }
        return "";
    }

    /**
     * Only indexes 0 to 24 return text, and any other index returns an empty string.
     */
    static String getErrorMessage(int idx) {
        if (idx >= 0 && idx < 25) {
            return errorMessages[idx];
        }
        return "";
    }

    /**
     * A negative index leaves out that table text, and both negative, or either at 25 or above,
     * gives an empty string. For example, subId 0, subStr a.txt, flags 1 and msg "" give the text
     * Can't open file" followed by a.txt and a closing quote.
     */
    static String formatErrorMessage(int subId, String subStr, int flags, String msg) {
        if (subId < 0 && flags < 0) {
            return "";
        }
        if (subId >= 25) {
            return "";
        }
        if (flags >= 25) {
            return "";
        }
        if (subId < 0) {
            return subStr + errorMessages[flags] + msg;
        }
        if (flags < 0) {
            return errorMessages[subId] + subStr + msg;
        }
        return errorMessages[subId] + subStr + errorMessages[flags] + msg;
    }

    /**
     * Entries 0 and 1 are the opening and closing parts that wrap a file name, as
     * formatErrorMessage combines them.
     */
    static void loadErrorMessages() {
        errorMessages[0] = "Can't open file\"";
        errorMessages[1] = "\"";
        errorMessages[2] = "Error reading the Document from Database!";
        errorMessages[3] = "Error selecting printer.";
        errorMessages[4] = "Error reading printer layout.";
        errorMessages[5] = "Wrong Number of arguments for the function:";
        errorMessages[6] = "Error executing printer instruction.";
        errorMessages[7] = "Invalid SQL Function!";
        errorMessages[8] = "Error executing N1 SQL function!";
        errorMessages[9] = "Error executing N2 SQL function!";
        errorMessages[10] = "Error reading printer layout or end of layout not found!";
        errorMessages[11] = "Error registering Printer CE or invalid license!";
        errorMessages[12] = "Error executing N3 SQL function!";
        errorMessages[13] = "Continue Printing?";
        errorMessages[14] = "Click ok to continue printing...";
        errorMessages[15] = "Can't open port.";
        errorMessages[16] = "Error initializing printer!";
        errorMessages[17] = "Can't configure Serial Port!";
        errorMessages[18] = "Error reading the tables from the Data Base!";
        errorMessages[19] = "Error reading synchronization configuration!";
        errorMessages[20] = "Error executing an SQL query in a remote database!";
        errorMessages[21] = "Error writing to printer port!";
        errorMessages[22] = "Error validating certified documents requirements!";
        errorMessages[23] = "Error generating barcode image!";
        errorMessages[24] = "Error starting/finishing page or document in printer";
        errorMessages[25] = "Error creating file!";
    }

    /**
     * Deletes only the plain files directly inside KSHAREK under the cache folder, leaving
     * subfolders and their contents in place. When the folder is missing, listFiles returns null
     * and nothing happens.
     */
    public static void clearShareCache(Context context) {
        int index;
        String cachePath = CUtil.AddPathSeparator(context.getCacheDir().getAbsolutePath(), false) + "KSHAREK";
        File[] files = new File(cachePath).listFiles();
        if (files == null) {
            return;
        } else {
            for (index = 0; index < files.length; index++) {
                if (!files[index].isDirectory()) {
                    files[index].delete();
                }
            }
        }
    }

    /**
     * Ordinals follow declaration order, from UNDEFINED at 0 to SQLITE at 3, so reordering the
     * constants changes any stored ordinal's meaning.
     */
    public static enum DatabaseType
    {
        UNDEFINED,
        ODBC,
        OLEDB,
        SQLITE;

        private DatabaseType() {

        }
    }
}
