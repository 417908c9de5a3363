/*
 * Follows a real launch to the first page and dumps it: the client starts the sync screen, its
 * result is handed back, then the first form starts. The test waits, up to Host.until's ten
 * seconds, until the page's texts include A100, then prints the title and every shown text view
 * and writes a screenshot. texts and print both walk the view tree recursively, and
 * GenericStartExample reuses print.
 */
package cds.CDS.ePickingLite;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.milerel.kclientlibv40.CMyFormDlg;
import com.milerel.kclientlibv40.CSincronizarDlg;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;


/**
 * The start: launches the client as the launcher does and, as the host, follows it to its first
 * page; prints the page's texts and saves it as target/first-page.png. Run it with the README's
 * start command.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    @Test
    public void start() throws Exception {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        KClientDlg client = Robolectric.buildActivity(KClientDlg.class, launcher).setup().get();
        CSincronizarDlg sync = Host.started(client);
        Host.returnResult(sync, client);
        CMyFormDlg page = Host.started(client);
        Host.until(() -> texts(page.getWindow().getDecorView()).contains("A100"));
        System.out.println("Page: " + page.getTitle());
        print(page.getWindow().getDecorView());
        Host.screenshot(page, "target/first-page.png");
    }

    static String texts(View view) {
        // A TextView, buttons included, ends the walk on that branch and returns its own text plus
        // a newline.
        if (view instanceof TextView) {
            return ((TextView) view).getText() + "\n";
        }
        StringBuilder all = new StringBuilder();
        // Testing instanceof in the loop condition makes a view that is neither text nor group
        // return an empty string.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            all.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return all.toString();
    }

    static void print(View view) {
        if (view instanceof TextView && view.isShown()) {
            System.out.println("  " + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
