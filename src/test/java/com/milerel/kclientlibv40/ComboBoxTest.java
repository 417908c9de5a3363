/*
 * Builds the COMBO project's first page and checks its combo boxes: where their options come from,
 * which entry starts selected, and how picking one writes variables and runs the project's events.
 * Each event shows a dialog that Host.answer closes. Variable 20 is set before the page is made,
 * so anything the boxes read while filling sees it.
 */
package com.milerel.kclientlibv40;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.AbsoluteLayout;

import cds.CDS.ePickingLite.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ComboBoxTest {
    CMyFormDlg form;

    @Before
    public void setUp() {
        Host.newProcess();
        Host.terminal();
        Host.project("COMBO");
        CDadosCarregados.variableValues[20] = "N";
        form = Host.form(1);
    }

    ComboBoxField box(int index) {
        return (ComboBoxField) form.controls.get(index);
    }

    static String options(ComboBoxField box) {
        // Only the first itemCount labels and keys count, since the arrays may be longer.
        return Arrays.toString(Arrays.copyOf(box.labels, box.itemCount)) + Arrays.toString(Arrays.copyOf(box.keys, box.itemCount));
    }

    @Test
    public void optionsComeFromStoredAnswersTablesAndQueries() {
        // Filling the boxes reports one failed query, and the dialog must be closed before the
        // boxes are checked.
        Host.answer("Error filling a combo box!\r\nno such column: NOPE", DialogInterface.BUTTON_POSITIVE);
        assertEquals("[Aisle, Bay][a, b]", options(box(0)));
        assertEquals("[Nook, North][3, 1]", options(box(1)));
        assertEquals("[Dock, Nook, North, Other][Dock, Nook, North, x]", options(box(2)));
        assertEquals("[Dock, Nook][2, 3]", options(box(3)));
        assertEquals(1, box(4).spinner.getAdapter().getCount());
        // Position 2 on a two-item box is the blank entry after the items, so no key is selected.
        assertEquals(2, box(0).spinner.getSelectedItemPosition());
        assertEquals("", box(0).getSelectedKey());
        assertEquals("0", box(1).getSelectedKey());

        // A view made again keeps the background set after it was first made.
        box(0).setBackgroundColor("000255000");
        box(0).createView((AbsoluteLayout) box(0).spinner.getParent(), 0, form, box(0).spinner);
        assertEquals("000255000", box(0).backgroundColor);
    }

    @Test
    public void pickingWritesTheVariablesAndRunsItsEvents() {
        Host.answer("Error filling a combo box!", DialogInterface.BUTTON_POSITIVE);
        SpinnerView spinner = box(0).spinner;
        long now = SystemClock.uptimeMillis();
        // A touch followed by focus is expected to raise the focus-in event, answered here by its
        // text "in".
        spinner.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        spinner.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 5, 5, 0));
        spinner.requestFocus();
        Host.answer("in", DialogInterface.BUTTON_POSITIVE);
        spinner.setSelection(1);
        Host.answer("b", DialogInterface.BUTTON_POSITIVE);
        assertEquals("b", CDadosCarregados.variableValues[10]);
        assertEquals("b", form.localVariables[3]);
        assertEquals("Bay", box(0).getText());
        // The blank entry after the items clears the selection.
        spinner.setSelection(2);
        Host.answer("", DialogInterface.BUTTON_POSITIVE);
        assertEquals("", CDadosCarregados.variableValues[10]);
        assertEquals("", box(0).getText());
        spinner.clearFocus();
        Host.answer("out", DialogInterface.BUTTON_POSITIVE);

        box(1).setSelectedValue("1");
        Host.idle();
        assertEquals("1", CDadosCarregados.variableValues[11]);
        assertTrue(CDadosCarregados.variableFlags[10]);
        // 9 is not among box 1's keys [3, 1], so the box goes to the blank entry at position 2 and
        // variable 11 becomes "0".
        box(1).setSelectedValue("9");
        Host.idle();
        assertEquals("0", CDadosCarregados.variableValues[11]);
        assertEquals(2, box(1).spinner.getSelectedItemPosition());
    }
}
