package cds.CDS.ePickingLite;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.util.TypedValue;

import com.milerel.kclientlibv40.CDadosCarregados;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.function.BooleanSupplier;

/**
 * The host's part in the tests: runs the UI thread's queue, starts the activities the app asks
 * for and hands their results back, as Android does.
 */
public class Host {
    /**
     * Forgets the process-wide state a previous test left, as a new process would.
     */
    public static void newProcess() {
        // Each database is closed before it is nulled, so no file stays open into the next test.
        if (CDadosCarregados.configDb != null) CDadosCarregados.configDb.close();
        if (CDadosCarregados.mainDb != null) CDadosCarregados.mainDb.close();
        if (CDadosCarregados.terminalDb != null) CDadosCarregados.terminalDb.close();
        CDadosCarregados.configDb = null;
        CDadosCarregados.mainDb = null;
        CDadosCarregados.terminalDb = null;
        CDadosCarregados.mainForm = null;
        CDadosCarregados.secondaryForm = null;
        CDadosCarregados.projectStack = "";
        CDadosCarregados.restartCommandLine = "";
        CDadosCarregados.commandLine = "";
        CDadosCarregados.attachedDatabases = "";
        CDadosCarregados.subProjectNames = "";
        CDadosCarregados.subProjectCount = 0;
        CDadosCarregados.pushMessage = null;
        CDadosCarregados.pageWidth = 0;
        CDadosCarregados.pageHeight = 0;
        CDadosCarregados.textSizeUnit = TypedValue.COMPLEX_UNIT_PX;
        // Both scale slots go back to 1.0; FormTest sets slot 0 to other values.
        for (int o = 0; o < 2; o++) {
            CDadosCarregados.scaleX[o] = 1.0;
            CDadosCarregados.scaleY[o] = 1.0;
        }
    }

    /**
     * Installs a test archive with the sync screen and opens its databases as the client does.
     */
    public static void project(String code) {
        java.io.File toPda = new java.io.File(CDadosCarregados.dataDirectory, "ToPDA");
        archive(code + ".KZP", toPda);
        Intent intent = new Intent().putExtra("m_importAuto", 1).putExtra("m_importDataAuto", true).putExtra("m_createDataBase", true);
        // The sync screen is started on its own, without the client.
        com.milerel.kclientlibv40.CSincronizarDlg sync = Robolectric.buildActivity(com.milerel.kclientlibv40.CSincronizarDlg.class, intent).setup().get();
        // Stops at whichever comes first: the screen finishing or its Exit button turning enabled.
        until(() -> sync.isFinishing() || sync.findViewById(R.id.CSincronizarDlg_ButtonExit).isEnabled());
        // If the Exit button was enabled but the screen did not finish, no database is opened and
        // configDb and mainDb keep their values.
        if (!sync.isFinishing()) {
            return;
        }
        // For code "FORMS" this is <dataDirectory>/FORMS/FORMS, which gets the .KPR and .KDB
        // endings.
        String folder = CDadosCarregados.dataDirectory + "/" + code + "/" + code;
        CDadosCarregados.configDb = new com.milerel.kclientlibv40.Database();
        CDadosCarregados.configDb.open(folder + ".KPR", "", 1000, true, true);
        CDadosCarregados.mainDb = new com.milerel.kclientlibv40.Database();
        CDadosCarregados.mainDb.open(folder + ".KDB", "", 1000, false, false);
    }

    /**
     * Opens a page of the project as the first form.
     */
    public static com.milerel.kclientlibv40.CMyFormDlg form(int page) {
        Intent intent = new Intent().putExtra("PAGIDJ", page).putExtra("SUB_PROJECT", "").putExtra("FIRST_FORM", true);
        return Robolectric.buildActivity(com.milerel.kclientlibv40.CMyFormDlg.class, intent).setup().get();
    }

