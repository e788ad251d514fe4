// Stand-in for the YouTube Android Player API's YouTubeInitializationResult: never produced, initialisation always succeeds.
package com.google.android.youtube.player;

public enum YouTubeInitializationResult {
}
