// Stand-in for Facebook Audience Network's AdSize: the banner size the code passes to AdView.
package com.facebook.ads;

public enum AdSize {
    /**
     * Only the 50 dp banner here; the real class also has 90 and 250 heights.
     */
    BANNER_HEIGHT_50
}
