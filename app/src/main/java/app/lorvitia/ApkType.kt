package app.lorvitia

/**
 * Kind of a package as WatchFaceFormatDetector sees it: a Watch Face Format face, a Wear OS
 * (watch face service) face, or anything else.
 */
enum class ApkType {
    /**
     * UNKNOWN is the first entry, so its ordinal is 0.
     */
    UNKNOWN,
    WFF,
    WSL
}
