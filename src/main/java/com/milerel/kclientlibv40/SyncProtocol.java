package com.milerel.kclientlibv40;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Framing of the sync protocol. A frame is STX, its fields separated by ENQ, then EOT; the first
 * field names the frame. PUT and FILE frames (command, name, size) are followed by the file's bytes.
 *
 * Session: the terminal sends ID (terminal, client, product, password) and gets OK or NO (reason);
 * then PUT frames with the files it sends, each answered OK; then RECV, answered with the FILE
 * frames waiting for it and END; or GET (name), answered with FILE or NO; and BYE, answered OK.
 */
public class SyncProtocol {
    public static String syncKey = "";

    /**
     * A field must not contain ENQ or EOT, since readFrame splits on ENQ and stops at EOT.
     */
    static final char STX = 0x02;
    static final char EOT = 0x04;
    static final char ENQ = 0x05;

    public static void writeFrame(OutputStream out, String... fields) throws IOException {
        StringBuilder frame = new StringBuilder().append(STX);
        for (int i = 0; i < fields.length; i++) {
            // writeFrame(out, "ID", "7", "c") sends STX "ID" ENQ "7" ENQ "c" EOT.
            frame.append(i > 0 ? String.valueOf(ENQ) : "").append(fields[i]);
        }
        // In UTF-8, bytes 0x02 to 0x05 never occur inside a multi-byte character, so reading byte
        // by byte finds the control characters.
        out.write(frame.append(EOT).toString().getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    public static String[] readFrame(InputStream in) throws IOException {
        int c;
        // Bytes before STX are skipped; the end of the stream before a whole frame throws.
        while ((c = in.read()) != STX) {
            if (c < 0) {
                throw new IOException("Connection closed!");
            }
        }
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        while ((c = in.read()) != EOT) {
            if (c < 0) {
                throw new IOException("Connection closed!");
            }
            frame.write(c);
        }
        List<String> fields = new ArrayList<>();
        // The -1 limit keeps empty trailing fields: "NO" ENQ "" gives {"NO", ""}. An empty frame
        // gives {""}.
        for (String field : frame.toString("UTF-8").split(String.valueOf(ENQ), -1)) {
            fields.add(field);
        }
        return fields.toArray(new String[0]);
    }

    /**
     * A frame (command, name, size) followed by the file's bytes: PUT to the server, FILE from it.
     */
    public static void writeFile(OutputStream out, String command, String name, byte[] data) throws IOException {
        // The size goes as decimal text, and the receiver reads exactly that many bytes after the
        // frame.
        writeFrame(out, command, name, Integer.toString(data.length));
        out.write(data);
        out.flush();
    }

    /**
     * The bytes that follow a PUT or FILE frame.
     */
    public static byte[] readFileData(InputStream in, String[] frame) throws IOException {
        // frame[2] must hold the size in decimal. readFully throws EOFException if the stream ends
        // early.
        byte[] data = new byte[Integer.parseInt(frame[2])];
        // DataInputStream adds no buffer, so only the file's bytes are taken and the next
        // readFrame starts right after them.
        new DataInputStream(in).readFully(data);
        return data;
    }
}
