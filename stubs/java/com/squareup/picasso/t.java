// Stand-in for Picasso (the image loader; its obfuscated build is not served): the shared loader
// and its memory cache of decoded images.
package com.squareup.picasso;

import java.util.HashMap;
import java.util.Map;

public class t {
    private static final t shared = new t();

    final Map<String, Object> cache = new HashMap<>();

    public static t b() {
        return shared;
    }
}
