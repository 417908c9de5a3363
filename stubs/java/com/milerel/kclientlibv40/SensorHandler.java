// Stand-in for a device driver (not rebuilt): nothing creates one here; the methods are the
// shutdown calls that releaseResources makes.
package com.milerel.kclientlibv40;

public class SensorHandler {
    public void a() {
    }
    public void b() {
    }
    public void c() {
    }
    public void d() {
    }
    public void e() {
    }
    public void f() {
    }
    public void g() {
    }
    public void h() {
    }
    public void i() {
    }
    public void j() {
    }
}
