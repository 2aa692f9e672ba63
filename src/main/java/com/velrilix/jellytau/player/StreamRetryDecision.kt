package com.velrilix.jellytau.player

/**
 * Whether the player may retry a failed load itself. A stream loaded with resumeOnFocus cannot be
 * resumed in place, so its load error must reach the core at once; every other load keeps the
 * player's default retry.
 */
internal class StreamRetryDecision {
    @Volatile
    var playerMayRetry: Boolean = true
        private set

    fun onLoad(resumeOnFocus: Boolean) {
        playerMayRetry = !resumeOnFocus
    }
}
