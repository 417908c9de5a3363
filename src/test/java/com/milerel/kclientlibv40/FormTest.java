/*
 * Opens page 1 of the FORMS project as the first form, with horizontal scale 2 and vertical scale
 * 3, and checks its controls. The checks cover layout and text styling, click actions run in order
 * with dialogs and entry screens between them, the busy flag, a second page and its close code,
 * and the attach action. Host.answer closes each dialog an action shows, and Host.started and
 * returnResult stand in for Android when an action opens another screen.
 */
package com.milerel.kclientlibv40;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Typeface;
import android.graphics.drawable.NinePatchDrawable;
import android.widget.AbsoluteLayout;
import android.widget.Button;
import android.widget.EditText;

import cds.CDS.ePickingLite.Host;
import cds.CDS.ePickingLite.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class FormTest {
    CMyFormDlg form;

    @Before
    public void setUp() {
        Host.newProcess();
        Host.terminal();
        Host.project("FORMS");
        // Set before the form is built; the expected layout matches them: x 20 and width 200 are
        // multiples of 2, y 30 and height 90 of 3.
        CDadosCarregados.scaleX[0] = 2.0;
        CDadosCarregados.scaleY[0] = 3.0;
        form = Host.form(1);
    }

    Button button(int index) {
        return (Button) form.controls.get(index).getView();
    }

    @Test
    public void aPageShowsItsButtonsScaledWithTheirTextColourAndFont() {
        assertEquals("Page one", form.getTitle().toString());
        Button count = button(0);
        AbsoluteLayout.LayoutParams at = (AbsoluteLayout.LayoutParams) count.getLayoutParams();
        assertEquals("20 30 200 90", at.x + " " + at.y + " " + at.width + " " + at.height);
        assertEquals("Count", count.getText().toString());
        assertEquals(Color.RED, count.getCurrentTextColor());
        assertTrue(count.getTypeface().isBold());
        assertEquals(36f, count.getTextSize(), 0.01);
        assertEquals(4, form.controls.size());

        // A view made again keeps the background set after it was first made.
        form.controls.get(0).setBackgroundColor("000255000");
        form.controls.get(0).createView((AbsoluteLayout) count.getParent(), 0, form, count);
        // The background colour set after creation must survive createView; it is checked through
        // the colour filter on the button's nine-patch.
        assertEquals(Color.GREEN, ((PorterDuffColorFilter) ((NinePatchDrawable) count.getBackground()).getPaint().getColorFilter()).getColor());
    }

    @Test
    public void aClickRunsTheButtonsActionsInOrder() {
        button(0).performClick();
        // The first action shows a message and the next asks for a number titled Quantity. Only
        // after that result returns does the next message come, with variable 1 holding 4.5 as
        // 4.50.
        Host.answer("Count the items", DialogInterface.BUTTON_POSITIVE);
        CTeclNum entry = Host.started(form);
        assertEquals("Quantity", entry.getTitle().toString());
        ((EditText) entry.findViewById(R.id.CTeclNum_Edit)).setText("4.5");
        entry.findViewById(R.id.CTeclNum_btnOK).performClick();
        Host.returnResult(entry, form);
        Host.answer("4.50", DialogInterface.BUTTON_POSITIVE);
        assertEquals("4.50", CDadosCarregados.variableValues[1]);

        // A new click is only acted on once the previous run has cleared busy.
        Host.until(() -> !form.busy);
        button(0).performClick();
        Host.answer("Count the items", DialogInterface.BUTTON_POSITIVE);
        CTeclNum cancelled = Host.started(form);
        cancelled.findViewById(R.id.CTeclNum_btnCancel).performClick();
        Host.returnResult(cancelled, form);
        Host.until(() -> !form.busy);
        assertEquals("4.50", CDadosCarregados.variableValues[1]);
    }

    @Test
    public void idleBusyAndLongClicks() throws Exception {
        Object before = ShadowAlertDialog.getLatestAlertDialog();
        button(1).performClick();
        // While busy is set a click must show nothing. The sleep and idle give queued work time to
        // show a dialog, and the unchanged latest dialog shows none came.
        form.busy = true;
        button(0).performClick();
        Thread.sleep(200);
        Host.idle();
        assertSame(before, ShadowAlertDialog.getLatestAlertDialog());
        assertFalse(button(1).hasOnClickListeners());
        form.busy = false;
        button(0).performLongClick();
        Host.answer("Long press", DialogInterface.BUTTON_POSITIVE);
    }

    @Test
    public void anotherPageOpensAndItsCloseCodeComesBack() {
        button(2).performClick();
        CMyFormDlg second = Host.started(form);
        assertEquals("Page two", second.getTitle().toString());
        ((Button) second.controls.get(0).getView()).performClick();
        // The second page's button closes it with code 5, and handing that back lets page one show
        // its own message while staying open.
        Host.until(second::isFinishing);
        assertEquals(5, shadowOf(second).getResultCode());
        Host.returnResult(second, form);
        Host.answer("Back on page one", DialogInterface.BUTTON_POSITIVE);
        assertFalse(form.isFinishing());
    }

    @Test
    public void theAttachActionAttachesAndReportsMisuse() {
        File other = new File(CDadosCarregados.dataDirectory, "other.db");
        Database db = new Database();
        db.open(other.getPath(), "", 1000, false, false);
        new DbCursor(db).execute("Create Table T (V NTEXT)");
        db.close();
        CDadosCarregados.variableValues[2] = other.getPath();
        // The attach action must both attach the file under the name OTHER, as the query shows,
        // and report that name as already connected.
        button(3).performClick();
        Host.answer("A DataBase named \"OTHER\" is already connected!", DialogInterface.BUTTON_POSITIVE);
        assertTrue(new DbCursor(CDadosCarregados.mainDb).execute("Select V From OTHER.T"));
    }
}
