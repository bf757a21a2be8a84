/*
 * Runs MainActivity through one camera frame under Robolectric and returns the text it shows. show
 * fires the fake surface's created and changed callbacks so the camera opens. It then feeds one
 * NV21 frame, built by nv21 from an image file, through the camera's preview callback. Finally it
 * pumps the main looper until the text view fills or 30 seconds pass, and it stops mlkit in every
 * case.
 */
package com.seltevel.mlkitclassifierdemo1

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageFormat
import android.graphics.Matrix
import android.os.Looper
import android.view.SurfaceView
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The host's part of a start under Robolectric: it plays the surface and the camera with one picture
 * and prints the five lines that the app shows.
 * `mvn -q test -Dtest=Launcher -Dimage=../shared/model/cup.png` (banana.png when no image is given).
 */
@RunWith(RobolectricTestRunner::class)
class Launcher {
    @Test
    fun start() {
        // The path comes from the image system property and falls back to banana.png, relative to
        // the working directory.
        println(show(System.getProperty("image") ?: "../shared/model/banana.png"))
    }

    companion object {
        fun show(image: String): String {
            val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            try {
                val holder = shadowOf(activity.findViewById<SurfaceView>(R.id.surfaceView)).fakeSurfaceHolder
                holder.callbacks.forEach { it.surfaceCreated(holder) }
                holder.emitSurfaceChanged(ImageFormat.NV21, 448, 448)
                // The frame is sized to the camera's preview size, not to the 448x448 surface.
                val size = activity.mCamera!!.parameters.previewSize
                shadowOf(activity.mCamera).invokePreviewCallback(nv21(image, size.width, size.height))
                val text = activity.findViewById<TextView>(R.id.textView)
                val end = System.currentTimeMillis() + 30000
                // Empty text means no result yet, and idling the main looper runs whatever has
                // been posted to it.
                while (text.text.isEmpty() && System.currentTimeMillis() < end) {
                    shadowOf(Looper.getMainLooper()).idle()
                    Thread.sleep(50)
                }
                return text.text.toString()
            } finally {
                mlkit.stop()
            }
        }

        /** The picture as a sensor mounted at 90 degrees delivers it: turned back, scaled, in NV21. */
        private fun nv21(image: String, w: Int, h: Int): ByteArray {
            val bytes = java.io.File(image).readBytes()
            val picture = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
            // Rotating by -90 degrees reverses a 90-degree sensor mount, and the bitmap is scaled
            // to w by h afterwards.
            val turned = Matrix().apply { setRotate(-90f) }
            val bitmap = Bitmap.createScaledBitmap(
                Bitmap.createBitmap(picture, 0, 0, picture.width, picture.height, turned, true), w, h, true)
            val pixels = IntArray(w * h)
            bitmap.getPixels(pixels, 0, w, 0, 0, w, h)
            // NV21 holds a full w*h luma plane followed by interleaved V and U at half resolution
            // each way, so 12 bits per pixel.
            val yuv = ByteArray(w * h * 3 / 2)
            for (y in 0 until h) for (x in 0 until w) {
                val p = pixels[y * w + x]
                val r = p shr 16 and 0xff
                val g = p shr 8 and 0xff
                val b = p and 0xff
                // The conversion is fixed-point, with shr 8 dividing by 256: white (255,255,255)
                // gives ((220*255+128) shr 8)+16 = 235 for luma and 128 for both chroma values.
                yuv[y * w + x] = (((66 * r + 129 * g + 25 * b + 128) shr 8) + 16).toByte()
                if (y % 2 == 0 && x % 2 == 0) {
                    // Only pixels with even x and y write chroma: for w=4, h=2 the pixel (2,0)
                    // writes V at index 10 and U at index 11.
                    val vu = w * h + y / 2 * w + x
                    yuv[vu] = (((112 * r - 94 * g - 18 * b + 128) shr 8) + 128).toByte()
                    yuv[vu + 1] = (((-38 * r - 74 * g + 112 * b + 128) shr 8) + 128).toByte()
                }
            }
            return yuv
        }
    }
}
