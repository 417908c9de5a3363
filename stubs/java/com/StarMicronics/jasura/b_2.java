// Stand-in for a Star Micronics printer SDK type (a device library, not rebuilt): declared only.
package com.StarMicronics.jasura;

public class b_2 {
}
