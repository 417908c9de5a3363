// Stand-in for a barcode scanner SDK type (a device library, not rebuilt). Nothing creates one
// here; d() is the shutdown call releaseResources makes.
package com.d.a;

public class e {
    public void d() {
    }
}
