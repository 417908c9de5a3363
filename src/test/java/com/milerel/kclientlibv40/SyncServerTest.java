/*
 * Robolectric tests of synchronizing with a SyncServer that each test runs on localhost over a
 * temporary folder, with password "secret". settings fills and saves the server settings screen,
 * and sync opens the sync screen and presses Sync. The tests then read the screen's log lines and
 * the files on both sides. setUp starts the server on port 0 and keeps the returned port for
 * settings and SyncClient, and tearDown stops it.
 */
package com.milerel.kclientlibv40;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.widget.EditText;

import cds.CDS.ePickingLite.Host;
import cds.CDS.ePickingLite.R;

import com.milerel.syncserver.SyncServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileWriter;

@RunWith(RobolectricTestRunner.class)
public class SyncServerTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    SyncServer server;
    int port;
    File data;

    @Before
    public void setUp() throws Exception {
        Host.newProcess();
        Host.terminal();
        data = new File(CDadosCarregados.dataDirectory);
        // The temporary folder is the server's storage: files for the terminal are placed under
        // it, and files the server receives are read from it.
        server = new SyncServer(folder.getRoot(), "secret");
        port = server.start(0);
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
    }

    /**
     * The port parameter hides the field of the same name. Timeout and tries are both set to 2.
     */
    void settings(String host, int port, String password) {
        CSincronizarServerDlg settings = Robolectric.buildActivity(CSincronizarServerDlg.class).setup().get();
        ((EditText) settings.findViewById(R.id.CSincronizarServerDlg_EditServer)).setText(host);
        ((EditText) settings.findViewById(R.id.CSincronizarServerDlg_EditPort)).setText(String.valueOf(port));
        ((EditText) settings.findViewById(R.id.CSincronizarServerDlg_EditTimeout)).setText("2");
        ((EditText) settings.findViewById(R.id.CSincronizarServerDlg_EditTries)).setText("2");
        ((EditText) settings.findViewById(R.id.CSincronizarServerDlg_EditPassword)).setText(password);
        settings.findViewById(R.id.CSincronizarServerDlg_ButtonSave).performClick();
    }

    CSincronizarDlg sync() {
        CSincronizarDlg screen = Robolectric.buildActivity(CSincronizarDlg.class).setup().get();
        screen.findViewById(R.id.CSincronizarDlg_ButtonSync).performClick();
        return screen;
    }

    @Test
    public void syncSendsTheTerminalsFilesAndInstallsWhatWaitsForIt() throws Exception {
        settings("localhost", port, "secret");
        // "A100;5" is 6 bytes, the length the received copy is expected to have in folder 1/in.
        try (FileWriter out = new FileWriter(new File(data, "ToPC/orders.txt"))) {
            out.write("A100;5");
        }
        // Archives waiting for the terminal go in 1/out; 1 is also the code a fresh terminal gets
        // in TerminalTest.
        new File(folder.getRoot(), "1/out").mkdirs();
        Host.archive("SECOND.KZP", new File(folder.getRoot(), "1/out"));
        CSincronizarDlg screen = sync();
        Host.until(() -> screen.logItems.contains("Synchronization finished!"));
        assertEquals(6, new File(folder.getRoot(), "1/in/orders.txt").length());
        // Afterwards ToPC is expected to be empty and SECOND.KZP installed.
        assertEquals(0, new File(data, "ToPC").list().length);
        assertTrue(new File(data, "SECOND/SECOND.KPR").exists());
        assertTrue(screen.logItems.contains("Authorized!"));
        assertTrue(screen.logItems.contains("End of communication!"));
    }

    @Test
    public void aWrongPasswordIsRefusedAndNothingMoves() throws Exception {
        // With the wrong password the file stays in ToPC and folder 1 is never created on the
        // server.
        settings("localhost", port, "guess");
        new File(data, "ToPC/orders.txt").createNewFile();
        CSincronizarDlg screen = sync();
        Host.answer("Error synchronizing with server!", DialogInterface.BUTTON_POSITIVE);
        assertTrue(screen.logItems.contains("Not authorized!"));
        assertTrue(new File(data, "ToPC/orders.txt").exists());
        assertFalse(new File(folder.getRoot(), "1").exists());
    }

    @Test
    public void aServerNotRunningOrNotConfiguredIsReported() throws Exception {
        // No settings have been saved yet in this test, so the run is expected to log "Server not
        // configured!".
        CSincronizarDlg unset = sync();
        Host.answer("Error synchronizing with server!", DialogInterface.BUTTON_POSITIVE);
        assertTrue(unset.logItems.contains("Server not configured!"));
        // The server is stopped before the settings are saved, so the port answers nothing. With
        // tries set to 2 the screen logs "Opening port" twice and then reports that it is unable
        // to connect.
        server.stop();
        settings("localhost", port, "secret");
        CSincronizarDlg screen = sync();
        Host.answer("Error synchronizing with server!", DialogInterface.BUTTON_POSITIVE);
        assertEquals(2, screen.logItems.stream().filter(line -> line.startsWith("Opening port")).count());
        assertTrue(screen.logItems.stream().anyMatch(line -> line.startsWith("Unable to connect to localhost:" + port)));
    }

    @Test
    public void downloadFileFetchesANamedArchive() {
        // STOCK.KZP sits at the server root, and the client asks for it by a name with a leading
        // backslash.
        Host.archive("STOCK.KZP", folder.getRoot());
        // The client is built directly with the test's port and password. downloadFile returns 0
        // on success and -1 when the server lacks the file, and in that case errorMessage holds
        // "File not found!".
        SyncClient client = new SyncClient(null, 3, port, "localhost", "", 2, 1, 0, 0, "", 0, 0, "X", "", "", "KC40", 1, "client", "",
                2, true, "secret", false, "");
        String target = new File(data, "ToPDA/STOCK.KZP").getPath();
        assertEquals(0, client.downloadFile("\\STOCK.KZP", target, 1, true));
        assertTrue(new File(target).length() > 0);
        assertEquals(-1, client.downloadFile("\\NONE.KZP", target + "2", 1, true));
        assertEquals("File not found!", client.errorMessage);
    }
}
