package cds.CDS.ePickingLite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.Button;

import com.milerel.kclientlibv40.CDadosCarregados;
import com.milerel.kclientlibv40.CMyFormDlg;
import com.milerel.kclientlibv40.CSincronizarDlg;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class KClientDlgTest {
    @Before
    public void setUp() {
        Host.newProcess();
    }

    static KClientDlg launch() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        return Robolectric.buildActivity(KClientDlg.class, launcher).setup().get();
    }

    @Test
    public void firstStartInstallsTheBundledProjectAndShowsItsFirstPage() {
        KClientDlg client = launch();
        CSincronizarDlg sync = Host.started(client);
        Host.returnResult(sync, client);
        CMyFormDlg form = Host.started(client);
        File dir = new File(CDadosCarregados.dataDirectory, "ePickingLite");
        assertTrue(new File(dir, "ePickingLite.KPR").exists());
        assertTrue(new File(dir, "ePickingLite.KPT").exists());
        assertEquals("ePicking", form.getTitle().toString());
        Button button = (Button) ((android.view.ViewGroup) form.findViewById(android.R.id.content)).getChildAt(0).findViewById(1 - 1 + 0);
        assertEquals("Quantity", button.getText().toString());
    }
}
