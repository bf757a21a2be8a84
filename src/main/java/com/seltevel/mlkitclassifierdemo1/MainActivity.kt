/*
 * Shows a live camera preview and lists the top five label scores as text. When the surface is
 * created, the back camera opens and one reusable buffer is queued for it. Each preview frame goes
 * to frame with a rotation based on the display. Scores arrive through a Handler passed to
 * mlkit.start, and Update turns them into text. Both the surface callbacks and onDestroy depend on
 * mCamera, which is set on surface creation and cleared on destruction.
 */
package com.seltevel.mlkitclassifierdemo1

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.graphics.ImageFormat
import android.graphics.PixelFormat
import android.hardware.Camera
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.support.v4.app.ActivityCompat
import android.support.v7.app.AppCompatActivity
import android.view.Surface
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.widget.TextView
import android.widget.Toast

class MainActivity : AppCompatActivity() {

    var mCamera : Camera ?= null
    var mParameters: Camera.Parameters? = null
    private lateinit var results:List<Pair<String,Float>>

    /**
     * Formats each label left-aligned and padded to 32 characters, then its score to two decimals,
     * one entry per line; for example ("cat", 0.8745f) becomes "cat" plus 29 spaces, then "0.87".
     */
    private fun Update(result: List<Pair<String, Float>>) {
        results = result.toMutableList()
        val sb = StringBuilder()
        for (res in results) {
            sb.append(String.format("%-32s",res.first))
            sb.append(String.format("%.02f",res.second))
            sb.appendln()
        }

        val tv = findViewById<TextView>(R.id.textView)
        tv.text = sb.toString()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // Five placeholder entries make sure results is set before the first message arrives.
        results = MutableList(5,init = { Pair("",0f)})

        // The request is asynchronous, so surfaceCreated may run before the user answers.
        if (ActivityCompat.checkSelfPermission(this,android.Manifest.permission.CAMERA)!=PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.CAMERA),1)
        }
        findViewById<SurfaceView>(R.id.surfaceView).holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS)
        // Asks for a 448x448 surface buffer whatever the view's size on screen.
        findViewById<SurfaceView>(R.id.surfaceView).holder.setFixedSize(448,448)
        findViewById<SurfaceView>(R.id.surfaceView).holder.setKeepScreenOn(true)

        findViewById<SurfaceView>(R.id.surfaceView).holder.addCallback(object :SurfaceHolder.Callback{
            override fun surfaceChanged(holder: SurfaceHolder?, format: Int, width: Int, height: Int) {
                mParameters = mCamera?.parameters
                mParameters?.pictureFormat = PixelFormat.JPEG
                mParameters?.previewFormat = format
                mParameters?.setPreviewSize(width,height)
                mParameters?.setPreviewFpsRange(1,1)
            }

            override fun surfaceCreated(holder: SurfaceHolder?) {
                try {
                    mCamera = Camera.open()
                    mCamera?.let {
                        it.setPreviewDisplay(findViewById<SurfaceView>(R.id.surfaceView).holder )
                    }
                    mCamera?.setDisplayOrientation(getPreviewDegree(this@MainActivity))
                    mCamera?.parameters?.setPreviewFpsRange(1,5)
                    // Size is width*height*bitsPerPixel/8; a 640x480 NV21 preview at 12 bits per
                    // pixel needs 460800 bytes.
                    val buf= ByteArray(mCamera!!.parameters!!.previewSize.width * mCamera!!.parameters!!.previewSize.height * ImageFormat.getBitsPerPixel(mCamera!!.parameters!!.previewFormat)/8)
                    // The same buffer is queued again after each frame, because the camera only
                    // delivers frames while a buffer is queued.
                    mCamera?.setPreviewCallbackWithBuffer(Camera.PreviewCallback { data, camera ->
                        frame.put(data,camera.parameters,getImageDegree(this@MainActivity))
                        mCamera?.addCallbackBuffer(buf)
                    })
                    // The first buffer must be queued before startPreview, or no callback fires.
                    mCamera?.addCallbackBuffer(buf)
                    mCamera?.startPreview()
                } catch (e:Exception) {Toast.makeText(this@MainActivity,e.message,Toast.LENGTH_SHORT).show()}
            }

            // Releasing the camera lets other apps open it, and setting it to null stops later
            // code from using a released camera.
            override fun surfaceDestroyed(holder: SurfaceHolder?) {
                if (mCamera!=null) {
                    mCamera?.release()
                    mCamera = null
                }
            }

        })

        val labels = resources.getStringArray(R.array.labels)
        val handler = object :Handler(){
            override fun handleMessage(msg: Message?) {
                super.handleMessage(msg)
                if (msg!=null && msg.what==0) {
                    // Each entry pairs an index into labels with a score byte, and at least five
                    // entries are needed.
                    val res = msg.obj as List<Pair<Int,Byte>>
                    // Scores are unsigned bytes, scaled to 0..1
                    val r = MutableList(5,init = {
                        Pair(labels[res[it].first],(res[it].second.toInt() and 0xff).toFloat()/255)
                    })
                    Update(r)
                }
            }
        }
        mlkit.start(handler)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // The camera failed to open without the permission: start again so the surface opens it.
        if (grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) recreate()
    }

    override fun onDestroy() {
        // Stops mlkit before the activity is torn down so no message arrives for a destroyed view.
        mlkit.stop()
        super.onDestroy()
    }

    companion object {
        /**
         * Works out (90 - displayDegrees + 360) % 360, so ROTATION_180 gives (90 - 180 + 360) %
         * 360 = 270; any other rotation value leaves 0.
         */
        fun getPreviewDegree(activity: Activity):Int {
            val rotation = activity.windowManager.defaultDisplay.rotation
            var degree = 0
            when(rotation) {
                Surface.ROTATION_0 -> degree =90
                Surface.ROTATION_90-> degree =0
                Surface.ROTATION_180 -> degree =270
                Surface.ROTATION_270 -> degree =180
            }
            return degree
        }

        /**
         * Uses the same mapping as getPreviewDegree and gives the angle frame uses to rotate the
         * decoded bitmap.
         */
        fun getImageDegree(activity: Activity) : Int {
            val rotation = activity.windowManager.defaultDisplay.rotation
            var degree = 0
            when(rotation) {
                Surface.ROTATION_0 -> degree = 90
                Surface.ROTATION_90 -> degree = 0
                Surface.ROTATION_180 -> degree = 270
                Surface.ROTATION_270 -> degree = 180
            }

            return degree
        }
    }

}
