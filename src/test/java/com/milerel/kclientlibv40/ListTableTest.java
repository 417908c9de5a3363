/*
 * Robolectric tests of ListTableControl on form 1 of the LIST project. setUp starts a fresh
 * process and terminal, opens the form and waits until the first list reports 252 rows with
 * loading finished, so every test begins from a fully loaded grid. Rows are read by rendering
 * adapter views through shown. Gestures are fed to the ListView through touch and tap, and each
 * dialog the form raises is met by Host.answer in the order the test expects it.
 */
package com.milerel.kclientlibv40;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cds.CDS.ePickingLite.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ListTableTest {
    CMyFormDlg form;
    ListTableControl list;

    @Before
    public void setUp() {
        Host.newProcess();
        Host.terminal();
        Host.project("LIST");
        // Both values are set before Host.form(1), so the form opens with them already in place.
        CDadosCarregados.variableValues[31] = "0";
        CDadosCarregados.eventKeyMode = 2;
        form = Host.form(1);
        // Opening the form is expected to raise this query error for column NOPE, and it is
        // answered before the controls are read.
        Host.answer("Error executing query!\r\nno such column: NOPE", DialogInterface.BUTTON_POSITIVE);
        list = (ListTableControl) form.controls.get(0);
        Host.until(() -> list.uiRowCounter.get() == 252 && !list.loading);
    }

    /**
     * Renders the row through the adapter with no recycled view, then joins each cell's text with
     * a trailing '|'; a cell laid out with width 0 adds only the separator. So row 0 reads
     * "I001|Rac|0.3|15/03/2024||": four cells with text and an empty fifth, matching header 4's
     * width of 0.
     */
    String shown(ListTableControl table, int row) {
        StringBuilder text = new StringBuilder();
        LinearLayout cells = (LinearLayout) table.lvw.getAdapter().getView(row, null, table.lvw);
        for (int i = 0; i < cells.getChildCount(); i++) {
            TextView cell = (TextView) cells.getChildAt(i);
            text.append(cell.getLayoutParams().width == 0 ? "" : cell.getText()).append('|');
        }
        return text.toString();
    }

    void touch(int action, int row) {
        // Child indexes count from the first visible row, so the row must be on screen; otherwise
        // getChildAt gives null and the touch fails.
        View child = list.lvw.getChildAt(row - list.lvw.getFirstVisiblePosition());
        // Two pixels below the row's top, at x 5, keeps the point inside that row.
        float y = child.getTop() + 2;
        long now = SystemClock.uptimeMillis();
        list.lvw.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 5, y, 0));
    }

    void tap(int row) {
        // The 400 ms pause keeps this tap apart from the previous one; later in
        // rowsAndHeadersFireTheirEvents a 100 ms gap turns two taps into "double".
        ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
        touch(MotionEvent.ACTION_DOWN, row);
        touch(MotionEvent.ACTION_UP, row);
    }

    @Test
    public void columnsAndRowsShowFormattedAndPaged() {
        assertEquals("Item", list.headerButtons[0].getText().toString());
        assertEquals(0, list.headerButtons[4].getLayoutParams().width);
        assertEquals("I001|Rac|0.3|15/03/2024||", shown(list, 0));
        // Row 249 is the 250th item, I250. Rows 250 and 251 come after the items: one is blank and
        // one carries 7843.8 in the third column.
        assertEquals("I250|Rac|62.5|15/03/2024||", shown(list, 249));
        assertEquals("|||||", shown(list, 250));
        assertEquals("||7843.8|||", shown(list, 251));
        // The form's second control is expected to hold two rows, and its row 1 shows two cells,
        // I002 and 0.5.
        ListTableControl query = (ListTableControl) form.controls.get(1);
        Host.until(() -> query.uiRowCounter.get() == 2);
        assertEquals("I002|0.5|", shown(query, 1));
        // loadData(1) is called twice in a row from a background thread; the wait then needs the
        // thread gone, loading false and 252 rows again.
        Thread reloads = new Thread(() -> {
            list.loadData(1);
            list.loadData(1);
        });
        reloads.start();
        Host.until(() -> !reloads.isAlive() && !list.loading && list.uiRowCounter.get() == 252);
        // The item count staying at 252 shows the two reloads do not add their rows together.
        assertEquals(252, list.getItemCount());
    }

    @Test
    public void rowsAndHeadersFireTheirEvents() {
        // A single tap on row 1 (I002) is expected to raise a dialog with I002, set
        // variableValues[32] to 0.5, then raise "tap".
        tap(1);
        Host.answer("I002", DialogInterface.BUTTON_POSITIVE);
        assertEquals("0.5", CDadosCarregados.variableValues[32]);
        Host.answer("tap", DialogInterface.BUTTON_POSITIVE);
        // Each gesture's dialogs are answered and form.busy waited out before the next gesture
        // starts.
        Host.until(() -> !form.busy);
        LinearLayout selected = (LinearLayout) list.lvw.getAdapter().getView(1, null, list.lvw);
        // The list background is white and the selected row takes highlightColor. Its first cell's
        // background is fully transparent (alpha 0), so the row color shows behind the cell.
        assertEquals(Color.WHITE, ((ColorDrawable) list.lvw.getBackground()).getColor());
        assertEquals(list.highlightColor, ((ColorDrawable) selected.getBackground()).getColor());
        assertEquals(0, Color.alpha(((ColorDrawable) selected.getChildAt(0).getBackground()).getColor()));
        tap(1);
        Host.answer("tap", DialogInterface.BUTTON_POSITIVE);
        Host.until(() -> !form.busy);
        // Here a tap followed 100 ms later by a second press is expected to raise "double" and
        // then "tap".
        tap(1);
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        touch(MotionEvent.ACTION_DOWN, 1);
        touch(MotionEvent.ACTION_UP, 1);
        Host.answer("double", DialogInterface.BUTTON_POSITIVE);
        Host.answer("tap", DialogInterface.BUTTON_POSITIVE);
        Host.until(() -> !form.busy);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // Holding the press for one second raises "long" before the finger is lifted.
        touch(MotionEvent.ACTION_DOWN, 1);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        Host.answer("long", DialogInterface.BUTTON_POSITIVE);
        touch(MotionEvent.ACTION_UP, 1);
        Host.until(() -> !form.busy);
        // Header button index 2 gives clickedColumn 3, one more than the button index.
        list.headerButtons[2].performClick();
        Host.answer("header", DialogInterface.BUTTON_POSITIVE);
        assertEquals(3, CDadosCarregados.clickedColumn);
        Host.until(() -> !form.busy);

        list.lvw.requestFocus();
        // Enter and Tab are sent as ACTION_UP key events to the focused list. Enter raises
        // "enter", and Tab moves focus off the list.
        list.lvw.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        Host.answer("enter", DialogInterface.BUTTON_POSITIVE);
        list.lvw.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_TAB));
        assertTrue(!list.lvw.hasFocus());
    }
}
