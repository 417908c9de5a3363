// Stand-in for an Apache file-transfer library type (not served under this name): declared only.
package org.apache.a.b.d;

public class c_2 {
}
