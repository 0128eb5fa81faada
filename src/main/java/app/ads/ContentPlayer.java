package app.ads;

/**
 * The content video that ads interrupt: ImaAdsController reads its progress for ad scheduling.
 */
interface ContentPlayer {
    boolean isLive();

    /**
     * Current position in milliseconds.
     */
    long getCurrentPosition();

    /**
     * Duration in milliseconds; zero or less while unknown.
     */
    long getDuration();
}
