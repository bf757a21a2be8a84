/*
 * Robolectric tests of MainActivity and its helpers. They cover the layout and camera permission
 * on start, recreation after the grant, a full classification through Launcher.show, the camera
 * lifetime following the surface, the shared frame slot, rotation degrees and stopping the
 * classifier thread.
 */
package com.seltevel.mlkitclassifierdemo1

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.hardware.Camera
import android.os.Looper
import android.view.Surface
import android.view.SurfaceView
import android.widget.TextView
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * setup runs the activity through create, start and resume.
     */
    private fun start() = Robolectric.buildActivity(MainActivity::class.java).setup()

    @Test
    fun startShowsLayoutAndAsksForCamera() {
        val controller = start()
        val activity = controller.get()
        assertNotNull(activity.findViewById<SurfaceView>(R.id.surfaceView))
        assertNotNull(activity.findViewById<TextView>(R.id.textView))
        assertArrayEquals(arrayOf(Manifest.permission.CAMERA), shadowOf(activity).lastRequestedPermission.requestedPermissions)
        // Granted: the activity starts again, so its new surface opens the camera.
        activity.onRequestPermissionsResult(1, arrayOf(Manifest.permission.CAMERA), intArrayOf(PackageManager.PERMISSION_GRANTED))
        // Idling the main looper lets the recreation run, after which the controller holds a new
        // instance.
        shadowOf(Looper.getMainLooper()).idle()
        assertNotSame(activity, controller.get())
        controller.destroy()
    }

    @Test
    fun showsTopFiveOfTheCameraPicture() {
        val lines = Launcher.show("../shared/model/banana.png").lines().filter { it.isNotEmpty() }
        assertEquals(5, lines.size)
        // The first line is the label padded to a fixed width, followed by a score with two
        // decimals.
        assertTrue(lines[0], lines[0].matches(Regex("banana {26}\\d\\.\\d\\d")))
    }

    @Test
    fun cameraFollowsTheSurface() {
        val activity = start().get()
        mlkit.stop()
        val holder = shadowOf(activity.findViewById<SurfaceView>(R.id.surfaceView)).fakeSurfaceHolder
        holder.callbacks.forEach { it.surfaceCreated(holder) }
        val camera = shadowOf(activity.mCamera)
        assertTrue(camera.isPreviewing)
        assertEquals(90, camera.displayOrientation)
        // The camera gets one preview buffer of 460800 bytes, which is a 640x480 frame at 12 bits
        // per pixel.
        assertEquals(640 * 480 * 12 / 8, camera.addedCallbackBuffers.single().size)
        holder.callbacks.forEach { it.surfaceDestroyed(holder) }
        assertTrue(camera.isReleased)
        assertNull(activity.mCamera)
    }

    @Test
    fun frameKeepsOneUntilTaken() {
        assertNull(frame.get())
        val parameters = Camera.open().parameters.apply { setPreviewSize(16, 16) }
        // Each 16x16 frame holds 256 luma bytes of the given value, then 128 chroma bytes at -128,
        // which is 128 unsigned.
        val gray = { y: Int -> ByteArray(16 * 24) { if (it < 256) y.toByte() else -128 } }
        frame.put(gray(200), parameters, 0)
        // A second put before any get does not replace the first. The get below still sees about
        // 200, read unsigned through and 0xff, and the slot is empty afterwards.
        frame.put(gray(50), parameters, 0)
        assertEquals(200f, (frame.get()!!.get(0).toInt() and 0xff).toFloat(), 3f)
        assertNull(frame.get())
        frame.put(gray(50), parameters, 0)
        assertEquals(50f, (frame.get()!!.get(0).toInt() and 0xff).toFloat(), 3f)
    }

    @Test
    fun degreesForEachDisplayRotation() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // Expected degrees follow (90 - rotation angle) mod 360. For example, ROTATION_180 gives
        // 90-180 = -90, so 270.
        val rotations = mapOf(Surface.ROTATION_0 to 90, Surface.ROTATION_90 to 0, Surface.ROTATION_180 to 270, Surface.ROTATION_270 to 180)
        for ((rotation, degree) in rotations) {
            shadowOf(activity.windowManager.defaultDisplay).setRotation(rotation)
            assertEquals(degree, MainActivity.getPreviewDegree(activity))
            assertEquals(degree, MainActivity.getImageDegree(activity))
        }
    }

    @Test
    fun stopEndsTheClassifierThread() {
        val controller = start()
        // Reads mlkit's private thread field by reflection.
        val thread = mlkit::class.java.getDeclaredField("thread").apply { isAccessible = true }.get(mlkit) as Thread
        assertTrue(thread.isAlive)
        controller.destroy()
        // Waits up to 5 seconds for the thread to end after destroy.
        thread.join(5000)
        assertFalse(thread.isAlive)
    }
}
