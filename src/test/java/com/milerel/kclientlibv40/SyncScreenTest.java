/*
 * Robolectric tests of CSincronizarDlg installing archives that Host.archive copies into the data
 * directory's ToPDA folder or into Downloads. open starts the screen with the import mode, the
 * data import flag and database creation passed as intent extras. install copies archives and runs
 * one import with mode 1 and data on, waiting for the screen to finish. Results are read from
 * project folders, from KDB databases through column and from the screen's log lines. Dialogs are
 * answered through Host.answer in the order the screen raises them.
 */
package com.milerel.kclientlibv40;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;

import cds.CDS.ePickingLite.Host;
import cds.CDS.ePickingLite.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class SyncScreenTest {
    File data;
    File toPda;

    @Before
    public void setUp() {
        Host.newProcess();
        Host.terminal();
        data = new File(CDadosCarregados.dataDirectory);
        toPda = new File(data, "ToPDA");
    }

    CSincronizarDlg open(int importAuto, boolean importData) {
        // m_createDataBase is true for every test here, while importAuto and importData vary.
        Intent intent = new Intent().putExtra("m_importAuto", importAuto).putExtra("m_importDataAuto", importData).putExtra("m_createDataBase", true);
        return Robolectric.buildActivity(CSincronizarDlg.class, intent).setup().get();
    }

    /**
     * Opens the database file, runs sql, collects the first column of every row as strings, then
     * closes it. The tests also pass Insert statements through it and ignore the list.
     */
    static List<String> column(String kdb, String sql) {
        Database db = new Database();
        db.open(kdb, "", 1000, false, false);
        DbCursor cursor = new DbCursor(db);
        List<String> values = new ArrayList<>();
        cursor.execute(sql);
        for (cursor.moveFirst(); !cursor.isEof(); cursor.moveNext()) {
            values.add(cursor.getString(0));
        }
        db.close();
        return values;
    }

    /**
     * Returns the CODE values of STOCK's ITEMS table sorted, for instance "[F1, F2, K1]".
     */
    String stockRows() {
        return column(new File(data, "STOCK/STOCK.KDB").getPath(), "Select CODE From ITEMS Order By CODE").toString();
    }

    void install(String... archives) {
        for (String archive : archives) {
            Host.archive(archive, toPda);
        }
        CSincronizarDlg screen = open(1, true);
        Host.until(screen::isFinishing);
    }

    @Test
    public void automaticImportInstallsEveryArchiveWithItsDataAndImages() {
        // STOCK.KZP alone yields K1, as reimportKeepsRepairsOrReplacesTheDataAsAnswered shows, so
        // F1 and F2 come with STOCK.KDF.
        Host.archive("STOCK.KZP", toPda);
        Host.archive("STOCK.KDF", toPda);
        Host.archive("SECOND.KZP", toPda);
        CSincronizarDlg screen = open(1, true);
        Host.until(screen::isFinishing);
        assertEquals(0, shadowOf(screen).getResultCode());
        assertEquals("[F1, F2, K1]", stockRows());
        assertEquals("[ITEMS, MOVES]", column(new File(data, "STOCK/STOCK.KDB").getPath(), "Select name From sqlite_master Where type='table' Order By name").toString());
        // The file 1000 under STOCK.KIU is expected to hold 2 bytes, and ToPDA to be empty
        // afterwards.
        assertEquals(2, new File(data, "STOCK/STOCK.KIU/1000").length());
        assertTrue(new File(data, "SECOND/SECOND.KPR").exists());
        assertEquals(0, toPda.list().length);
        assertTrue(screen.logItems.contains("Data added to project STOCK"));
        assertTrue(screen.logItems.contains("Extracting resources..."));
        assertTrue(screen.logItems.contains("Synchronization finished!"));
    }

    @Test
    public void linkedProjectsAreWalkedAndAMissingRequiredOneStopsTheRun() {
        // Installing MAIN.KZP is expected to create SUBA.KDB in the MAIN folder, with SUBDATA as
        // its only table.
        install("MAIN.KZP");
        assertTrue(new File(data, "MAIN/SUBA.KDB").exists());
        assertEquals("[SUBDATA]", column(new File(data, "MAIN/SUBA.KDB").getPath(), "Select name From sqlite_master").toString());

        // LONELY.KZP is then installed alone. The run logs "File not found!", and the screen stays
        // open with its Exit button enabled instead of finishing.
        Host.archive("LONELY.KZP", toPda);
        CSincronizarDlg screen = open(1, true);
        Host.until(() -> screen.findViewById(R.id.CSincronizarDlg_ButtonExit).isEnabled() && screen.logItems.contains("Synchronization finished!"));
        Host.idle();
        assertTrue(screen.logItems.contains("File not found!"));
        assertFalse(screen.isFinishing());
    }

    @Test
    public void reimportKeepsRepairsOrReplacesTheDataAsAnswered() {
        install("STOCK.KZP");
        String kdb = new File(data, "STOCK/STOCK.KDB").getPath();
        // Row X is added by hand between two installs of STOCK.KZP and is still there after the
        // second, so a plain reinstall in mode 1 keeps the existing data.
        column(kdb, "Insert Into ITEMS Values ('X', 9)");
        install("STOCK.KZP");
        assertEquals("[K1, X]", stockRows());

        Host.archive("STOCK.KZP", toPda);
        Host.archive("STOCK.KDF", toPda);
        // Mode 0 with data off opens the screen without importing. The Sync button starts the run,
        // and the server error, "already exists" and "import data" dialogs are answered in that
        // order.
        CSincronizarDlg asking = open(0, false);
        asking.findViewById(R.id.CSincronizarDlg_ButtonSync).performClick();
        Host.answer("Error synchronizing with server!", DialogInterface.BUTTON_POSITIVE);
        Host.answer("already exists", DialogInterface.BUTTON_POSITIVE);
        // With "import data" refused, the rows stay [K1, X] and STOCK.KDF is left in ToPDA.
        Host.answer("import data", DialogInterface.BUTTON_NEGATIVE);
        Host.until(() -> asking.logItems.contains("Synchronization finished!"));
        assertEquals("[K1, X]", stockRows());
        assertTrue(new File(toPda, "STOCK.KDF").exists());

        // STOCK.KDF is still in ToPDA from the last run, so only STOCK.KZP is copied again. This
        // time "already exists" gets the negative button and "import data" the positive one.
        Host.archive("STOCK.KZP", toPda);
        asking.findViewById(R.id.CSincronizarDlg_ButtonSync).performClick();
        Host.answer("Error synchronizing with server!", DialogInterface.BUTTON_POSITIVE);
        Host.answer("already exists", DialogInterface.BUTTON_NEGATIVE);
        Host.answer("import data", DialogInterface.BUTTON_POSITIVE);
        // STOCK.KDF leaving ToPDA shows it was used. The rows become [F1, F2, K1], so X is gone
        // with the old data.
        Host.until(() -> !new File(toPda, "STOCK.KDF").exists());
        Host.until(() -> asking.logItems.contains("Synchronization finished!"));
        assertEquals("[F1, F2, K1]", stockRows());

        column(kdb, "Insert Into ITEMS Values ('X', 9)");
        Host.archive("STOCK.KZP", toPda);
        // With mode 2 the screen finishes on its own, and the hand-added X is gone again, leaving
        // [K1].
        CSincronizarDlg repair = open(2, false);
        Host.until(repair::isFinishing);
        assertEquals("[K1]", stockRows());
    }

    @Test
    public void importFromSdInstallsTheDownloadsArchives() {
        // The archive is put in the public Downloads folder, and the Import from SD button makes
        // the screen install it.
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        downloads.mkdirs();
        Host.archive("SECOND.KZP", downloads);
        CSincronizarDlg screen = open(0, false);
        screen.findViewById(R.id.CSincronizarDlg_ButtonImportFromSD).performClick();
        Host.until(() -> new File(data, "SECOND/SECOND.KPR").exists() && screen.logItems.contains("Synchronization finished!"));
    }

    @Test
    public void aBadArchiveIsLoggedAndTheNextOneStillInstalled() throws Exception {
        // BAD.KZP holds plain text, not a zip. EVIL.KZP holds one entry named ../evil.txt, which
        // points outside the folder it would be unpacked into.
        try (FileOutputStream out = new FileOutputStream(new File(toPda, "BAD.KZP"))) {
            out.write("not a zip".getBytes());
        }
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(toPda, "EVIL.KZP")))) {
            zip.putNextEntry(new ZipEntry("../evil.txt"));
            zip.write(1);
        }
        Host.archive("SECOND.KZP", toPda);
        CSincronizarDlg screen = open(1, true);
        // Both bad archives are expected to be logged without stopping SECOND.KZP, which comes
        // after them, from being installed, and evil.txt never appears in the data directory.
        Host.until(() -> screen.logItems.contains("Synchronization finished!"));
        Host.idle();
        assertFalse(new File(data, "evil.txt").exists());
        assertTrue(screen.logItems.contains("Invalid file name \"../evil.txt\" in project file \"" + new File(toPda, "EVIL.KZP").getAbsolutePath() + "\""));
        assertTrue(screen.logItems.contains("Error creating tables for project BAD"));
        assertTrue(new File(data, "SECOND/SECOND.KPR").exists());
    }
}
