/*
 * Robolectric tests of the terminal's own setup and settings. setUp only starts a fresh process,
 * and each test calls Host.terminal itself, so the first test can see a first start and then a
 * second one over the same data directory. cell reads single values from the terminal database,
 * while type and text set and read EditText fields on the settings screen. The last test attaches
 * a separate SQLite file to a main database and checks the messages that attachDatabase and
 * detachDatabase return.
 */
package com.milerel.kclientlibv40;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.database.sqlite.SQLiteDatabase;
import android.widget.CheckBox;
import android.widget.EditText;

import cds.CDS.ePickingLite.Host;
import cds.CDS.ePickingLite.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class TerminalTest {
    @Before
    public void setUp() {
        Host.newProcess();
    }

    /**
     * Returns the first column of the first row, or null when the query yields no rows.
     */
    static String cell(String sql) {
        DbCursor cursor = new DbCursor(CDadosCarregados.terminalDb);
        cursor.execute(sql);
        cursor.moveFirst();
        return cursor.isEof() ? null : cursor.getString(0);
    }

    static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    static String text(Activity screen, int id) {
        return ((EditText) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void firstStartCreatesTheTerminalAndASecondKeepsAnEditedCode() {
        // A first start is expected to create Kalipso.KDB and the ToPDA folder and to give the
        // terminal code 1, stored in MFTER under TERPAR COD.
        Host.terminal();
        assertTrue(new File(CDadosCarregados.dataDirectory, "Kalipso.KDB").exists());
        assertTrue(new File(CDadosCarregados.dataDirectory, "ToPDA").isDirectory());
        assertEquals("1", CDadosCarregados.terminalId);
        assertEquals("1", cell("Select TERVAL From MFTER Where TERPAR='COD'"));

        CSincronizarServerDlg settings = Robolectric.buildActivity(CSincronizarServerDlg.class).setup().get();
        // The code is changed to 7 through the settings screen, and the next Host.terminal call
        // keeps 7 instead of resetting it to 1.
        type(settings, R.id.CSincronizarServerDlg_EditTerminal, "7");
        settings.findViewById(R.id.CSincronizarServerDlg_ButtonSave).performClick();
        Host.terminal();
        assertEquals("7", CDadosCarregados.terminalId);
    }

    @Test
    public void serverSettingsAreSavedAndShownAgain() {
        Host.terminal();
        CSincronizarServerDlg settings = Robolectric.buildActivity(CSincronizarServerDlg.class).setup().get();
        // A fresh terminal shows port 9000, timeout 10 and tries 3 by default.
        assertEquals("9000", text(settings, R.id.CSincronizarServerDlg_EditPort));
        assertEquals("10", text(settings, R.id.CSincronizarServerDlg_EditTimeout));
        assertEquals("3", text(settings, R.id.CSincronizarServerDlg_EditTries));
        // The server name and password contain an apostrophe, and the second screen is expected to
        // show them back unchanged after the round trip through the terminal database.
        type(settings, R.id.CSincronizarServerDlg_EditServer, "host's name");
        type(settings, R.id.CSincronizarServerDlg_EditPort, "9100");
        type(settings, R.id.CSincronizarServerDlg_EditPassword, "pa'ss");
        ((CheckBox) settings.findViewById(R.id.CSincronizarServerDlg_CheckEncrypted)).setChecked(true);
        // Saving finishes the screen with RESULT_FIRST_USER and writes the port to MFSYN row 1,
        // read back as "9100".
        settings.findViewById(R.id.CSincronizarServerDlg_ButtonSave).performClick();
        assertTrue(settings.isFinishing());
        assertEquals(Activity.RESULT_FIRST_USER, shadowOf(settings).getResultCode());
        assertEquals("9100", cell("Select SYNPRT From MFSYN Where SYNNUM=1"));

        CSincronizarServerDlg again = Robolectric.buildActivity(CSincronizarServerDlg.class).setup().get();
        assertEquals("host's name", text(again, R.id.CSincronizarServerDlg_EditServer));
        assertEquals("pa'ss", text(again, R.id.CSincronizarServerDlg_EditPassword));
        assertTrue(((CheckBox) again.findViewById(R.id.CSincronizarServerDlg_CheckEncrypted)).isChecked());
        // The port typed before Cancel is not stored: the result is RESULT_CANCELED, and MFSYN
        // still holds 9100.
        type(again, R.id.CSincronizarServerDlg_EditPort, "1");
        again.findViewById(R.id.CSincronizarServerDlg_ButtonCancel).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(again).getResultCode());
        assertEquals("9100", cell("Select SYNPRT From MFSYN Where SYNNUM=1"));
    }

    @Test
    public void attachedDatabasesAnswerQueriesUntilDetached() {
        Activity activity = Host.terminal();
        String other = new File(activity.getFilesDir(), "other.db").getPath();
        // other.db is built with the platform SQLite API rather than the program's Database class
        // and holds one STOCK row, A1.
        SQLiteDatabase file = SQLiteDatabase.openOrCreateDatabase(other, null);
        file.execSQL("Create Table STOCK (ITEM TEXT)");
        file.execSQL("Insert Into STOCK Values ('A1')");
        file.close();
        // mainDb is replaced by a new Database on main.db, so the attach goes to this fresh
        // database.
        CDadosCarregados.mainDb = new Database();
        CDadosCarregados.mainDb.open(new File(activity.getFilesDir(), "main.db").getPath(), "", 1000, false, false);

        // attachDatabase returns an empty string on success and a message otherwise. After the
        // attach, tables in the file are reached with the OTHER prefix.
        assertEquals("", CDadosCarregados.attachDatabase("OTHER", other, ""));
        DbCursor cursor = new DbCursor(CDadosCarregados.mainDb);
        assertTrue(cursor.execute("Select ITEM From OTHER.STOCK"));
        cursor.moveFirst();
        assertEquals("A1", cursor.getString(0));
        // A second attach under the same name, an empty name and an empty file name each give
        // their own message.
        assertEquals("A DataBase named \"OTHER\" is already connected!", CDadosCarregados.attachDatabase("OTHER", other, ""));
        assertEquals("No database name specified!", CDadosCarregados.attachDatabase("", other, ""));
        assertEquals("No file name specified for database \"X\"!", CDadosCarregados.attachDatabase("X", "", ""));
        assertEquals("", CDadosCarregados.detachDatabase("OTHER"));
        // After detaching, the OTHER prefix no longer resolves and execute returns false, and a
        // second detach reports that OTHER is not connected.
        assertFalse(cursor.execute("Select ITEM From OTHER.STOCK"));
        assertEquals("A DataBase named \"OTHER\" is not connected!", CDadosCarregados.detachDatabase("OTHER"));
    }
}
