/*
 * Adapts a given File to NanoHTTPD's TempFile interface; open overwrites it, getName gives its
 * absolute path, and delete removes it if present.
 */
package app.sse

import fi.iki.elonen.NanoHTTPD
import java.io.File
import java.io.OutputStream

class FileTempFile(val file: File) : NanoHTTPD.TempFile {
    override fun delete() {
        if (file.exists()) {
            file.delete()
        }
    }

    override fun getName(): String {
        return file.absolutePath
    }

    override fun open(): OutputStream {
        return file.outputStream()
    }
}
