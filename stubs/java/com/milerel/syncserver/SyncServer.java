// Stand-in for the sync server (a server program that can't be had here): a small working server
// of the sync protocol (com.milerel.kclientlibv40.SyncProtocol) for this machine. It keeps one
// folder per terminal under its root: in/ holds the files a terminal sent, out/ the files waiting
// for it (handed over once, then removed); files in the root itself are served by name (GET).
//
// usage: java -cp target/classes com.milerel.syncserver.SyncServer PORT ROOT PASSWORD
package com.milerel.syncserver;

import com.milerel.kclientlibv40.SyncProtocol;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Arrays;

public class SyncServer {
    final File root;
    final String password;
    ServerSocket listener;

    public SyncServer(File root, String password) {
        this.root = root;
        this.password = password;
    }

    /**
     * Listens on the port of this machine (0: a free one) and returns it.
     */
    public int start(int port) throws IOException {
        listener = new ServerSocket(port, 10, InetAddress.getLoopbackAddress());
        Thread accept = new Thread(() -> {
            while (!listener.isClosed()) {
                try {
                    Socket socket = listener.accept();
                    new Thread(() -> serve(socket)).start();
                } catch (IOException e) {
                    return;
                }
            }
        });
        accept.setDaemon(true);
        accept.start();
        return listener.getLocalPort();
    }

    public void stop() throws IOException {
        listener.close();
    }

    void serve(Socket socket) {
        try (Socket s = socket) {
            InputStream in = s.getInputStream();
            OutputStream out = s.getOutputStream();
            String[] id = SyncProtocol.readFrame(in);
            if (!id[0].equals("ID") || id.length < 5 || !id[4].equals(password)) {
                SyncProtocol.writeFrame(out, "NO", "Not authorized!");
                return;
            }
            File terminal = new File(root, new File(id[1]).getName());
            new File(terminal, "in").mkdirs();
            new File(terminal, "out").mkdirs();
            SyncProtocol.writeFrame(out, "OK");
            for (String[] frame = SyncProtocol.readFrame(in); ; frame = SyncProtocol.readFrame(in)) {
                if (frame[0].equals("PUT")) {
                    byte[] data = SyncProtocol.readFileData(in, frame);
                    try (FileOutputStream file = new FileOutputStream(new File(terminal, "in/" + new File(frame[1]).getName()))) {
                        file.write(data);
                    }
                    SyncProtocol.writeFrame(out, "OK");
                } else if (frame[0].equals("RECV")) {
                    File[] waiting = new File(terminal, "out").listFiles();
                    Arrays.sort(waiting);
                    for (File file : waiting) {
                        SyncProtocol.writeFile(out, "FILE", file.getName(), Files.readAllBytes(file.toPath()));
                        file.delete();
                    }
                    SyncProtocol.writeFrame(out, "END");
                } else if (frame[0].equals("GET")) {
                    File file = new File(root, new File(frame[1]).getName());
                    if (file.isFile()) {
                        SyncProtocol.writeFile(out, "FILE", file.getName(), Files.readAllBytes(file.toPath()));
                    } else {
                        SyncProtocol.writeFrame(out, "NO", "File not found!");
                    }
                } else {
                    SyncProtocol.writeFrame(out, "OK");
                    return;
                }
            }
        } catch (IOException e) {
            // the terminal went away
        }
    }

    public static void main(String[] args) throws IOException {
        SyncServer server = new SyncServer(new File(args[1]), args[2]);
        System.out.println("Sync server on port " + server.start(Integer.parseInt(args[0])) + ", folders in " + args[1]);
        while (true) {
            try {
                Thread.sleep(Long.MAX_VALUE);
            } catch (InterruptedException e) {
                return;
            }
        }
    }
}
