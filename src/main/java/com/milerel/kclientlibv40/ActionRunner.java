package com.milerel.kclientlibv40;

import android.content.Intent;
import android.os.Handler;

/**
 * Runs the actions (MFACT rows) of a page's event: those of (page, control, event) in ACTORD
 * order, one after the other on a worker thread, while the form is busy. Control id -2 stands for
 * the page itself. ACTACT is the action type, ACTPAR its parameters separated by ';' (see the
 * README for the types).
 */
public class ActionRunner {
    static final int MESSAGE = 1;
    static final int TEXT_ENTRY = 2;
    static final int NUMBER_ENTRY = 3;
    static final int DATE_TIME_ENTRY = 4;
    static final int REFRESH = 5;
    static final int OPEN_PAGE = 6;
    static final int SYNCHRONIZE = 7;
    static final int CLOSE = 8;
    static final int ATTACH_DATABASE = 9;
    static final int DETACH_DATABASE = 10;

    final Handler handler;
    final CMyFormDlg form;

    public ActionRunner(Handler handler, CMyFormDlg form) {
        this.handler = handler;
        this.form = form;
    }

    /**
     * Starts the actions of the event; true when the event has any.
     */
    public boolean runEvent(int pageId, int controlId, String event) {
        return runEventWithArgument(pageId, controlId, event, null);
    }

    /**
     * As runEvent; the actions of the argument event, when given, run after the event's in the
     * same run.
     */
    public boolean runEventWithArgument(int pageId, int controlId, String event, String argument) {
        DbCursor cursor = new DbCursor(CDadosCarregados.configDb);
        // The event's own rows come first: ACTEVN<>? is false (0) for them and true (1) for the
        // argument's, and each group keeps ACTORD order. With no argument both In values are the
        // event, so only its rows are read.
        if (!cursor.execute("Select ACTACT, ACTPAR, ACTIDA From " + form.subProjectPrefix
                + "MFACT Where ACTIDJ=? And ACTIDC=? And ACTEVN In (?, ?) Order By ACTEVN<>?, ACTORD", pageId, controlId, event,
                argument == null ? event : argument, event)) {
            CUtil.showMessage("Error", "Error reading the actions of the page!\r\n" + cursor.errorMessage, form, form.uiHandler);
            return false;
        }
        // The arrays are sized from the row count, and the loop below fills exactly that many
        // rows.
        int count = cursor.getRowCount();
        CommandContext[] actions = new CommandContext[count];
        int[] actionTypes = new int[count];
        int i = 0;
        for (cursor.moveFirst(); !cursor.isEof(); cursor.moveNext(), i++) {
            actionTypes[i] = CUtil.StringToInt(cursor.getString(0));
            actions[i] = new CommandContext();
            actions[i].parameters = cursor.getString(1);
            actions[i].actionId = CUtil.StringToInt(cursor.getString(2));
            // Every action of the run carries the argument event, the event's own actions too.
            actions[i].arguments = argument;
        }
        cursor.close();
        // Key code 0 with no event codes selects every action.
        return runActions(count, actions, actionTypes, controlId, 0, null, null);
    }

    /**
     * Starts the given actions; with eventCodes only those whose code is keyCode. True when any
     * action was started.
     */
    public boolean runActions(int count, final CommandContext[] actions, final int[] actionTypes, int controlId, int keyCode, final int[] eventCodes, Object unused) {
        boolean any = false;
        for (int i = 0; i < count; i++) {
            // When no action is selected (a count of 0 included), nothing starts and busy stays as
            // it was.
            any |= eventCodes == null || eventCodes[i] == keyCode;
        }
        if (!any) {
            return false;
        }
        final int total = count;
        final int key = keyCode;
        // Set before the thread starts, so the form is busy as soon as this returns; the finally
        // clears it even when an action throws.
        form.busy = true;
        new Thread(() -> {
            try {
                for (int i = 0; i < total; i++) {
                    if (eventCodes == null || eventCodes[i] == key) {
                        if (!run(actionTypes[i], actions[i])) {
                            break;
                        }
                    }
                }
            } finally {
                form.busy = false;
            }
        }).start();
        return true;
    }

