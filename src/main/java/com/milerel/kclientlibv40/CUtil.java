package com.milerel.kclientlibv40;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Helpers shared by every screen: paths and files, strings and numbers, the UI thread, message
 * boxes, project parameters and the encoding of stored passwords.
 */
public class CUtil {

    /**
     * Turns a path written with '\' separators, as the project stores them, into a device path.
     */
    public static String FixPath(String path) {
        return path.replace('\\', '/');
    }

    public static String AddPathSeparator(String path, boolean flag) {
        // A path that already ends in either separator is kept as it is.
        return path.endsWith("/") || path.endsWith("\\") ? path : path + "/";
    }

    public static boolean FileExists(String path) {
        return new File(path).exists();
    }

    /**
     * Copies in to out and closes both; false with the reason in error when it fails.
     */
    public static boolean copyStream(InputStream in, OutputStream out, StringHolder error) {
        // Both streams are closed on every way out, failure included.
        try (InputStream source = in; OutputStream target = out) {
            byte[] buffer = new byte[8192];
            // read gives -1 at the end of the stream.
            for (int read; (read = source.read(buffer)) > 0; ) {
                target.write(buffer, 0, read);
            }
            return true;
        } catch (IOException e) {
            error.value = e.getMessage();
            return false;
        }
    }

    /**
     * Copies the file source to target; with failIfExists an existing target is not replaced.
     */
    public static boolean copyFile(String source, String target, boolean failIfExists, StringHolder error, Context ctx) {
        // With failIfExists false, an existing target is overwritten.
        if (failIfExists && FileExists(target)) {
            error.value = "File \"" + target + "\" already exists!";
            return false;
        }
        try {
            return copyStream(new FileInputStream(source), new FileOutputStream(target), error);
        } catch (IOException e) {
            error.value = e.getMessage();
            return false;
        }
    }

    /**
     * The first length bytes as text, one character per byte.
     */
    public static String bytesToString(byte[] data, int length) {
        // ISO-8859-1 maps each byte 0-255 to the character with the same code, so no byte is lost.
        return new String(data, 0, length, StandardCharsets.ISO_8859_1);
    }

    private static final java.util.concurrent.atomic.AtomicLong lastId = new java.util.concurrent.atomic.AtomicLong();

    /**
     * A number not given before in this run: the current time in milliseconds, or one more than
     * the last when that is not later.
     */
    public static long generateUniqueId() {
        // Example: a last value of 1000 and a clock reading of 1000 (or less, after the clock is
        // set back) give 1001. The atomic update keeps the numbers distinct across threads.
        return lastId.updateAndGet(last -> Math.max(last + 1, System.currentTimeMillis()));
    }

    /**
     * Milliseconds since the device started.
     */
    public static long getTickCount() {
        // Counts time spent in deep sleep and does not change when the clock is set.
        return SystemClock.elapsedRealtime();
    }

    /**
     * A command line as given, without surrounding blanks or double quotes.
     */
    public static String normalizeCommandLine(String commandLine) {
        String text = commandLine.trim();
        // Only one pair of quotes around the whole text is removed; inner quotes stay.
        if (text.length() >= 2 && text.startsWith("\"") && text.endsWith("\"")) {
            text = text.substring(1, text.length() - 1).trim();
        }
        return text;
    }

    /**
     * A version written with plain numbers: "03.0.0" is "3.0.0".
     */
    public static String formatVersion(String version) {
        StringBuilder text = new StringBuilder();
        for (String part : version.trim().split("\\.")) {
            // Each part is read as StringToLong reads it: "1.x" gives "1.0" and "" gives "0".
            text.append(text.length() > 0 ? "." : "").append(StringToLong(part));
        }
        return text.toString();
    }

    /**
     * The first count characters; the whole text when it is shorter, "" for a count below 1.
     */
    public static String Left(String s, int count) {
        // Example: Left("abc", 5) is "abc" and Left("abc", 0) is "".
        return s.substring(0, Math.max(0, Math.min(count, s.length())));
    }

    public static String Right(String s, int count) {
        // The last count characters, or the whole text when it is shorter.
        return s.substring(s.length() - Math.max(0, Math.min(count, s.length())));
    }

