package app.ads;

/**
 * Told by ImaAdsController when content must yield to ads, may play again, and when ads end or fail.
 */
interface AdBreakListener {
    void onContentPauseRequested();

    void onContentResumeRequested();

    void onAdsCompleted();

    void onAdsError();
}
