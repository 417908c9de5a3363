/*
 * Drives the launcher activity under Robolectric through its main flows: installing and opening
 * projects from the grid, offering a home-screen shortcut on a long press, and starting from
 * command lines that download, move, reject or open a project. Each test copies the bundled
 * project archive to where its flow expects it, then steps through the activities the client
 * starts and answers their dialogs. The command-line test also runs a local sync server in a
 * temporary folder.
 */
package cds.CDS.ePickingLite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.GridView;
import android.widget.TextView;

import com.milerel.kclientlibv40.CDadosCarregados;
import com.milerel.kclientlibv40.CMyFormDlg;
import com.milerel.kclientlibv40.CSincronizarDlg;
import com.milerel.syncserver.SyncServer;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;

@RunWith(KcRunner.class)
public class GenericClientTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Before
    public void setUp() {
        // Runs before every test; the command-line test calls it again before each further launch.
        Host.newProcess();
    }

    /**
     * A null command line gives a plain launcher start; otherwise the COMMANDLINE extra carries
     * it, the same extra the shortcut intent holds.
     */
    static KClientDlg launch(String commandLine) {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        if (commandLine != null) {
            intent.putExtra("COMMANDLINE", commandLine);
        }
        return Robolectric.buildActivity(KClientDlg.class, intent).setup().get();
    }

    /**
     * Files.copy without options does not create folders and fails when the target exists, hence
     * the mkdirs first.
     */
    static void bundled(File target) throws Exception {
        target.getParentFile().mkdirs();
        Files.copy(new File("target/assets/ePickingLite.KZP").toPath(), target.toPath());
    }

    static GridView grid(KClientDlg client) {
        return client.findViewById(R.id.projectGridView);
    }

    @Test
    public void theGridListsOpensAndSyncsProjects() throws Exception {
        KClientDlg client = launch(null);
        assertEquals("com.milerel.kclientv40", client.getPackageName());
        assertEquals("V4.0.0 2019-07-08", ((TextView) client.findViewById(R.id.projectVersionLabel)).getText().toString());
        assertEquals(0, grid(client).getAdapter().getCount());

        // ToPDA is SyncHelper's receive folder, so the archive looks as if sync had delivered it.
        bundled(new File(CDadosCarregados.dataDirectory, "ToPDA/ePickingLite.KZP"));
        client.findViewById(R.id.project_SyncronizeButton).performClick();
        CSincronizarDlg sync = Host.started(client);
        assertEquals(0, sync.getIntent().getIntExtra("m_importAuto", -1));
        sync.findViewById(R.id.CSincronizarDlg_ButtonSync).performClick();
        // No server is configured, so the server part fails with this dialog; the archive is still
        // installed, as the wait for the KPR shows.
        Host.answer("Error synchronizing with server!", DialogInterface.BUTTON_POSITIVE);
        Host.until(() -> new File(CDadosCarregados.dataDirectory, "ePickingLite/ePickingLite.KPR").exists());
        sync.findViewById(R.id.CSincronizarDlg_ButtonExit).performClick();
        Host.returnResult(sync, client);
        assertEquals("ePickingLite", grid(client).getAdapter().getItem(0));

        grid(client).performItemClick(grid(client).getChildAt(0), 0, 0);
        CMyFormDlg page = Host.started(client);
        assertEquals("ePicking", page.getTitle().toString());
        // Feeding the form's result back must leave the client running; only the exit button
        // finishes it.
        shadowOf(client).receiveResult(page.getIntent(), 0, null);
        Host.idle();
        assertTrue(!client.isFinishing());
        client.findViewById(R.id.exitButton).performClick();
        assertTrue(client.isFinishing());
    }

    @Test
    public void aLongPressOffersAShortcut() throws Exception {
        KClientDlg client = launch(null);
        bundled(new File(CDadosCarregados.dataDirectory, "ToPDA/ePickingLite.KZP"));
        // Started directly with m_importAuto 1 and m_createDataBase true, the sync screen installs
        // and finishes without any clicks.
        CSincronizarDlg sync = Robolectric.buildActivity(CSincronizarDlg.class, new Intent().putExtra("m_importAuto", 1)
                .putExtra("m_createDataBase", true)).setup().get();
        Host.until(sync::isFinishing);
        client.onActivityResult(3, 0, null);
        Host.idle();
        grid(client).getOnItemLongClickListener().onItemLongClick(grid(client), grid(client).getChildAt(0), 0, 0);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Create shortcut?", shadowOf(ask).getTitle().toString());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
        // Confirming broadcasts an install-shortcut intent whose launch intent carries the project
        // code as COMMANDLINE, plus an icon.
        Intent shortcut = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
        assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", shortcut.getAction());
        Intent start = shortcut.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        assertEquals("ePickingLite", start.getStringExtra("COMMANDLINE"));
        assertNotNull(shortcut.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON));

        // With the KPR gone, confirming again ends in the not-found text that
        // SyncHelper.validateProject builds.
        new File(CDadosCarregados.dataDirectory, "ePickingLite/ePickingLite.KPR").delete();
        grid(client).getOnItemLongClickListener().onItemLongClick(grid(client), grid(client).getChildAt(0), 0, 0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
        Host.answer("Project ePickingLite not found!", DialogInterface.BUTTON_POSITIVE);
    }

    @Test
    public void commandLinesDownloadMoveOrOpenProjects() throws Exception {
        SyncServer server = new SyncServer(folder.getRoot(), "secret");
        // Port 0 lets the system choose a free port, which start returns for the command line.
        int port = server.start(0);
        bundled(new File(folder.getRoot(), "ePickingLite.KZP"));
        // A type 1 command line names the project, the local server's host and port, and its
        // password; the sync screen opens with m_importAuto 1, followed by the project's form.
        KClientDlg client = launch("1 ePickingLite localhost " + port + " 2 1 0 secret");
        CSincronizarDlg sync = Host.started(client);
        assertEquals(1, sync.getIntent().getIntExtra("m_importAuto", 0));
        Host.returnResult(sync, client);
        assertEquals("ePicking", Host.<CMyFormDlg>started(client).getTitle().toString());
        server.stop();

        Host.newProcess();
        File storage = RuntimeEnvironment.getApplication().getExternalFilesDir("storage");
        bundled(new File(storage, "ePickingLite.KZP"));
        // Type 5 takes the archive from the app's external storage folder; the sync screen gets
        // m_importAuto 2 and the archive leaves that folder.
        KClientDlg moved = launch("5 ePickingLite");
        CSincronizarDlg replace = Host.started(moved);
        assertEquals(2, replace.getIntent().getIntExtra("m_importAuto", 0));
        assertTrue(!new File(storage, "ePickingLite.KZP").exists());

        Host.newProcess();
        // A code containing ../ is refused with an error dialog.
        launch("2 ../ePickingLite");
        Host.answer("Invalid project code!", DialogInterface.BUTTON_POSITIVE);

        Host.newProcess();
        // A bare code opens the form directly, and the full command line, query included, stays in
        // CDadosCarregados.commandLine.
        KClientDlg direct = launch("ePickingLite?order=1");
        assertEquals("ePicking", Host.<CMyFormDlg>started(direct).getTitle().toString());
        assertEquals("ePickingLite?order=1", CDadosCarregados.commandLine);
    }
}
