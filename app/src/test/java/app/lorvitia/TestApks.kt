/*
 * Builds each APK by writing a manifest into a new temporary folder and running aapt on it, so
 * tests get files the platform's package parser reads. Every manifest carries versionCode 110,
 * versionName 1.10, minSdk 26 and targetSdk 33, the values other tests assert. With watchFace set,
 * an assets folder holding watch_face.xml is packaged as well.
 */
package app.lorvitia

import java.io.File
import java.nio.file.Files

/**
 * Real APK files for tests: aapt packages a manifest (and for a watch face the
 * assets/watch_face.xml of the Watch Face Format) the way a build does.
 */
object TestApks {
    fun build(out: File, packageName: String, watchFace: Boolean = false): File {
        val work = Files.createTempDirectory("apk").toFile()
        File(work, "AndroidManifest.xml").writeText(
            """<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="$packageName"
                android:versionCode="110" android:versionName="1.10">
                <uses-sdk android:minSdkVersion="26" android:targetSdkVersion="33"/>
                <application android:label="$packageName"/>
            </manifest>"""
        )
        // -f overwrites out. -I links against framework-res.apk at a fixed path, so aapt and that
        // file must be present where the tests run.
        val command = mutableListOf(
            "aapt", "package", "-f", "-M", File(work, "AndroidManifest.xml").path,
            "-I", "/usr/share/android-framework-res/framework-res.apk", "-F", out.path
        )
        if (watchFace) {
            File(work, "assets").mkdirs()
            File(work, "assets/watch_face.xml").writeText("<WatchFace width=\"450\" height=\"450\"/>")
            command += listOf("-A", File(work, "assets").path)
        }
        // Merging stderr into stdout lets one read drain everything, so a full pipe cannot stall
        // aapt.
        val process = ProcessBuilder(command).redirectErrorStream(true).start()
        val output = process.inputStream.bufferedReader().readText()
        // On a non-zero exit, check throws with aapt's output as the message.
        check(process.waitFor() == 0) { output }
        work.deleteRecursively()
        return out
    }
}
