// Stand-in for Facebook Audience Network's AdError: the failure a listener is told about.
package com.facebook.ads;

/**
 * Carries no code or message here, unlike the real AdError.
 */
public class AdError {
}
