package app.filemanager

import org.junit.Assert.assertEquals
import org.junit.Test

class FileManagerTest {
    @Test
    fun versionsCompareByNumberPerDottedPart() {
        assertEquals(1, compareVersions("1.10", "1.9"))
        assertEquals(-1, compareVersions("1.9", "1.10"))
        assertEquals(0, compareVersions("2.0", "2"))
    }
}
