// Stand-in for the SSH/SFTP client library (not rebuilt): nothing opens a session here, so there is
// nothing for Free to release.
package com.milerel.kclientlibv40;

public class SSHFTPClient {
    public static void Free() {
    }
}
