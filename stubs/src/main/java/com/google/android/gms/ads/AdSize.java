// Stand-in for Google Mobile Ads' AdSize: the banner sizes the code passes to AdView.
package com.google.android.gms.ads;

public enum AdSize {
    BANNER,
    // Called only under this obfuscated name (AdkarCategoriesActivity); by declaration order the smart banner.
    g
}
