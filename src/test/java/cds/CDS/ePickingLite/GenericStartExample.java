package cds.CDS.ePickingLite;

import android.content.Intent;
import android.content.DialogInterface;
import android.widget.ListView;

import com.milerel.kclientlibv40.CDadosCarregados;
import com.milerel.kclientlibv40.CSincronizarDlg;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import java.io.File;
import java.nio.file.Files;

/**
 * The start of the generic client (package com.milerel.kclientv40): launches it, puts the bundled
 * archive into ToPDA and installs it with the Sync button; prints the project grid and saves it as
 * target/project-grid.png. Run it with the README's start command.
 */
@RunWith(KcRunner.class)
public class GenericStartExample {
    @Test
    public void start() throws Exception {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        KClientDlg client = Robolectric.buildActivity(KClientDlg.class, launcher).setup().get();
        // Files.copy without REPLACE_EXISTING throws if the archive is already in ToPDA, so this
        // needs a fresh data directory.
        Files.copy(new File("target/assets/ePickingLite.KZP").toPath(), new File(CDadosCarregados.dataDirectory, "ToPDA/ePickingLite.KZP").toPath());
        client.findViewById(R.id.project_SyncronizeButton).performClick();
        CSincronizarDlg sync = Host.started(client);
        sync.findViewById(R.id.CSincronizarDlg_ButtonSync).performClick();
        // The sync shows this server error before it installs the archive; it must be answered or
        // the log never finishes.
        Host.answer("Error synchronizing with server!", DialogInterface.BUTTON_POSITIVE);
        ListView log = sync.findViewById(R.id.CSincronizarDlg_List);
        // Waits for the last line to be the finish message, since lines are added while the sync
        // runs.
        Host.until(() -> log.getCount() > 0 && log.getItemAtPosition(log.getCount() - 1).equals("Synchronization finished!"));
        for (int i = 0; i < log.getCount(); i++) {
            System.out.println("Sync: " + log.getItemAtPosition(i));
        }
        sync.findViewById(R.id.CSincronizarDlg_ButtonExit).performClick();
        // The client shows the project grid only once the sync's result is handed back.
        Host.returnResult(sync, client);
        StartExample.print(client.getWindow().getDecorView());
        Host.screenshot(client, "target/project-grid.png");
    }
}
