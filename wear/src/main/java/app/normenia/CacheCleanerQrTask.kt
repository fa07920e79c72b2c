/*
 * Holds two helpers for the watch UI. One deletes leftover incoming transfer files from the app
 * cache. The other draws a QR code as a 300×300 bitmap of round white dots on a transparent
 * background, and generateServerQrCode wraps it to encode a server URL on port 8080. Both catch
 * every exception and print its stack trace, and the QR builder then returns null.
 */
package app.normenia

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import androidx.core.graphics.createBitmap
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.common.BitMatrix
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel
import com.selmelia.wearload.MainActivity

/**
 * Only top-level cache files whose names start with either incoming prefix are removed; a null
 * listing deletes nothing.
 */
fun clearIncomingFiles(activity: MainActivity) {
    try {
        activity.cacheDir.listFiles()?.forEach { file ->
            if (file.name.startsWith("datalayer_incoming_") ||
                file.name.startsWith("channel_incoming_")) {
                file.delete()
            }
        }
    } catch (e: Exception) {
        e.printStackTrace()
    }
}

fun generateServerQrCode(ip: String): Bitmap? = generateRoundQrCode("http://$ip:8080/")

fun generateRoundQrCode(content: String): Bitmap? {
    try {
        val hints = hashMapOf<EncodeHintType, Any>(
            EncodeHintType.ERROR_CORRECTION to ErrorCorrectionLevel.H,
            EncodeHintType.MARGIN to 1)

        val qrCodeWriter = QRCodeWriter()
        // Passing 0 for width and height makes the writer return the matrix at its natural size,
        // one cell per module plus the 1-module margin.
        val bitMatrix: BitMatrix =
            qrCodeWriter.encode(content, BarcodeFormat.QR_CODE, 0, 0, hints)

        val width = bitMatrix.width
        val height = bitMatrix.height
        val qrBitmap = createBitmap(300, 300)

        val canvas = Canvas(qrBitmap)
        canvas.drawColor(android.graphics.Color.TRANSPARENT)

        val paint = Paint().apply {
            isAntiAlias = true
            style = Paint.Style.FILL
            color = android.graphics.Color.WHITE
        }

        // Dots are placed on the 300-pixel bitmap; e.g. width 25 gives 12 pixels per module.
        val cellSize: Float = 300f / width

        // The radius is 10% larger than half a cell, so neighbouring dots overlap slightly; at 12
        // pixels per cell it comes to 6.6.
        val circleRadius = (cellSize / 2) * 1.1f

        for (x in 0 until width) {
            for (y in 0 until height) {
                if (bitMatrix[x, y]) {
                    val centerX = x * cellSize + cellSize / 2
                    val centerY = y * cellSize + cellSize / 2

                    canvas.drawCircle(centerX, centerY, circleRadius, paint)
                }
            }
        }
        canvas.setBitmap(null)

        return qrBitmap
    } catch (e: Exception) {
        e.printStackTrace()
        return null
    }
}
