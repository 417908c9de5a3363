// Stand-in for a device driver (scanner, printer, reader or transport; not rebuilt): the globals
// declare it, nothing here calls it.
package com.milerel.kclientlibv40;

public class SyncManager {
}