    /**
     * Runs one action; false stops the actions that follow it.
     */
    boolean run(int type, CommandContext action) {
        // The three extra separators give at least four fields, so p[0] to p[3] always exist: "A"
        // splits to "A", "", "", "" (the -1 keeps trailing empty fields).
        String[] p = (action.parameters + ";;;").split(";", -1);
        switch (type) {
            case MESSAGE:
                CUtil.showMessage("", form.CalculaExpressaoStr(p[0], null), form, form.uiHandler);
                return true;
            case TEXT_ENTRY:
            case NUMBER_ENTRY:
            case DATE_TIME_ENTRY:
                return enter(type, p);
            case REFRESH:
                BaseControl control = form.findControl(CUtil.StringToInt(p[0]));
                // An id with no control on the form refreshes nothing; a fill error is shown but
                // does not stop the actions.
                String error = control == null ? "" : form.fill(control);
                if (!error.equals("")) {
                    CUtil.showMessage("", error, form, form.uiHandler);
                }
                return true;
            case OPEN_PAGE:
                Intent page = new Intent(form, CMyFormDlg.class);
                page.putExtra("PAGIDJ", CUtil.StringToInt(p[0]));
                page.putExtra("SUB_PROJECT", form.subProjectPrefix);
                page.putExtra("FIRST_FORM", false);
                page.putExtra("m_lauchTimeStamp", CDadosCarregados.lastTick);
                int code = form.startAndWait(page).getIntExtra("resultCode", 0);
                // A page closed with one of the client's own codes closes this one with it too.
                if (code >= 6 && code <= 9) {
                    form.close(code);
                    return false;
                }
                return true;
            case SYNCHRONIZE:
                Intent sync = new Intent(form, CSincronizarDlg.class);
                sync.putExtra("m_startSinc", true);
                form.startAndWait(sync);
                return true;
            case CLOSE:
                // The form closes with the code in the first parameter, and nothing after it runs.
                form.close(CUtil.StringToInt(p[0]));
                return false;
            case ATTACH_DATABASE:
            case DETACH_DATABASE:
                String result = type == ATTACH_DATABASE
                        ? CDadosCarregados.attachDatabase(form.CalculaExpressaoStr(p[0], null), form.CalculaExpressaoStr(p[1], null), form.CalculaExpressaoStr(p[2], null))
                        : CDadosCarregados.detachDatabase(form.CalculaExpressaoStr(p[0], null));
                // Both calls give "" on success; an error is shown and stops the actions that
                // follow.
                if (!result.equals("")) {
                    CUtil.showMessage("", result, form, form.uiHandler);
                    return false;
                }
                return true;
            default:
                // An unknown type is skipped and the run goes on.
                return true;
        }
    }

    /**
     * An entry screen for the variable named first in the parameters, with the title second; a
     * number entry takes its decimals third, a date/time entry its mode (D, T or DT). Cancel leaves
     * the variable as it was and stops the actions that follow.
     */
    boolean enter(int type, String[] p) {
        Intent intent;
        // The entry screen opens with the variable's current value.
        String value = form.CalculaExpressaoStr(p[0], null);
        if (type == TEXT_ENTRY) {
            intent = new Intent(form, CTeclAlNum.class);
            intent.putExtra("m_texto", value);
            intent.putExtra("m_kbTranslationClear", CDadosCarregados.keyClearLabel);
        } else if (type == NUMBER_ENTRY) {
            intent = new Intent(form, CTeclNum.class);
            intent.putExtra("m_valor", value);
            intent.putExtra("m_maxDecimais", CUtil.StringToInt(p[2]));
            // Zero decimals make it an integer entry; negative values are always allowed.
            intent.putExtra("m_inteiro", CUtil.StringToInt(p[2]) == 0);
            intent.putExtra("m_allowNegative", true);
            intent.putExtra("m_kbTranslationClear", CDadosCarregados.keyClearLabel);
        } else {
            intent = new Intent(form, CTeclDateTime.class);
            // The mode is matched by letter in any case, so "dt" and "TD" both ask for date and
            // time.
            intent.putExtra("m_useDate", p[2].toUpperCase().contains("D"));
            intent.putExtra("m_useTime", p[2].toUpperCase().contains("T"));
            if (p[2].toUpperCase().contains("D")) {
                intent.putExtra("m_dateVal", CUtil.Left(value, 8));
            }
            if (p[2].toUpperCase().contains("T")) {
                // A date/time value holds yyyymmdd and then the time, so the time starts at index
                // 8. Math.min keeps that start inside a value shorter than 8, which then gives ""
                // rather than throwing.
                intent.putExtra("m_timeVal", p[2].toUpperCase().contains("D") ? CUtil.midString(value, Math.min(8, value.length())) : value);
            }
        }
        intent.putExtra("m_title", p[1]);
        intent.putExtra("m_kbTranslationOk", CDadosCarregados.buttonOkText);
        intent.putExtra("m_kbTranslationCancel", CDadosCarregados.buttonCancelText);
        Intent result = form.startAndWait(intent);
        // A null result means the wait was interrupted. Like Cancel, it leaves the variable
        // unchanged and stops the actions.
        if (result == null || result.getIntExtra("resultCode", 0) != android.app.Activity.RESULT_OK) {
            return false;
        }
        if (type == TEXT_ENTRY) {
            value = result.getStringExtra("m_texto");
        } else if (type == NUMBER_ENTRY) {
            value = result.getStringExtra("m_valor");
        } else {
            // Each part is used only when the screen returned it, date first.
            value = (result.hasExtra("m_dateVal") ? result.getStringExtra("m_dateVal") : "")
                    + (result.hasExtra("m_timeVal") ? result.getStringExtra("m_timeVal") : "");
        }
        // Text and date/time values are stored as strings; numbers are not.
        form.setVariableByName(p[0], value, type == TEXT_ENTRY || type == DATE_TIME_ENTRY);
        return true;
    }
}