    /**
     * The terminal set up as the client's start does it, for a screen tested on its own.
     */
    public static Activity terminal() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // project() builds its paths from dataDirectory, so this must run before it.
        CDadosCarregados.dataDirectory = activity.getFilesDir().getPath();
        CDadosCarregados.currentActivity = activity;
        CDadosCarregados.demoConfig = new com.milerel.kclientlibv40.DemoConfig();
        CDadosCarregados.clientIdentification = "test";
        CDadosCarregados.initDisplay(activity);
        return activity;
    }

    /**
     * Runs the UI thread until the condition holds (10 s at most).
     */
    public static void until(BooleanSupplier condition) {
        // The deadline is wall-clock time, 10000 ms from now. A condition that already holds
        // returns at once, without running the queue.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            // Moves the looper's clock on by 20 ms, so delayed posts also run.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
            // Checked again before the deadline test, so a condition that turns true on the last
            // round still passes.
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            try {
                // A real sleep gives other threads time; idleFor only moves the simulated clock.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Puts a test archive (built from src/test/project) into a folder.
     */
    public static void archive(String name, java.io.File folder) {
        try {
            // REPLACE_EXISTING lets a test install the same archive again.
            java.nio.file.Files.copy(new java.io.File("target/test-archives", name).toPath(), new java.io.File(folder, name).toPath(),
                    java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        } catch (java.io.IOException e) {
            // The checked exception becomes a test failure, so callers don't declare it.
            throw new AssertionError(e);
        }
    }

    /**
     * Answers the dialog showing text, with the given button.
     */
    public static void answer(String text, int button) {
        // A one-element array, because the lambda cannot assign a local variable.
        final android.app.AlertDialog[] found = new android.app.AlertDialog[1];
        until(() -> {
            for (android.app.Dialog dialog : org.robolectric.shadows.ShadowDialog.getShownDialogs()) {
                // Matching uses contains, so part of the message is enough. The first showing
                // dialog that matches is the one answered.
                if (dialog instanceof android.app.AlertDialog && dialog.isShowing()
                        && String.valueOf(shadowOf((android.app.AlertDialog) dialog).getMessage()).contains(text)) {
                    found[0] = (android.app.AlertDialog) dialog;
                    return true;
                }
            }
            return false;
        });
        found[0].getButton(button).performClick();
        // Runs the handlers the click posted before returning.
        idle();
    }

    /**
     * Saves what the activity shows as a PNG file.
     */
    public static void screenshot(Activity activity, String path) throws java.io.IOException {
        android.view.View root = activity.getWindow().getDecorView().getRootView();
        // The view must already be laid out; createBitmap rejects a zero width or height.
        android.graphics.Bitmap shot = android.graphics.Bitmap.createBitmap(root.getWidth(), root.getHeight(), android.graphics.Bitmap.Config.ARGB_8888);
        root.draw(new android.graphics.Canvas(shot));
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(path)) {
            shot.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + path);
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Starts the activity that from asked for last (waiting for it to be asked for).
     */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T started(Activity from) {
        ShadowActivity shadow = shadowOf(from);
        final Intent[] next = new Intent[1];
        // Only peeks inside the loop. The intent is removed once, below, so the next call sees the
        // one after it.
        until(() -> (next[0] = shadow.peekNextStartedActivity()) != null);
        shadow.getNextStartedActivity();
        try {
            // The intent must name an explicit component; its class is built directly.
            Class<T> type = (Class<T>) Class.forName(next[0].getComponent().getClassName());
            ActivityController<T> controller = Robolectric.buildActivity(type, next[0]).setup();
            return controller.get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Waits for the activity to finish and hands its result to the one that started it.
     */
    public static void returnResult(Activity finished, Activity caller) {
        until(finished::isFinishing);
        ShadowActivity shadow = shadowOf(finished);
        // receiveResult finds the request code by this intent, so it has to be the intent the
        // caller started.
        shadowOf(caller).receiveResult(finished.getIntent(), shadow.getResultCode(), shadow.getResultIntent());
        idle();
    }
}