    /**
     * length characters from the 0-based start, fewer when the text ends first. A start past the
     * end of the text throws, as String.substring does.
     */
    public static String midString(String s, int start, int length) {
        // Example: ("abcdef", 2, 3) is "cde" and ("abcdef", 4, 5) is "ef".
        return s.substring(start, Math.max(start, Math.min(s.length(), start + length)));
    }

    /**
     * The text from the 0-based start to its end.
     */
    public static String midString(String s, int start) {
        return s.substring(start);
    }

    /**
     * The text before the first separator, or the whole text without one.
     */
    public static String beforeSeparator(String s, String separator) {
        int end = s.indexOf(separator);
        return end < 0 ? s : s.substring(0, end);
    }

    /**
     * The field at the 0-based index of a text separated by separator; "" when there is none.
     */
    public static String getToken(String s, int index, char separator) {
        // The separator is quoted, so "." and "|" are taken literally. The -1 keeps trailing empty
        // fields, so field 2 of "a;b;" is "".
        String[] fields = s.split(java.util.regex.Pattern.quote(String.valueOf(separator)), -1);
        return index >= 0 && index < fields.length ? fields[index] : "";
    }

    public static String padLeft(int value, int width) {
        StringBuilder text = new StringBuilder(Integer.toString(value));
        // A value longer than width is not cut: 1234 at width 3 stays "1234".
        while (text.length() < width) {
            text.insert(0, '0');
        }
        return text.toString();
    }

    /**
     * The identification of a client version: ACK, the version's length in three digits, the
     * version and the client's K_VERSION (KClientDlg builds clientIdentification the same way).
     */
    public static String clientIdentification(String version) {
        // Example: version "4.0" gives ACK, "003", "4.0" and then K_VERSION.
        return (char) 0x06 + padLeft(version.length(), 3) + version + CDadosCarregados.K_VERSION;
    }

    /**
     * The leading integer of a text, as C's atoi reads it: "12ab" is 12, "" and "ab" are 0.
     */
    public static int StringToInt(String s) {
        return (int) StringToLong(s);
    }

