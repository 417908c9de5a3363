package com.milerel.kclientlibv40;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AbsoluteLayout;

import com.google.firebase.messaging.RemoteMessage;

import java.util.ArrayList;
import java.util.List;

/**
 * The form activity: shows one page of the project (its MFPAG row) with the controls of its MFCTL
 * rows, laid out at their page positions scaled to the screen. Started with PAGIDJ (the page),
 * SUB_PROJECT (the table prefix of a sub-project), FIRST_FORM and m_lauchTimeStamp; it finishes
 * with the result code of its close action.
 */
public class CMyFormDlg extends Activity {
    /**
     * 100 slots each, indexed by the n of :Ln. onCreate sets every flag to true and every variable
     * to "".
     */
    public boolean[] flags = new boolean[100];
    public String[] localVariables = new String[100];
    public int orientation = 0;
    public final Handler uiHandler = new Handler(Looper.getMainLooper());
    public int pageId;
    public String subProjectPrefix = "";
    /**
     * Volatile because action threads set and clear it.
     */
    public volatile boolean busy = false;
    /**
     * True while this form is the one in front (not waiting for a screen it started), so a link
     * that arrives goes to it (KClientDlg runs its X24).
     */
    public volatile boolean canRotate = false;
    public KeyEvent lastKeyEvent = null;
    FormView form;
    final List<BaseControl> controls = new ArrayList<>();
    /**
     * The combo boxes of the open forms, the newest last.
     */
    static final List<FormLayout> openPages = new ArrayList<>();
    FormLayout layoutOfPage;
    /**
     * The main form's receiver of push messages (MyFcmListenerService hands them over through
     * CDadosCarregados.pushMessage).
     */
    BroadcastReceiver pushReceiver = null;

