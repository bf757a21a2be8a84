/*
 * Holds at most one camera frame waiting to be classified. put stores a copy only while the slot
 * is empty, so frames that arrive while one is waiting are dropped. get decodes the stored frame
 * into a 224x224 RGB byte buffer and empties the slot. Both methods are synchronized on the same
 * object.
 */
package com.seltevel.mlkitclassifierdemo1

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.YuvImage
import android.hardware.Camera

import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Object to store the current camera frame.
 */
object frame {
    @Volatile
    private var bytes:ByteArray? = null
    @Volatile
    var parameter:Camera.Parameters?= null
    @Volatile
    var degree:Int? = null

    /**
     * Converts YUV to JPEG at quality 50, decodes it to a Bitmap, scales it to 224x224, rotates it
     * by degree, then packs the pixels as RGB bytes.
     */
    private fun decode(): ByteBuffer? {

        bytes?: return null
        val format = parameter!!.previewFormat
        val w = parameter!!.previewSize.width
        val h = parameter!!.previewSize.height

        // YuvImage accepts only NV21 and YUY2 formats and throws for any other.
        val image = YuvImage(bytes,format,w,h,null)

        val baos = ByteArrayOutputStream()
        image.compressToJpeg(Rect(0,0,parameter!!.previewSize.width,parameter!!.previewSize.height),50,baos)
        val tempBmp = BitmapFactory.decodeByteArray(baos.toByteArray(),0,baos.size())

        val matrix = Matrix()
        matrix.setRotate(degree!!.toFloat())

        // 224*224*3 = 150528 bytes, three per pixel with no alpha.
        val byteBuffer = ByteBuffer.allocateDirect(1 * 224 * 224 * 3)
        byteBuffer.order(ByteOrder.nativeOrder())
        val bmp = Bitmap.createBitmap(Bitmap.createScaledBitmap(tempBmp,224,224,true),0,0,224,224,matrix,false)
        byteBuffer.rewind()
        bmp.getPixels(intValues,0,bmp.width,0,0,bmp.width,bmp.height)
        var pixel= 0
        for (i in 0 until 224 ) {
            for (j in 0 until 224) {
                val v = intValues[pixel++]
                // Splits each ARGB int into red, green and blue and drops alpha; 0xFF336699 gives
                // 0x33, 0x66, 0x99.
                byteBuffer.put((v shr 16 and 0xff).toByte())
                byteBuffer.put((v shr 8 and 0xff).toByte())
                byteBuffer.put((v and 0xff).toByte())
            }
        }
        // Emptying the slot lets put accept the next frame.
        this.bytes = null
        return byteBuffer
    }

    @Synchronized
    fun put(byteArray: ByteArray, para: Camera.Parameters,degree: Int) {
        if (bytes ==null) {
            // Copies the data, since the camera reuses its buffer once it is queued again.
            bytes = byteArray.copyOf()
            parameter = para
            this.degree = degree
        }

    }

    @Synchronized
    fun get(): ByteBuffer ?{
        return decode()
    }


    private val intValues = IntArray(224*224*3)
}
