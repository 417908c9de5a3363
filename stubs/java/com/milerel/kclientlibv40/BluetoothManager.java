// Stand-in for a device driver (not rebuilt): nothing creates one here; the methods are the
// shutdown calls that releaseResources makes.
package com.milerel.kclientlibv40;

public class BluetoothManager {
    public void b() {
    }
}