    /**
     * Every result arrives with request code 1. The fields below are guarded by resultLock and
     * hold the latest result.
     */
    private final Object resultLock = new Object();
    private Intent pendingResult = null;
    private int pendingResultCode;
    private boolean resultReady = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        pageId = intent.getIntExtra("PAGIDJ", 0);
        // Without SUB_PROJECT the prefix is "", which reads the main project's tables.
        subProjectPrefix = intent.getStringExtra("SUB_PROJECT") == null ? "" : intent.getStringExtra("SUB_PROJECT");
        if (intent.getBooleanExtra("FIRST_FORM", false)) {
            // Only the first form becomes mainForm and listens for push messages; every other form
            // becomes secondaryForm.
            CDadosCarregados.mainForm = this;
            pushReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent received) {
                    RemoteMessage message = CDadosCarregados.pushMessage;
                    // Taken and cleared, so the next broadcast does not show the same message
                    // again.
                    CDadosCarregados.pushMessage = null;
                    MyFcmListenerService.showNotification(CMyFormDlg.this, message);
                }
            };
            LocalBroadcastManager.getInstance(this).registerReceiver(pushReceiver, new IntentFilter("GCM_Message_Received"));
            // Messages stored before the form existed are shown once the receiver is registered.
            deliverLostMessages();
        } else {
            CDadosCarregados.secondaryForm = this;
        }
        canRotate = true;
        for (int i = 0; i < 100; i++) {
            localVariables[i] = "";
            flags[i] = true;
        }
        // Orientation 0 is the page's own (portrait or landscape as designed), 1 the other one.
        boolean designLandscape = CDadosCarregados.pageWidth > CDadosCarregados.pageHeight;
        boolean landscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        // Example: a page of 480 by 800 is designed portrait, so a device held in landscape uses
        // orientation 1.
        orientation = designLandscape == landscape ? 0 : 1;

        AbsoluteLayout layout = new AbsoluteLayout(this);
        form = new FormView(layout);
        form.pages = openPages;
        setContentView(layout);
        String error = loadPage(layout);
        if (!error.equals("")) {
            CUtil.showMessage(error, this);
            // The page stays empty: layoutOfPage is never set and no fill runs.
            return;
        }
        List<ComboBoxField> boxes = new ArrayList<>();
        for (BaseControl control : controls) {
            if (control instanceof ComboBoxField) {
                boxes.add((ComboBoxField) control);
            }
        }
        // Only combo boxes take part in the page layout.
        layoutOfPage = new FormLayout(boxes.toArray(new ComboBoxField[0]));
        // The controls are filled on a worker thread, as the refresh action fills them; the
        // page's layout joins the open pages once they are, so its boxes copy from the page below.
        new Thread(() -> {
            for (BaseControl control : controls) {
                String fillError = fill(control);
                if (!fillError.equals("")) {
                    CUtil.showMessage("", fillError, this, uiHandler);
                }
            }
            // The layout joins even when a control failed to fill. The errors are shown one after
            // another, each waiting for its box to close.
            openPages.add(layoutOfPage);
        }).start();
    }

    /**
     * Shows the push messages that came before the main form, oldest first, and empties their
     * store.
     */
    void deliverLostMessages() {
        StringHolder ids = new StringHolder("");
        // The stored ids are separated by stxChar.
        MyFcmListenerService.loadLostMessageIds(ids, CDadosCarregados.stxChar);
        CMyToken token = new CMyToken(ids.value, CDadosCarregados.stxChar);
        while (token.HasTokens()) {
            String id = token.GetNextToken();
            StringHolder sender = new StringHolder("");
            StringHolder date = new StringHolder("");
            StringHolder time = new StringHolder("");
            MyFcmListenerService.showNotification(this, MyFcmListenerService.loadLostMessage(id, sender, date, time));
            // Each message is removed once it is shown, and the store is cleared after the loop.
            MyFcmListenerService.removeLostMessage(id);
        }
        MyFcmListenerService.clearLostMessages();
    }

    /**
     * Reads the page and creates its controls; returns "" or the error text.
     */
    String loadPage(AbsoluteLayout layout) {
        DbCursor cursor = new DbCursor(CDadosCarregados.configDb);
        if (!cursor.execute("Select PAGTIT, PAGBCR From " + subProjectPrefix + "MFPAG Where PAGIDJ=?", pageId)) {
            return "Error reading the page from the Data Base!\r\n" + cursor.errorMessage;
        }
        cursor.moveFirst();
        // No row for the page means the page does not exist.
        if (cursor.isEof()) {
            return "Page " + pageId + " not found!";
        }
        setTitle(cursor.getString(0));
        // A stored colour below 0 keeps the layout's default background.
        if (CUtil.StringToInt(cursor.getString(1)) >= 0) {
            layout.setBackgroundColor(CUtil.StringToColor(cursor.getString(1)));
        }
        if (!cursor.execute("Select CTLIDC, CTLTYP, CTLXPS, CTLYPS, CTLWDT, CTLHGT, CTLXP2, CTLYP2, CTLWD2, CTLHG2, CTLTXT, CTLFCR, CTLBCR, CTLFNT, CTLFSZ, CTLFST, CTLALI, CTLENA, CTLEVN, "
                + "CTLSRC, CTLLST, CTLTBL, CTLOWN, CTLKEY, CTLLBL, CTLWHR, CTLORB, CTLQRY, CTLSQV, CTLDTP, CTLVAR, CTLFVR, CTLCCH, "
                + "CTLDIV, CTLDVC, CTLHDR, CTLHSZ, CTLHFC, CTLHFS, CTLHBC, CTLAGG, CTLEVC, CTLODC, CTLHLC From "
                + subProjectPrefix + "MFCTL Where CTLIDJ=? Order By CTLORD", pageId)) {
            return "Error reading the controls of the page!\r\n" + cursor.errorMessage;
        }
        // Controls are created in CTLORD order, which is also their index in controls.
        for (cursor.moveFirst(); !cursor.isEof(); cursor.moveNext()) {
            BaseControl control = newControl(cursor);
            if (control == null) {
                // Types other than 5, 6 and 9 are left out and take no index.
                continue;
            }
            control.app = this;
            control.form = form;
            control.controlId = CUtil.StringToInt(cursor.getString(0));
            for (int o = 0; o < 2; o++) {
                // Columns 2-5 hold orientation 0 and columns 6-9 orientation 1; for o = 1, x is
                // column 6.
                control.layoutBounds[o].setX(CUtil.StringToInt(cursor.getString(2 + 4 * o)));
                control.layoutBounds[o].setY(CUtil.StringToInt(cursor.getString(3 + 4 * o)));
                control.layoutBounds[o].setWidth(CUtil.StringToInt(cursor.getString(4 + 4 * o)));
                control.layoutBounds[o].setHeight(CUtil.StringToInt(cursor.getString(5 + 4 * o)));
                // Both orientations take the same font size.
                control.fontSizes[o] = CUtil.StringToInt(cursor.getString(14));
            }
            control.text = cursor.getString(10);
            control.textColor = cursor.getString(11);
            control.initialBackground = cursor.getString(12);
            control.backgroundColor = cursor.getString(12);
            control.fontName = cursor.getString(13);
            control.fontSize = CUtil.StringToInt(cursor.getString(14));
            control.fontStyle = CUtil.StringToInt(cursor.getString(15));
            control.alignment = CUtil.StringToInt(cursor.getString(16));
            control.enabled = CUtil.StringToInt(cursor.getString(17)) != 0;
            control.dataType = CUtil.StringToInt(cursor.getString(29));
            // An empty CTLVAR gives -1, so an empty column differs from a stored 0.
            control.primaryEventCode = cursor.getString(30).equals("") ? -1 : CUtil.StringToInt(cursor.getString(30));
            control.secondaryEventCode = cursor.getString(31).equals("") ? -1 : CUtil.StringToInt(cursor.getString(31));
            control.useCache = CUtil.StringToInt(cursor.getString(32)) != 0;
            // Flags are parsed before createView, which applies them to the view.
            control.parseFlags(cursor.getString(18));
            // The view id is the index the control gets in controls just below.
            control.createView(layout, controls.size(), this, null);
            controls.add(control);
        }
        cursor.close();
        return "";
    }

    /**
     * The control of a MFCTL row's type (5 button, 6 combo box, 9 list table), with the fields that
     * only its own type reads.
     */
    BaseControl newControl(DbCursor row) {
        switch (CUtil.StringToInt(row.getString(1))) {
            case 5:
                return new ButtonItem();
            case 6:
                ComboBoxField box = new ComboBoxField();
                box.sourceType = CUtil.StringToInt(row.getString(19));
                box.listType = CUtil.StringToInt(row.getString(20));
                box.tableName = row.getString(21);
                // The combo box takes both alias and name from CTLTBL. The list table takes its
                // alias from CTLTBL and its name from CTLOWN.
                box.tableAlias = row.getString(21);
                box.tableOwner = row.getString(22);
                box.keyColumn = row.getString(23);
                box.labelColumn = row.getString(24);
                box.whereClause = row.getString(25);
                box.orderClause = row.getString(26);
                box.query = row.getString(27);
                box.sqlVersion = row.getString(28);
                return box;
            case 9:
                ListTableControl list = new ListTableControl();
                list.sourceMode = CUtil.StringToInt(row.getString(19));
                list.tableAlias = row.getString(21);
                list.tableName = row.getString(22);
                list.havingClause = row.getString(25);
                list.orderClause = row.getString(26);
                list.sourceClause = row.getString(27);
                list.versionText = row.getString(28);
                list.dividerMode = CUtil.StringToInt(row.getString(33));
                list.dividerColor = CUtil.StringToColor(row.getString(34));
                list.setHeaderOptions(CUtil.StringToInt(row.getString(35)) == 1, CUtil.StringToInt(row.getString(36)), row.getString(37),
                        CUtil.StringToInt(row.getString(38)), row.getString(39));
                list.setAggregateOptions(CUtil.StringToInt(row.getString(40)) == 1, false, 0, false, CUtil.StringToColor(row.getString(41)),
                        CUtil.StringToColor(row.getString(42)), CUtil.StringToColor(row.getString(43)), 0, 1, false, false, false);
                return list;
            default:
                return null;
        }
    }

    /**
     * Loads a control's options or rows; returns "" or the error text.
     */
    String fill(BaseControl control) {
        if (control instanceof ComboBoxField) {
            return ((ComboBoxField) control).loadOptions();
        } else if (control instanceof ListTableControl) {
            return ((ListTableControl) control).loadData(1);
        }
        return "";
    }

    /**
     * The first control with the id, or null when the page has none.
     */
    BaseControl findControl(int controlId) {
        for (BaseControl control : controls) {
            if (control.controlId == controlId) {
                return control;
            }
        }
        return null;
    }

    /**
     * Moves the focus to the next control for the keys that leave a control (Tab, Enter).
     */
    public void handleNavigationKey(int keyCode) {
        View focused = getWindow().getDecorView().findFocus();
        // Other keys, or no focused view, leave the focus where it is, as does a view with nothing
        // after it.
        if (focused != null && (keyCode == KeyUtil.VK_TAB || keyCode == KeyUtil.VK_RETURN)) {
            View next = focused.focusSearch(View.FOCUS_FORWARD);
            if (next != null) {
                next.requestFocus();
            }
        }
    }

    /**
     * The value of an expression: a literal in single quotes ('it''s'), a number, or a variable
     * reference :Vn (global variable n), :Ln (form variable n) or :Tn (temporary variable n of
     * vars). Any other text is its own value.
     */
    public String CalculaExpressaoStr(String expression, TempVars vars) {
        String text = expression.trim();
        // A lone quote is not a literal, since the text needs an opening and a closing quote.
        // "'it''s'" gives it's.
        if (text.length() >= 2 && text.startsWith("'") && text.endsWith("'")) {
            return text.substring(1, text.length() - 1).replace("''", "'");
        }
        String value = variableValue(text, vars);
        // Text that is not a reference comes back trimmed.
        return value == null ? text : value;
    }

    public String CalculaExpressaoNum(String expression, TempVars vars) {
        String value = CalculaExpressaoStr(expression, vars).trim();
        // A blank value reads as "0".
        return value.equals("") ? "0" : value;
    }

    /**
     * The value of a variable reference, or null when text is not one.
     */
    String variableValue(String text, TempVars vars) {
        // The whole text must match: ":L12" and ":t3" do, while ":L", ":X1" and ":L1a" do not.
        if (!text.matches(":[VvLlTt][0-9]+")) {
            return null;
        }
        int index = CUtil.StringToInt(text.substring(2));
        String value;
        switch (Character.toUpperCase(text.charAt(1))) {
            case 'V':
                VariableList values = new VariableList(null);
                // Global variables are resolved afresh on every read, for this form's sub-project.
                CDadosCarregados.resolveVariableArrays(subProjectPrefix, values, new StringVariableList(null));
                value = index < values.values.length ? values.values[index] : null;
                break;
            case 'L':
                // Only 100 form variables exist; a higher index reads as "".
                value = index < 100 ? localVariables[index] : null;
                break;
            default:
                // A :Tn reference without vars reads as "".
                value = vars != null && index < 100 ? vars.m_variaveis[index] : null;
        }
        // An unset variable reads as "".
        return value == null ? "" : value;
    }

    /**
     * Writes value into the variable a reference (:Vn or :Ln) names.
     */
    void setVariableByName(String reference, String value, boolean isString) {
        String text = reference.trim();
        // Only :Vn and :Ln are written; :Tn and any other text change nothing.
        if (text.matches(":[Vv][0-9]+")) {
            CDadosCarregados.setVariable(null, null, CUtil.StringToInt(text.substring(2)), value, true, isString, subProjectPrefix);
        } else if (text.matches(":[Ll][0-9]+")) {
            CDadosCarregados.setVariable(this, null, CUtil.StringToInt(text.substring(2)), value, true, isString, subProjectPrefix);
        }
    }

    /**
     * A length in page units as pixels; axis 1 is horizontal, 2 vertical.
     */
    public int scale(int value, int axis) {
        double factor = axis == 1 ? CDadosCarregados.scaleX[orientation] : CDadosCarregados.scaleY[orientation];
        // Example: 100 page units with a factor of 1.5 give 150 pixels; halves round up.
        return (int) Math.round(value * factor);
    }

    /**
     * A horizontal page position of the designed orientation on the turned page.
     */
    public int convertHorizontal(int value) {
        // Example: with a page of 480 by 800, 240 becomes 400. Integer division drops the
        // fraction, and a zero width leaves the value unchanged.
        return CDadosCarregados.pageWidth == 0 ? value : value * CDadosCarregados.pageHeight / CDadosCarregados.pageWidth;
    }

    public int convertVertical(int value) {
        // With the same page of 480 by 800, 400 becomes 240.
        return CDadosCarregados.pageHeight == 0 ? value : value * CDadosCarregados.pageWidth / CDadosCarregados.pageHeight;
    }

    /**
     * A font size in page units in the unit CDadosCarregados.textSizeUnit names: pixels scaled with the
     * page, or scaled points when the project fits the page to the screen.
     */
    public float scaleFontSize(int size) {
        if (CDadosCarregados.textSizeUnit == TypedValue.COMPLEX_UNIT_SP) {
            // In SP the size follows zoomFactor, not the orientation.
            return (float) (size * CDadosCarregados.zoomFactor);
        }
        return (float) (size * CDadosCarregados.scaleY[orientation]);
    }

    /**
     * Starts an activity for its result and waits for it; called off the UI thread by the actions.
     * Gives the result's intent, with the result code in "resultCode".
     */
    Intent startAndWait(final Intent intent) {
        // Reset before the start is posted, so only the result of this screen ends the wait.
        synchronized (resultLock) {
            resultReady = false;
        }
        // While this is false, links do not go to this form; it is set back once the result
        // arrives.
        canRotate = false;
        // Must not be called on the UI thread, because the posted start could not run while this
        // waits.
        uiHandler.post(() -> startActivityForResult(intent, 1));
        synchronized (resultLock) {
            while (!resultReady) {
                try {
                    resultLock.wait();
                } catch (InterruptedException e) {
                    // An interrupted wait gives null and leaves canRotate false.
                    return null;
                }
            }
            canRotate = true;
            // A screen that returns no data still gives an intent, carrying only the code.
            Intent result = pendingResult == null ? new Intent() : pendingResult;
            result.putExtra("resultCode", pendingResultCode);
            return result;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        synchronized (resultLock) {
            // Any request code is taken as the awaited result.
            pendingResult = data;
            pendingResultCode = resultCode;
            resultReady = true;
            resultLock.notifyAll();
        }
    }

    /**
     * Closes the form with a result code for the one that opened it.
     */
    void close(int resultCode) {
        // Posted, so an action thread can call it.
        uiHandler.post(() -> {
            setResult(resultCode);
            finish();
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        for (BaseControl control : controls) {
            control.reset();
        }
        // A page that failed to load has a null layout, and removing it removes nothing.
        openPages.remove(layoutOfPage);
        if (pushReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(pushReceiver);
        }
        // Cleared only when no newer form has taken the place.
        if (CDadosCarregados.secondaryForm == this) {
            CDadosCarregados.secondaryForm = null;
        }
    }

    /**
     * Closes the scanner the running form has open. Scanner drivers are devices this build does
     * not hold, so no form opens one and there is nothing to close.
     */
    public static void closeActiveScanner(CommandContext context) {
    }
}
