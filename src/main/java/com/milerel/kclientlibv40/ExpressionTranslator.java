package com.milerel.kclientlibv40;

/**
 * Turns the expressions of a form's clauses and queries into SQL: each variable reference (:Vn,
 * :Ln, :Tn, see CMyFormDlg.CalculaExpressaoStr) outside a quoted string becomes its value as an
 * SQL string literal.
 */
public class ExpressionTranslator {
    final CMyFormDlg form;

    public ExpressionTranslator(CMyFormDlg form) {
        this.form = form;
    }

    public String translateClause(String clause, StringHolder sql, boolean quoteIdentifiers, boolean useNoLock, String tablePrefix, TempVars vars) {
        return translate(clause, vars);
    }

    public String translateExpression(String expression, TempVars vars, int first, int second, StringHolder sql, boolean quoteIdentifiers,
            boolean useNoLock, String tablePrefix, Object third, int fourth, Object fifth, int sixth) {
        return translate(expression, vars);
    }

    /**
     * Example: with :V12 set to O'Hara, "a = :V12" becomes "a = 'O''Hara'".
     */
    String translate(String text, TempVars vars) {
        StringBuilder out = new StringBuilder();
        boolean quoted = false;
        int i = 0;
        while (i < text.length()) {
            char c = text.charAt(i);
            // A reference is ':', one character, then at least one digit; end stops after the last
            // digit.
            int end = i + 2;
            while (!quoted && c == ':' && end < text.length() && Character.isDigit(text.charAt(end))) {
                end++;
            }
            // Inside a quoted string, or when no digit follows, the text is copied unchanged.
            String value = quoted || end == i + 2 ? null : form.variableValue(text.substring(i, end), vars);
            if (value != null) {
                out.append('\'').append(value.replace("'", "''")).append('\'');
                i = end;
            } else {
                // A doubled quote toggles twice, so "it''s" keeps the string open.
                quoted ^= c == '\'';
                out.append(c);
                i++;
            }
        }
        return out.toString();
    }
}
