package com.milerel.kclientlibv40;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;

/**
 * The sync screen's helper: checks and installs projects (stored images, data tables, data
 * import), removes what was consumed and synchronizes with the server of MFSYN row 1. Its log
 * lines go to the screen and to LogSinc.txt.
 */
public class SyncHelper {
    public boolean hasErrors = false;

    final CSincronizarDlg screen;

    public SyncHelper(CSincronizarDlg screen) {
        this.screen = screen;
    }

    /**
     * "" when folder holds the project's KPR, else the error text.
     */
    public static String validateProject(String folder, String code) {
        // dataDirectory\folder\code.KPR, passed through FixPath.
        String path = CUtil.FixPath(CDadosCarregados.dataDirectory + "\\" + folder + "\\" + code + ".KPR");
        // An empty string means the project's file exists.
        return CUtil.FileExists(path) ? "" : "Project " + code + " not found!\r\nFile \"" + path + "\" not found!";
    }

    /**
     * Writes the images stored in the project's MFIMG to CODE.KIU/<id> beside the KPR (1000 is the
     * project icon).
     */
    public static void extractResources(String folder, String code) {
        String projectFolder = CUtil.FixPath(CDadosCarregados.dataDirectory + "\\" + folder + "\\");
        Database db = new Database();
        // When the KPR can't be opened nothing is extracted and no folder is made.
        if (!db.open(projectFolder + code + ".KPR", "", 1000, false, true)) {
            return;
        }
        DbCursor cursor = new DbCursor(db);
        // hex() gives the blob as text with two hex digits a byte, which the loop below turns back
        // into bytes: "FF00" gives 0xFF, 0x00.
        if (cursor.execute("Select IMGIDI, hex(IMGDAT) From MFIMG")) {
            File images = new File(projectFolder + code + ".KIU");
            // Existing folders are kept; each image file is written over.
            images.mkdirs();
            for (cursor.moveFirst(); !cursor.isEof(); cursor.moveNext()) {
                String hex = cursor.getString(1);
                byte[] data = new byte[hex.length() / 2];
                for (int i = 0; i < data.length; i++) {
                    data[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
                }
                // The file is named by the image's IMGIDI as text.
                try (FileOutputStream out = new FileOutputStream(new File(images, cursor.getString(0)))) {
                    out.write(data);
                } catch (IOException e) {
                    // an image that can't be written is left out
                }
            }
        }
        // Closed whether or not the query succeeded.
        cursor.close();
        db.close();
    }

    /**
     * Creates in the data database each table the project defines in MFTBL (TBLNOM, TBLDEF: its
     * column definitions) that is not there yet; existing tables keep their rows.
     */
    public boolean createTables(Database kpr, Database kdb, boolean repair) {
        DbCursor tables = new DbCursor(kpr);
        DbCursor data = new DbCursor(kdb);
        if (!tables.execute("Select TBLNOM, TBLDEF From MFTBL")) {
            log(tables.errorMessage);
            return false;
        }
        for (tables.moveFirst(); !tables.isEof(); tables.moveNext()) {
            // The name is quoted, with inner quotes doubled, so it stays one identifier; TBLDEF
            // goes in unchanged as the column list. Stops at the first failure, and tables made
            // before it stay.
            if (!data.execute("Create Table If Not Exists \"" + tables.getString(0).replace("\"", "\"\"") + "\" (" + tables.getString(1) + ")")) {
                log(data.errorMessage);
                return false;
            }
        }
        return true;
    }

    /**
     * Adds to the data database the rows of the data file at CDadosCarregados.dataFilePath (a .KDF:
     * an SQLite file holding tables named as the project's data tables).
     */
    public boolean importData(Database kpr, Database kdb) {
        DbCursor tables = new DbCursor(kpr);
        DbCursor data = new DbCursor(kdb);
        // The path is bound as a parameter. On failure both cursors' error texts are logged
        // together.
        if (!tables.execute("Select TBLNOM From MFTBL") || !data.execute("Attach Database ? As KDF", CDadosCarregados.dataFilePath)) {
            log(tables.errorMessage + data.errorMessage);
            return false;
        }
        boolean ok = true;
        // Stops at the first failure; rows inserted into earlier tables stay.
        for (tables.moveFirst(); ok && !tables.isEof(); tables.moveNext()) {
            String table = "\"" + tables.getString(0).replace("\"", "\"\"") + "\"";
            // Only the project tables that the data file also holds are copied; the rest are
            // skipped.
            ok = data.execute("Select name From KDF.sqlite_master Where type='table' And name=?", tables.getString(0));
            if (ok && data.getRowCount() > 0) {
                // Select * copies columns by position, so the data file's table must have the same
                // number and order of columns. Rows are added, so a clash on a unique key fails
                // the import.
                ok = data.execute("Insert Into main." + table + " Select * From KDF." + table);
            }
        }
        if (!ok) {
            log(data.errorMessage);
        }
        // Detached on success and failure alike, so the name KDF is free for the next import.
        data.execute("Detach Database KDF");
        return ok;
    }

    /**
     * Removes the archive (CDadosCarregados.archivePath) and the data file (dataFilePath) the project
     * was installed from, so they are not imported twice.
     */
    public void endProject() {
        // An empty path means no file was recorded.
        if (!CDadosCarregados.dataFilePath.equals("")) {
            new File(CDadosCarregados.dataFilePath).delete();
        }
        if (!CDadosCarregados.archivePath.equals("")) {
            new File(CDadosCarregados.archivePath).delete();
        }
    }

    /**
     * Exchanges files with the server of MFSYN row 1: the files of ToPC go to it and the files it
     * holds for this terminal land in ToPDA. False, with the reason logged, on failure.
     */
    public boolean syncWithServer(String options) {
        DbCursor cursor = new DbCursor(CDadosCarregados.terminalDb);
        // SYNSRV server, SYNPRT port, SYNTMO timeout in seconds, SYNTNT tries, SYNMPW stored
        // password, SYNENC 1 for encrypted.
        if (!cursor.execute("Select SYNSRV, SYNPRT, SYNTMO, SYNTNT, SYNMPW, SYNENC From MFSYN Where SYNNUM=1")) {
            log(cursor.errorMessage);
            hasErrors = true;
            return false;
        }
        cursor.moveFirst();
        // No row 1, or an empty server address, counts as not configured.
        if (cursor.isEof() || cursor.getString(0).equals("")) {
            log("Server not configured!");
            hasErrors = true;
            return false;
        }
        // Always TCP/IP (type 3) between ToPDA and ToPC under dataDirectory. Spaces in the client
        // identification become '_', and the password is decrypted with the project key.
        SyncClient client = new SyncClient(this, 3, CUtil.StringToInt(cursor.getString(1)), cursor.getString(0), "",
                CUtil.StringToInt(cursor.getString(2)), CUtil.StringToInt(cursor.getString(3)), 0, 0, "", 0, 0, "X",
                CUtil.FixPath(CDadosCarregados.dataDirectory + "\\ToPDA"), CUtil.FixPath(CDadosCarregados.dataDirectory + "\\ToPC"),
                CDadosCarregados.productCode, CUtil.StringToInt(CDadosCarregados.terminalId), CDadosCarregados.clientIdentification.replace(' ', '_'),
                CDadosCarregados.cbdValue, CDadosCarregados.connectionType, false,
                CUtil.Decrypt(cursor.getString(4), CDadosCarregados.projectKey, true), CUtil.StringToInt(cursor.getString(5)) == 1, "");
        // Closed before the exchange; every value has already been passed to the client.
        cursor.close();
        if (client.synchronize() != 0) {
            hasErrors = true;
            return false;
        }
        return true;
    }

    /**
     * A line for the screen's log and LogSinc.txt.
     */
    void log(String message) {
        // Without a screen the line goes only to the file.
        if (screen != null) {
            screen.logMessage(message);
        }
        // Opened in append mode, so the file keeps the lines of earlier runs.
        try (FileWriter out = new FileWriter(CDadosCarregados.syncLogPath, true)) {
            out.write(message + "\r\n");
        } catch (IOException e) {
            // the screen still shows the line
        }
    }
}
