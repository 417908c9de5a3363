/*
 * Drives the single-project client activity through its start, project opening and form results,
 * with Host acting as Android: each activity the client asks for is built by hand, and its result
 * is fed back. Every test first clears the process-wide CDadosCarregados state. Most tests then
 * call firstStart, which installs the bundled project and leaves the first form open. open reloads
 * a test archive and calls openProject directly, so the licence, edition and sub-project checks
 * run without a fresh launch.
 */
package cds.CDS.ePickingLite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.Button;

import com.milerel.kclientlibv40.CDadosCarregados;
import com.milerel.kclientlibv40.CMyFormDlg;
import com.milerel.kclientlibv40.CSincronizarDlg;
import com.milerel.kclientlibv40.CSplashInicioDlg;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class KClientDlgTest {
    KClientDlg client;
    CMyFormDlg form;

    @Before
    public void setUp() {
        // Without this, databases and forms left in CDadosCarregados by an earlier test would
        // change what the client does at launch.
        Host.newProcess();
    }

    static KClientDlg launch() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        return Robolectric.buildActivity(KClientDlg.class, launcher).setup().get();
    }

    /**
     * The order matters: the client first starts the sync screen, and only after its result is
     * handed back does it start the first form, so waiting for the form earlier would time out.
     */
    void firstStart() {
        client = launch();
        CSincronizarDlg sync = Host.started(client);
        Host.returnResult(sync, client);
        form = Host.started(client);
    }

    @Test
    public void firstStartInstallsTheBundledProjectAndASecondOpensItDirectly() {
        firstStart();
        File dir = new File(CDadosCarregados.dataDirectory, "ePickingLite");
        assertTrue(new File(dir, "ePickingLite.KPT").exists());
        assertTrue(new File(dir, "ePickingLite.KIU/1000").exists());
        assertEquals("ePicking", form.getTitle().toString());
        assertEquals("Quantity", ((Button) form.findViewById(0)).getText().toString());

        // A second launch in a fresh process is expected to skip sync and open the form at once,
        // with ToPDA left empty by the first install.
        Host.newProcess();
        KClientDlg again = launch();
        CMyFormDlg page = Host.started(again);
        assertEquals("ePicking", page.getTitle().toString());
        assertEquals(0, new File(CDadosCarregados.dataDirectory, "ToPDA").list().length);
    }

    void open(String code) {
        Host.project(code);
        // Host.project opens the databases only when the sync screen finished by itself; they are
        // closed here so openProject opens the project on its own.
        if (CDadosCarregados.configDb != null) {
            CDadosCarregados.configDb.close();
            CDadosCarregados.mainDb.close();
            CDadosCarregados.configDb = null;
        }
        // openProject takes the project to open from this stack, with stxChar before the code.
        CDadosCarregados.projectStack = CDadosCarregados.stxChar + code;
        client.openProject();
        Host.idle();
    }

    @Test
    public void openingChecksTheLicenceEditionAndSubProjects() {
        firstStart();
        open("LICENSE");
        // Each archive fails one check. At the end, no open config database and no started
        // activity show that the failed openings left nothing behind.
        Host.answer("The license for this project has expired.", DialogInterface.BUTTON_POSITIVE);
        open("BASIC");
        Host.answer("Error validating basic edition license!", DialogInterface.BUTTON_POSITIVE);
        open("MISSING");
        Host.answer("Error attaching sub project!\r\nFile \"" + CDadosCarregados.storagePath + "/GONE.KPR\" not found!", DialogInterface.BUTTON_POSITIVE);
        assertNull(CDadosCarregados.configDb);
        assertNull(shadowOf(client).getNextStartedActivity());
    }

    @Test
    public void openingAttachesSubProjectsReadsPropertiesAndShowsTheSplash() {
        firstStart();
        open("OPEN");
        assertEquals("CHILD", CDadosCarregados.subProjectNames);
        assertTrue(new com.milerel.kclientlibv40.DbCursor(CDadosCarregados.mainDb).execute("Select V From CHILD.CHILDDATA"));
        assertEquals(3, CDadosCarregados.eventKeyMode);
        assertEquals(480, CDadosCarregados.pageWidth);
        assertEquals("Done", CDadosCarregados.buttonOkText);
        assertEquals("KC41", CDadosCarregados.productCode);
        CSplashInicioDlg splash = Host.started(client);
        // Advances the main looper's clock three seconds so the splash's delayed work runs and it
        // finishes.
        ShadowLooper.idleMainLooper(3, java.util.concurrent.TimeUnit.SECONDS);
        Host.returnResult(splash, client);
        CMyFormDlg page = Host.started(client);
        assertEquals(3, page.getIntent().getIntExtra("PAGIDJ", 0));
    }

    @Test
    public void theFormsResultCodesReopenReimportOrRestart() {
        firstStart();
        // Gives the client a current project; the reimport and restart intents below are expected
        // to carry its code.
        CDadosCarregados.projectStack = CDadosCarregados.stxChar + "ePickingLite";
        // Result code 8 from the form makes the client start another activity; Host.started fails
        // after ten seconds if none comes.
        shadowOf(client).receiveResult(form.getIntent(), 8, null);
        Host.idle();
        Host.started(client);

        // Code 7 starts the sync screen with m_importAuto 2 for this project, and after its result
        // the client starts an activity again.
        shadowOf(client).receiveResult(form.getIntent(), 7, null);
        Intent reimport = shadowOf(client).peekNextStartedActivity();
        assertEquals(2, reimport.getIntExtra("m_importAuto", 0));
        assertEquals("ePickingLite", reimport.getStringExtra("m_projectCodeToHandle"));
        CSincronizarDlg sync = Host.started(client);
        Host.returnResult(sync, client);
        Host.started(client);

        // Code 9 starts a new launch with the project as its command line and finishes this
        // client.
        shadowOf(client).receiveResult(form.getIntent(), 9, null);
        Intent restart = shadowOf(client).getNextStartedActivity();
        assertEquals("ePickingLite", restart.getStringExtra("COMMANDLINE"));
        assertTrue(client.isFinishing());
    }

    @Test
    public void aClosedFormEndsTheSingleProjectClient() {
        firstStart();
        shadowOf(client).receiveResult(form.getIntent(), 0, null);
        Host.idle();
        assertTrue(client.isFinishing());
        assertNull(CDadosCarregados.mainForm);
    }

    @Test
    public void aLinkWhileAFormRunsBringsItForwardAndRunsItsX24() {
        // No launch here: the terminal and project are set up directly, and a form is opened as
        // the running first form.
        Host.terminal();
        Host.project("FORMS");
        Host.form(1);
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("kclient://pick?order=7"));
        // A link arriving while a form runs makes this second client instance store the link,
        // start a main intent and finish at once; the running form then shows the dialog answered
        // below.
        Activity second = Robolectric.buildActivity(KClientDlg.class, view).setup().get();
        assertTrue(second.isFinishing());
        assertEquals("kclient://pick?order=7", CDadosCarregados.commandLine);
        assertEquals(Intent.ACTION_MAIN, shadowOf(second).getNextStartedActivity().getAction());
        Host.answer("Link opened", DialogInterface.BUTTON_POSITIVE);
    }
}
