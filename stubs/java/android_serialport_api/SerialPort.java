// Stand-in for the serial-port driver library (a device, not rebuilt): declared by the globals only.
package android_serialport_api;

public class SerialPort {
}
