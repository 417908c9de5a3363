// Stand-in for a helper beside Picasso (not served): empties a loader's memory cache, so images
// of a project opened again are read anew.
package com.squareup.picasso;

public class w {
    public static void a(t picasso) {
        picasso.cache.clear();
    }
}
