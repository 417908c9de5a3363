/*
 * Starts each entry screen on its own with an intent carrying labels and starting values. It then
 * presses the screen's buttons or editor action and reads the result code and intent recorded when
 * the screen finishes. The tests cover the text screen's length limit, password and multi-line
 * modes, cancel and back, the number screen's decimal rounding and integer mode, and the date-time
 * screen, which reads eight-digit dates and four-digit times and returns six-digit times.
 */
package com.milerel.kclientlibv40;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.text.InputType;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TimePicker;

import cds.CDS.ePickingLite.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class EntryScreensTest {
    /**
     * The explicit component and shared labels; the empty clear label checks that the screen falls
     * back to its own "Clear", as the assertion on the clear button shows.
     */
    static Intent labels(Class<?> screen) {
        return new Intent().setClassName("cds.CDS.ePickingLite", screen.getName()).putExtra("m_title", "Name")
                .putExtra("m_kbTranslationOk", "Go").putExtra("m_kbTranslationClear", "").putExtra("m_kbTranslationCancel", "Back");
    }

    @Test
    public void textEntryReturnsTheTypedTextWithinItsLimits() {
        // With m_maxCar 5 the eight typed letters come back cut to "abcde"; m_password selects the
        // password input type.
        Intent in = labels(CTeclAlNum.class).putExtra("m_texto", "old").putExtra("m_maxCar", 5).putExtra("m_password", true);
        CTeclAlNum screen = Robolectric.buildActivity(CTeclAlNum.class, in).setup().get();
        EditText edit = screen.findViewById(R.id.CTeclAlNum_Edit);
        assertEquals("Name", screen.getTitle().toString());
        assertEquals("Go", ((Button) screen.findViewById(R.id.CTeclAlNum_btnOK)).getText().toString());
        assertEquals("Clear", ((Button) screen.findViewById(R.id.CTeclAlNum_btnClear)).getText().toString());
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, edit.getInputType());
        assertEquals("old", edit.getText().toString());
        // Clear empties the field first, so the result holds only what is appended.
        screen.findViewById(R.id.CTeclAlNum_btnClear).performClick();
        assertEquals("", edit.getText().toString());
        edit.append("abcdefgh");
        screen.findViewById(R.id.CTeclAlNum_btnOK).performClick();
        ShadowActivity result = shadowOf(screen);
        assertEquals(Activity.RESULT_OK, result.getResultCode());
        assertEquals("abcde", result.getResultIntent().getStringExtra("m_texto"));

        CTeclAlNum multi = Robolectric.buildActivity(CTeclAlNum.class, labels(CTeclAlNum.class).putExtra("m_texto", "x").putExtra("m_multiLine", true)).setup().get();
        EditText multiEdit = multi.findViewById(R.id.CTeclAlNum_Edit);
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE, multiEdit.getInputType());
        // In multi-line mode the editor's done action finishes the screen with the text unchanged.
        multiEdit.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals("x", shadowOf(multi).getResultIntent().getStringExtra("m_texto"));
        assertTrue(multi.isFinishing());
    }

    @Test
    public void cancelAndBackReturnCanceled() {
        CTeclAlNum text = Robolectric.buildActivity(CTeclAlNum.class, labels(CTeclAlNum.class).putExtra("m_texto", "x")).setup().get();
        text.findViewById(R.id.CTeclAlNum_btnCancel).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(text).getResultCode());
        CTeclNum number = Robolectric.buildActivity(CTeclNum.class, labels(CTeclNum.class).putExtra("m_valor", "1")).setup().get();
        // Back gives the same cancelled result as the cancel button.
        number.onBackPressed();
        assertTrue(number.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(number).getResultCode());
    }

    @Test
    public void numberEntryFormatsDecimalsAndKeepsIntegersAsTyped() {
        Intent in = labels(CTeclNum.class).putExtra("m_valor", "").putExtra("m_maxDecimais", 2);
        CTeclNum screen = Robolectric.buildActivity(CTeclNum.class, in).setup().get();
        ((EditText) screen.findViewById(R.id.CTeclNum_Edit)).setText("3.456");
        screen.findViewById(R.id.CTeclNum_btnOK).performClick();
        assertEquals("3.46", shadowOf(screen).getResultIntent().getStringExtra("m_valor"));

        CTeclNum integer = Robolectric.buildActivity(CTeclNum.class, labels(CTeclNum.class).putExtra("m_valor", "").putExtra("m_inteiro", true)).setup().get();
        EditText edit = integer.findViewById(R.id.CTeclNum_Edit);
        assertEquals(InputType.TYPE_CLASS_NUMBER, edit.getInputType());
        // In integer mode the leading zeros of 007 are kept.
        edit.setText("007");
        edit.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals("007", shadowOf(integer).getResultIntent().getStringExtra("m_valor"));
    }

    @Test
    public void dateTimeEntryReadsAndWritesItsFormats() {
        Intent in = labels(CTeclDateTime.class).putExtra("m_useDate", true).putExtra("m_useTime", true)
                .putExtra("m_dateVal", "20240315").putExtra("m_timeVal", "0930");
        CTeclDateTime screen = Robolectric.buildActivity(CTeclDateTime.class, in).setup().get();
        DatePicker date = screen.findViewById(R.id.CTeclDateTime_DatePicker);
        // DatePicker months count from zero, so month 11 is December and the result reads
        // 20241201.
        date.updateDate(2024, 11, 1);
        ((TimePicker) screen.findViewById(R.id.CTeclDateTime_TimePicker)).setHour(17);
        screen.findViewById(R.id.CTeclDateTime_btnOK).performClick();
        Intent out = shadowOf(screen).getResultIntent();
        assertEquals("20241201", out.getStringExtra("m_dateVal"));
        assertEquals("173000", out.getStringExtra("m_timeVal"));

        // With an unreadable starting date and no time, the time picker is left out and the date
        // picker keeps its default date.
        Intent dateOnly = labels(CTeclDateTime.class).putExtra("m_useDate", true).putExtra("m_dateVal", "abc");
        CTeclDateTime second = Robolectric.buildActivity(CTeclDateTime.class, dateOnly).setup().get();
        assertNull(second.findViewById(R.id.CTeclDateTime_TimePicker));
        DatePicker untouched = second.findViewById(R.id.CTeclDateTime_DatePicker);
        DatePicker fresh = new DatePicker(second);
        // Year times 10000 plus month times 100 plus day folds a date into one number, e.g. 2024,
        // 11, 1 gives 20241101, so one comparison checks all three fields.
        assertEquals(fresh.getYear() * 10000 + fresh.getMonth() * 100 + fresh.getDayOfMonth(),
                untouched.getYear() * 10000 + untouched.getMonth() * 100 + untouched.getDayOfMonth());
        second.findViewById(R.id.CTeclDateTime_btnOK).performClick();
        // Without m_useTime the result carries no time value.
        assertFalse(shadowOf(second).getResultIntent().hasExtra("m_timeVal"));
    }
}
