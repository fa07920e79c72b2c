package app.lorvitia

/**
 * What FileProcessor.parsePackageInfo reads from an APK; isFallback marks data read by the
 * fallback parser of the binary manifest instead of the package manager.
 */
data class PackageInfoData(
    val packageName: String?,
    val targetSdk: Int?,
    val minSdk: Int?,
    val isFallback: Boolean
)