    public static long StringToLong(String s) {
        String text = s == null ? "" : s.trim();
        // One leading sign is allowed; a sign alone gives 0.
        int end = text.startsWith("-") || text.startsWith("+") ? 1 : 0;
        while (end < text.length() && Character.isDigit(text.charAt(end))) {
            end++;
        }
        try {
            // Text too long for a long also reads as 0.
            return Long.parseLong(text.substring(0, end));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public static double StringToDouble(String s) {
        try {
            // Scientific notation such as "1e3" is read; any other text that does not parse gives
            // 0.0.
            return Double.parseDouble(s.trim());
        } catch (NumberFormatException e) {
            return 0.0;
        }
    }

    public static String IntToString(int value) {
        return Integer.toString(value);
    }

    public static String LongToString(long value) {
        return Long.toString(value);
    }

    /**
     * The value rounded half up to decimals places. With removeZeros, trailing decimal zeros (and
     * a decimal point left alone) are dropped. The width is the field size the callers reserve.
     */
    public static String FormatDouble(double value, int width, int decimals, boolean removeZeros) {
        // Going through Double.toString rounds the printed value: 2.675 to 2 places gives 2.68,
        // not the 2.67 its binary value would give. Negative decimals count as 0.
        String text = new BigDecimal(Double.toString(value)).setScale(Math.max(0, decimals), RoundingMode.HALF_UP).toPlainString();
        if (removeZeros && text.indexOf('.') >= 0) {
            // Only done when there is a decimal point, so "100" keeps its zeros. "2.500" becomes
            // "2.5" and "3.00" becomes "3".
            text = text.replaceAll("0+$", "").replaceAll("\\.$", "");
        }
        return text;
    }

    /**
     * A stored colour: nine digits, three each for red, green and blue ("255000000" is red).
     */
    public static int StringToColor(String color) {
        // Short text is padded with leading zeros, and long text keeps its last nine digits: "255"
        // becomes "000000255", which is blue.
        String digits = Right("000000000" + color.trim(), 9);
        return Color.rgb(StringToInt(Left(digits, 3)), StringToInt(midString(digits, 3, 3)), StringToInt(midString(digits, 6, 3)));
    }

    /**
     * The typeface of a font name (the default font when empty) in a style code: 1, 4, 5 and 6 are
     * bold, 3, 4, 6 and 7 italic.
     */
    public static Typeface GetTypeface(String fontName, int fontStyle) {
        int style = Typeface.NORMAL;
        if (fontStyle == 1 || fontStyle == 4 || fontStyle == 5 || fontStyle == 6) {
            style |= Typeface.BOLD;
        }
        if (fontStyle == 3 || fontStyle == 4 || fontStyle == 6 || fontStyle == 7) {
            style |= Typeface.ITALIC;
        }
        // Codes 4 and 6 are bold italic; codes not listed are plain.
        return fontName == null || fontName.equals("") ? Typeface.defaultFromStyle(style) : Typeface.create(fontName, style);
    }

    /**
     * Gives a form's view its font: face and style, and the size in page units scaled for the form.
     */
    public static void applyFont(CMyFormDlg form, TextView view, String fontName, int fontSize, int fontStyle) {
        view.setTypeface(GetTypeface(fontName, fontStyle));
        // A size of 0 or less leaves the view's text size as it is.
        if (fontSize > 0) {
            view.setTextSize(CDadosCarregados.textSizeUnit, form.scaleFontSize(fontSize));
        }
    }

    /**
     * A stored date (yyyymmdd) written with a mask (a java.text.SimpleDateFormat pattern such as
     * dd/MM/yyyy); the text as it is when it is no date.
     */
    public static String FormatDate(String value, String mask) {
        return reformat(value, "yyyyMMdd", mask);
    }

    public static String FormatTime(String value, String mask) {
        return reformat(value, "HHmmss", mask);
    }

    public static String FormatDateTime(String value, String mask) {
        return reformat(value, "yyyyMMddHHmmss", mask);
    }

    /**
     * A date written with a mask, as stored (yyyymmdd).
     */
    public static String ParseDate(String text, String mask) {
        return reformat(text, mask, "yyyyMMdd");
    }

    public static String ParseTime(String text, String mask) {
        return reformat(text, mask, "HHmmss");
    }

    public static String ParseDateTime(String text, String mask) {
        return reformat(text, mask, "yyyyMMddHHmmss");
    }

    private static String reformat(String text, String from, String to) {
        try {
            SimpleDateFormat in = new SimpleDateFormat(from);
            // Strict parsing rejects impossible values, such as a 13th month, instead of rolling
            // them over.
            in.setLenient(false);
            return new SimpleDateFormat(to).format(in.parse(text));
        } catch (java.text.ParseException | IllegalArgumentException e) {
            // Text that does not parse, or a mask that is not a valid pattern, leaves the text as
            // it is.
            return text;
        }
    }

    /**
     * Fills date with yyyymmdd and time with hhmmss of now; either holder may be null.
     */
    public static void getCurrentDateTime(StringHolder date, StringHolder time) {
        // One instant serves both, so the date and the time agree.
        Date now = new Date();
        if (date != null) {
            date.value = new SimpleDateFormat("yyyyMMdd").format(now);
        }
        if (time != null) {
            time.value = new SimpleDateFormat("HHmmss").format(now);
        }
    }

    /**
     * TERVAL of the MFTER row named name, read through cursor; "" when there is none.
     */
    public static String readProperty(DbCursor cursor, String name, String prefix) {
        // A null prefix reads the main project's table; a query error also gives "".
        if (!cursor.execute("Select TERVAL From " + (prefix == null ? "" : prefix) + "MFTER Where TERPAR=?", name)) {
            return "";
        }
        cursor.moveFirst();
        return cursor.isEof() ? "" : cursor.getString(0);
    }

    /**
     * Encodes a stored password: each byte is mixed with the key's bytes, and with hex the result is
     * written as hexadecimal digits, so it can stand inside an SQL literal.
     */
    public static String encryptString(String text, String key, boolean hex) {
        // Mixing is a byte-wise XOR with the key repeated, so mixing twice with the same key
        // restores the bytes, which Decrypt relies on. With hex, each byte becomes two capital
        // digits: 0x0A is "0A".
        byte[] data = mix(text.getBytes(StandardCharsets.UTF_8), key);
        if (!hex) {
            return new String(data, StandardCharsets.ISO_8859_1);
        }
        StringBuilder out = new StringBuilder();
        for (byte b : data) {
            out.append(String.format("%02X", b & 0xFF));
        }
        return out.toString();
    }

    /**
     * The inverse of encryptString.
     */
    public static String Decrypt(String text, String key, boolean hex) {
        byte[] data;
        if (hex) {
            // Two digits make one byte; an odd last digit is ignored.
            data = new byte[text.length() / 2];
            for (int i = 0; i < data.length; i++) {
                data[i] = (byte) Integer.parseInt(text.substring(2 * i, 2 * i + 2), 16);
            }
        } else {
            // ISO-8859-1 turns each character back into the byte that encryptString wrote.
            data = text.getBytes(StandardCharsets.ISO_8859_1);
        }
        return new String(mix(data, key), StandardCharsets.UTF_8);
    }

    private static byte[] mix(byte[] data, String key) {
        byte[] k = key.getBytes(StandardCharsets.UTF_8);
        for (int i = 0; k.length > 0 && i < data.length; i++) {
            // The array is changed in place and returned.
            data[i] ^= k[i % k.length];
        }
        return data;
    }

    public static void Sleep(int milliseconds) {
        SystemClock.sleep(milliseconds);
    }

    /**
     * Runs task on the handler's thread; with wait, the caller waits until it has run.
     */
    public static void RunOnUiThread(boolean wait, Handler handler, final UiTask task) {
        // On the handler's own thread the task runs at once, even with wait, since a posted task
        // could not run while this thread waits.
        if (handler.getLooper() == Looper.myLooper()) {
            task.run();
            return;
        }
        final Object done = new Object();
        final boolean[] finished = {false};
        handler.post(() -> {
            try {
                task.run();
            } finally {
                synchronized (done) {
                    finished[0] = true;
                    done.notifyAll();
                }
            }
        });
        synchronized (done) {
            while (wait && !finished[0]) {
                try {
                    done.wait();
                } catch (InterruptedException e) {
                    // An interrupted wait returns, possibly before the task has run.
                    return;
                }
            }
        }
    }

    public static void showMessage(String msg, Context ctx) {
        showMessage("", msg, ctx);
    }

    public static void showMessage(String title, String msg, Context ctx) {
        showMessage(title, msg, ctx, new Handler(Looper.getMainLooper()));
    }

    /**
     * Shows a message box through handler. Called off the UI thread, it returns when the box is
     * closed.
     */
    public static void showMessage(String title, String msg, Context ctx, Handler handler) {
        showDialog(title, msg, ctx, handler, null);
    }

    /**
     * Asks a Yes/No question through handler and sets answer to 1 (Yes) or 0 (No). Called off the
     * UI thread, it returns once the question is answered.
     */
    public static void AskQuestion(String title, String question, Context ctx, Handler handler, IntHolder answer) {
        showDialog(title, question, ctx, handler, answer);
    }

    /**
     * With answer null, a message box with OK; else a Yes/No question that sets answer to 1 or 0.
     */
    private static void showDialog(final String title, final String msg, final Context ctx, Handler handler, final IntHolder answer) {
        if (ctx == null) {
            // Without a context nothing is shown, and the call returns at once.
            return;
        }
        final Object closed = new Object();
        final boolean[] isClosed = {false};
        RunOnUiThread(false, handler, new UiTask() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(ctx, CDadosCarregados.systemTheme);
                // Not cancelable, so only a button closes the box. The click sets answer before
                // the dismiss listener releases the caller.
                builder.setMessage(msg).setCancelable(false);
                if (!title.equals("")) {
                    builder.setTitle(title);
                }
                if (answer == null) {
                    builder.setPositiveButton(CDadosCarregados.buttonOkText, null);
                } else {
                    // The Yes and No labels come from statusMessages 54 and 52.
                    builder.setPositiveButton(CDadosCarregados.statusMessages[54], (dialog, which) -> answer.value = 1);
                    builder.setNegativeButton(CDadosCarregados.statusMessages[52], (dialog, which) -> answer.value = 0);
                }
                builder.setOnDismissListener(dialog -> {
                    synchronized (closed) {
                        isClosed[0] = true;
                        closed.notifyAll();
                    }
                });
                builder.show();
            }
        });
        if (handler.getLooper() == Looper.myLooper()) {
            // On the handler's thread, waiting would block the box itself. So this returns while
            // the box is still open and answer is not yet set.
            return;
        }
        synchronized (closed) {
            while (!isClosed[0]) {
                try {
                    closed.wait();
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
    }
}
