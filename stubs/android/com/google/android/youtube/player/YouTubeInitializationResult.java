// Stand-in for the YouTube Android Player API's YouTubeInitializationResult: why a player failed to start (the stand-in never fails).
package com.google.android.youtube.player;

public enum YouTubeInitializationResult {
}
