// Stand-in for Facebook Audience Network's Ad: the ad a listener is told about.
package com.facebook.ads;

public interface Ad {
}
