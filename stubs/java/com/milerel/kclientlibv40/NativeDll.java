// Stand-in for the native-library loader (not rebuilt): no library is loaded in this build, so
// libraryHandles stay 0 and FreeLibrary has nothing to free.
package com.milerel.kclientlibv40;

public class NativeDll {
    public static void FreeLibrary(long handle) {
    }
}
