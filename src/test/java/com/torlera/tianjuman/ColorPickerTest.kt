/*
 * Drives the image colour picker channel through the system photo picker. A pick starts
 * ACTION_PICK_IMAGES, and the test answers with a content URI that PickedImages serves from the
 * cache folder. The reply carries a PNG preview and sampled pixels, or an error code. The test
 * image is 400x200, with a transparent left half and a red right half, so both the background
 * under transparency and the colours can be checked.
 */
package com.torlera.tianjuman

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import java.io.ByteArrayOutputStream
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** The system picker's side: serves the picked file under a content URI. */
class PickedImages : ContentProvider() {
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(File(context!!.cacheDir, uri.lastPathSegment!!), ParcelFileDescriptor.MODE_READ_ONLY)

    /**
     * Only openFile is used by the picker flow; the other members return null or 0.
     */
    override fun onCreate() = true
    override fun query(u: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) = null
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
    override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
}

// Robolectric's legacy Canvas does not fill drawColor; the native one draws as a device does.
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner::class)
class ColorPickerTest {
    private val channel = "youxiang_mangabzly/image_color_picker"
    private val main = startMain()

    init {
        // Registers the provider under the "picker.test" authority that picked puts in its URIs.
        Robolectric.setupContentProvider(PickedImages::class.java, "picker.test")
    }

    private fun picked(name: String, bytes: ByteArray): Intent {
        // The file name becomes the URI's last segment, which PickedImages opens.
        File(app.cacheDir, name).writeBytes(bytes)
        return Intent().setData(Uri.parse("content://picker.test/$name"))
    }

    private fun image(format: Bitmap.CompressFormat): ByteArray {
        val bitmap = Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888)
        bitmap.eraseColor(Color.TRANSPARENT)
        // Columns 200 to 399 are red; the left half stays transparent.
        for (x in 200 until 400) for (y in 0 until 200) bitmap.setPixel(x, y, Color.RED)
        // Quality 100 keeps the JPEG close to the source; PNG ignores the quality argument.
        return ByteArrayOutputStream().also { bitmap.compress(format, 100, it) }.toByteArray()
    }

    /**
     * Each of the four channels must lie within 24 of the expected colour, which allows for JPEG
     * loss.
     */
    private fun near(pixel: Int, color: Int) = listOf(Color::red, Color::green, Color::blue, Color::alpha)
        .all { channel -> kotlin.math.abs(channel(pixel) - channel(color)) < 24 }

    /** Starts a pick and answers it as the picker would. */
    private fun pick(resultCode: Int, data: Intent?): io.flutter.embedding.engine.dart.DartMessenger.Reply {
        // The token "t1" marks this pick; the test then answers the started picker activity with
        // the given result and waits for the reply.
        val reply = main.dart.call(channel, "pick", mapOf("token" to "t1"))
        val started = shadowOf(main.get()).nextStartedActivityForResult
        assertEquals(MediaStore.ACTION_PICK_IMAGES, started.intent.action)
        shadowOf(main.get()).receiveResult(started.intent, resultCode, data)
        idleUntil { reply.done }
        return reply
    }

    @Test
    fun aPickedPngOrJpegGivesAPreviewOnWhiteAndTheColourSamples() {
        for (format in listOf(Bitmap.CompressFormat.PNG, Bitmap.CompressFormat.JPEG)) {
            val result = pick(Activity.RESULT_OK, picked("image.$format", image(format))).value as Map<*, *>
            val preview = result["preview"] as ByteArray
            val decoded = BitmapFactory.decodeByteArray(preview, 0, preview.size)
            // Both formats come back as a PNG, which starts with the byte 0x89 and then 'P'.
            assertEquals(listOf(0x89.toByte(), 'P'.code.toByte()), preview.take(2))
            assertEquals(400 to 200, decoded.width to decoded.height)
            // A JPEG has no transparency: its left half was encoded black.
            assertTrue(near(decoded.getPixel(10, 10), if (format == Bitmap.CompressFormat.PNG) Color.WHITE else Color.BLACK))
            assertTrue(near(decoded.getPixel(390, 10), Color.RED))
            // The samples are 160 by 80, so 12,800 ints, whatever the input format.
            assertEquals(160 * 80, (result["pixels"] as IntArray).size)
        }
    }

    @Test
    fun busyCancelBlankTokenWrongTypeAndNoImage() {
        // While "t1" waits for an answer, a second pick with "t2" is refused as busy.
        val first = main.dart.call(channel, "pick", mapOf("token" to "t1"))
        assertEquals("picker_busy", main.dart.errorOf(channel, "pick", mapOf("token" to "t2")))
        // Cancelling "t1" answers the pending pick with neither a value nor an error.
        main.dart.value(channel, "cancel", mapOf("token" to "t1"))
        assertTrue(first.done && first.errorCode == null && first.value == null)
        // A blank token is refused before any picker starts.
        assertEquals("picker_unavailable", main.dart.errorOf(channel, "pick", mapOf("token" to " ")))

        // Content that is not an image gives image_type.
        assertEquals("image_type", pick(Activity.RESULT_OK, picked("note.txt", "GIF89a".toByteArray())).errorCode)
        // RESULT_OK without data answers with neither an error nor a value.
        val none = pick(Activity.RESULT_OK, null)
        assertNull(none.errorCode ?: none.value)
    }
}
