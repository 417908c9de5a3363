/*
 * Runs one sync session over TCP. connect opens a socket, retrying up to the try count, and sends
 * the ID frame. synchronize then uploads the send folder and drains the files the server holds,
 * while downloadFile fetches a single named file. Both close the session with end and release the
 * socket through try-with-resources. Errors go through fail, which stores errorMessage and returns
 * -1; status writes each step to the helper's log, and a null helper logs nothing.
 */
package com.milerel.kclientlibv40;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * A connection to the sync server (TCP/IP): identifies the terminal, sends the files of the send
 * folder, receives the files waiting for it into the receive folder, or downloads one named file.
 * Progress goes to the helper's log with the texts of CDadosCarregados.statusMessages.
 */
public class SyncClient {
    public static String syncKey = "";
    public String errorMessage = "";

    final SyncHelper log;
    final int port;
    final String address;
    final int timeout;
    final int tries;
    final String receiveFolder;
    final String sendFolder;
    final String product;
    final int terminal;
    final String client;
    final String password;

    /**
     * The serial, modem and mode settings are those of the connection types this build has no
     * device for (serial, GSM); only TCP/IP (type 3) connects.
     */
    public SyncClient(SyncHelper log, int connectionType, int port, String address, String telephone, int timeout, int tries,
            int baudRate, int parity, String portName, int dataBits, int stopBits, String syncRecords,
            String receiveFolder, String sendFolder, String product, int terminal, String client, String cbd,
            int mode, boolean silent, String password, boolean encrypted, String extra) {
        this.log = log;
        this.port = port;
        this.address = address;
        this.timeout = timeout;
        // At least one attempt is made: with 0 or a negative count, connect's loop would not run
        // and it would fail without dialing.
        this.tries = Math.max(1, tries);
        this.receiveFolder = receiveFolder;
        this.sendFolder = sendFolder;
        this.product = product;
        this.terminal = terminal;
        this.client = client;
        this.password = password;
    }

    /**
     * Sends the files of the send folder (each is removed once the server has it) and receives the
     * files waiting on the server. 0 on success, else -1 with errorMessage.
     */
    public int synchronize() {
        // The socket is closed on every return, including the early failure return inside the
        // upload loop.
        try (Socket socket = connect(tries)) {
            InputStream in = socket.getInputStream();
            OutputStream out = socket.getOutputStream();
            status(23, "");
            // listFiles gives null when the send folder is missing or is not a directory; then
            // nothing is sent, but receiving still runs.
            File[] files = new File(sendFolder).listFiles();
            if (files != null) {
                // Sorting by path sends the files in name order.
                Arrays.sort(files);
                for (File file : files) {
                    if (file.isFile()) {
                        SyncProtocol.writeFile(out, "PUT", file.getName(), Files.readAllBytes(file.toPath()));
                        // Any answer other than OK stops the upload; files sent earlier are
                        // already removed, while this one and the rest stay for the next run.
                        if (!SyncProtocol.readFrame(in)[0].equals("OK")) {
                            return fail(CDadosCarregados.statusMessages[27] + file.getName());
                        }
                        // Removed only after the server's OK, so an interrupted transfer resends
                        // the file.
                        file.delete();
                    }
                }
            }
            status(24, "");
            status(28, "");
            SyncProtocol.writeFrame(out, "RECV");
            // Reads FILE frames until any other frame arrives, normally END; the closing frame's
            // content is not checked.
            for (String[] frame = SyncProtocol.readFrame(in); frame[0].equals("FILE"); frame = SyncProtocol.readFrame(in)) {
                // Only the last path component of the server's name is kept, so sub/a.txt is
                // written as a.txt in the receive folder.
                save(in, frame, new File(receiveFolder, new File(frame[1]).getName()).getPath());
            }
            status(30, "");
            end(in, out);
            return 0;
        } catch (IOException e) {
            return fail(e.getMessage());
        }
    }

    /**
     * Downloads the server's file remote (a name, '\' or '/' before it ignored) to localPath.
     */
    public int downloadFile(String remote, String localPath, int tries, boolean flag) {
        try (Socket socket = connect(Math.max(this.tries, tries))) {
            InputStream in = socket.getInputStream();
            OutputStream out = socket.getOutputStream();
            // Backslashes become slashes and everything up to the last slash is dropped, so
            // dir\sub/X.KZP is sent as X.KZP; a name without slashes is sent whole, since
            // lastIndexOf gives -1.
            SyncProtocol.writeFrame(out, "GET", remote.replace('\\', '/').substring(remote.replace('\\', '/').lastIndexOf('/') + 1));
            String[] frame = SyncProtocol.readFrame(in);
            if (!frame[0].equals("FILE")) {
                // A NO frame carries the server's reason in its second field; a frame with a
                // single field falls back to the status text at index 29.
                return fail(frame.length > 1 ? frame[1] : CDadosCarregados.statusMessages[29]);
            }
            save(in, frame, localPath);
            end(in, out);
            return 0;
        } catch (IOException e) {
            return fail(e.getMessage());
        }
    }

    /**
     * Connects, trying up to tries times, and identifies the terminal.
     */
    Socket connect(int tries) throws IOException {
        status(18, "");
        IOException last = null;
        for (int i = 0; i < tries; i++) {
            Socket socket = new Socket();
            try {
                status(19, address + ":" + port);
                // timeout is in seconds and bounds both the connect and every later read; 0 lets
                // both wait without limit.
                socket.connect(new InetSocketAddress(address, port), timeout * 1000);
                socket.setSoTimeout(timeout * 1000);
                status(20, address + ":" + port);
                SyncProtocol.writeFrame(socket.getOutputStream(), "ID", Integer.toString(terminal), client, product, password);
                String[] answer = SyncProtocol.readFrame(socket.getInputStream());
                if (!answer[0].equals("OK")) {
                    socket.close();
                    status(7, "");
                    throw new SyncRefused(CDadosCarregados.statusMessages[7]);
                }
                status(6, "");
                return socket;
            } catch (SyncRefused e) {
                throw e;
            } catch (IOException e) {
                socket.close();
                last = e;
            }
        }
        status(21, "");
        // The final error joins the status text at index 22, the address and port, and the last
        // attempt's message on a new line.
        throw new IOException(CDadosCarregados.statusMessages[22] + address + ":" + port + "\r\n" + (last == null ? "" : last.getMessage()));
    }

    void save(InputStream in, String[] frame, String path) throws IOException {
        // The whole file is read into memory first, so a connection lost mid-transfer throws
        // before the local file is created or overwritten.
        byte[] data = SyncProtocol.readFileData(in, frame);
        try (FileOutputStream file = new FileOutputStream(path)) {
            file.write(data);
        }
    }

    void end(InputStream in, OutputStream out) throws IOException {
        SyncProtocol.writeFrame(out, "BYE");
        // Waits for the answer to BYE so the server ends the session before the socket closes; the
        // answer is not checked.
        SyncProtocol.readFrame(in);
        status(34, "");
    }

    /**
     * Returns -1 so callers can return it directly; the message is logged after the status line at
     * index 25.
     */
    int fail(String message) {
        errorMessage = message;
        status(25, "");
        if (log != null) {
            log.log(message);
        }
        return -1;
    }

    void status(int index, String detail) {
        if (log != null) {
            log.log(CDadosCarregados.statusMessages[index] + detail);
        }
    }

    static class SyncRefused extends IOException {
        SyncRefused(String message) {
            super(message);
        }
    }
}
