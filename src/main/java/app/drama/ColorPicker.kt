/*
 * Lets a Flutter app pick a PNG or JPEG image and returns a preview of at most 1280 pixels on the
 * long side, encoded as PNG, together with a grid of ARGB pixels for sampling colours. A "pick"
 * call launches the system picker, and the host activity must forward onActivityResult here. The
 * picked bytes are then read and decoded on a single background thread. Results are posted back to
 * the main looper and pass through finishRequest, which answers only the request still held in
 * activeRequest. That field allows one request at a time; cancel and dispose clear it, so late
 * results from cancelled work are dropped.
 */
package app.drama

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.ContentResolver
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorSpace
import android.graphics.ImageDecoder
import android.graphics.Matrix
import android.media.ExifInterface
import android.net.Uri
import android.os.Build
import android.os.CancellationSignal
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.util.concurrent.Executors
import java.util.concurrent.Future
import kotlin.math.roundToInt

internal class ColorPicker(
    private val activity: Activity,
    messenger: BinaryMessenger
) {
    private val channel =
        MethodChannel(messenger, "youxiang_mangabzly/image_color_picker")
    private val executor = Executors.newSingleThreadExecutor()
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Holds the single in-flight request; null means idle. It is cleared by finishRequest,
     * cancelRequest and dispose.
     */
    @Volatile
    private var activeRequest: PickRequest? = null
    private var nextRequestId = 42_000
    private var disposed = false

    init {
        channel.setMethodCallHandler(::onMethodCall)
    }

    private fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "pick" -> {
                val token = call.argument<String>("token")
                // The token is what a later "cancel" call must match, so a missing, blank or
                // over-100-character token is rejected before any picker opens.
                if (disposed || token.isNullOrBlank() || token.length > 100) {
                    result.error("picker_unavailable", "图片选择暂不可用", null)
                    return
                }
                if (activeRequest != null) {
                    result.error("picker_busy", "请等待本次图片处理结束", null)
                    return
                }
                // Request codes cycle within 42000..60000
                val request = PickRequest(token, nextRequestId++, result)
                if (nextRequestId > 60_000) {
                    nextRequestId = 42_000
                }
                activeRequest = request
                try {
                    // If the launch throws, the request is finished at once with an error so that
                    // activeRequest does not stay stuck and block later picks.
                    launchPicker(request.id)
                } catch (_: Exception) {
                    finishRequest(request, errorCode = "picker_unavailable")
                }
            }
            "cancel" -> {
                // A cancel with a token that does not match the active request does nothing, but
                // the cancel call itself is still answered with null.
                activeRequest
                    ?.takeIf { it.token == call.argument<String>("token") }
                    ?.let(::cancelRequest)
                result.success(null)
            }
            else -> result.notImplemented()
        }
    }

    private fun launchPicker(requestCode: Int) {
        // The photo picker action is tried first on Android 13 and later; when no activity handles
        // it, control falls through to the document picker below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            try {
                activity.startActivityForResult(
                    Intent(MediaStore.ACTION_PICK_IMAGES).apply {
                        type = "image/*"
                    },
                    requestCode
                )
                return
            } catch (_: ActivityNotFoundException) {
            }
        }
        activity.startActivityForResult(
            Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
                addCategory(Intent.CATEGORY_OPENABLE)
                type = "image/*"
                putExtra(Intent.EXTRA_MIME_TYPES, arrayOf("image/jpeg", "image/png"))
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            },
            requestCode
        )
    }

    /**
     * Returns true when the result belongs to the active request and has been consumed here, and
     * false so the host can pass it on. Mismatched request codes from other launches are ignored.
     */
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        val request = activeRequest ?: return false
        if (request.id != requestCode) return false
        val uri = data?.data
        if (resultCode != Activity.RESULT_OK || uri == null) {
            // A cancelled or empty pick completes the Flutter call with null rather than an error.
            finishRequest(request)
            return true
        }
        // Only content URIs are read, because readImageBytes goes through the ContentResolver.
        if (uri.scheme != ContentResolver.SCHEME_CONTENT) {
            finishRequest(request, errorCode = "image_unreadable")
            return true
        }
        request.future = executor.submit {
            decodeInBackground(uri, request)
        }
        return true
    }

    private fun decodeInBackground(uri: Uri, request: PickRequest) {
        var bytes: ByteArray? = null
        try {
            bytes = readImageBytes(uri, request)
            val result = decodeAndCompress(bytes, request)
            // Every outcome is posted to the main looper so that the Flutter result is answered on
            // the platform thread. An OutOfMemoryError while reading or decoding is reported as
            // image_too_large.
            mainHandler.post { deliverSuccess(request, result) }
        } catch (error: PickerException) {
            mainHandler.post { deliverError(request, error) }
        } catch (_: OutOfMemoryError) {
            mainHandler.post { deliverTooLarge(request) }
        } catch (_: Exception) {
            mainHandler.post { deliverUnreadable(request) }
        } finally {
            // Wipe the raw image bytes once processed
            bytes?.fill(0)
        }
    }

    private fun deliverSuccess(request: PickRequest, result: Map<String, Any>) {
        finishRequest(request, result)
    }

    private fun deliverError(request: PickRequest, error: PickerException) {
        finishRequest(request, errorCode = error.code)
    }

    private fun deliverTooLarge(request: PickRequest) {
        finishRequest(request, errorCode = "image_too_large")
    }

    private fun deliverUnreadable(request: PickRequest) {
        finishRequest(request, errorCode = "image_unreadable")
    }

    private fun finishRequest(
        request: PickRequest,
        value: Any? = null,
        errorCode: String? = null
    ) {
        // Identity check: if the request was cancelled or replaced, the posted result is dropped
        // and the Flutter result is not answered a second time.
        if (activeRequest !== request) return
        activeRequest = null
        if (errorCode == null) {
            request.result.success(value)
        } else {
            request.result.error(errorCode, "图片暂时无法处理", null)
        }
    }

    /**
     * Clears activeRequest first, so any result the background task still posts is ignored by
     * finishRequest. The pending pick call is answered with null here.
     */
    private fun cancelRequest(request: PickRequest) {
        activeRequest = null
        request.cancellationSignal.cancel()
        request.future?.cancel(true)
        request.result.success(null)
    }

    private fun decodeAndCompress(data: ByteArray, request: PickRequest): Map<String, Any> {
        // Type is sniffed from the content, not from a MIME type: the standard PNG signature, or
        // the JPEG start-of-image marker followed by 0xFF. Anything else fails with image_type.
        val isPng = data.size >= 8 &&
            data.copyOfRange(0, 8).contentEquals(
                byteArrayOf(
                    0x89.toByte(), 0x50, 0x4E, 0x47,
                    0x0D, 0x0A, 0x1A, 0x0A
                )
            )
        val isJpeg = data.size >= 3 &&
            data[0] == 0xFF.toByte() &&
            data[1] == 0xD8.toByte() &&
            data[2] == 0xFF.toByte()
        if (!isPng && !isJpeg) throw PickerException("image_type")
        val boundsOptions = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        // The bounds-only pass reads the dimensions without allocating pixels, so the size limits
        // below reject huge images before any full decode.
        BitmapFactory.decodeByteArray(data, 0, data.size, boundsOptions)
        val sourceWidth = boundsOptions.outWidth
        val sourceHeight = boundsOptions.outHeight
        if (sourceWidth <= 0 || sourceHeight <= 0) {
            throw PickerException("image_unreadable")
        }
        if (
            sourceWidth.toLong() * sourceHeight > 120_000_000L ||
            maxOf(sourceWidth, sourceHeight) > 60_000
        ) {
            throw PickerException("image_too_large")
        }
        request.cancellationSignal.throwIfCanceled()
        val preview = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // On API 28 and later the decoder scales at decode time. For example, 4000x3000 gives
            // a scale of 0.32 and a target of 1280x960; images already within 1280 keep their
            // size.
            ImageDecoder.decodeBitmap(ImageDecoder.createSource(ByteBuffer.wrap(data))) { decoder, info, _ ->
                val scale = minOf(1.0, 1280.0 / maxOf(info.size.width, info.size.height))
                decoder.setTargetSize(
                    (info.size.width * scale).roundToInt().coerceAtLeast(1),
                    (info.size.height * scale).roundToInt().coerceAtLeast(1)
                )
                // A software allocation keeps the pixels readable by getPixels and drawable on the
                // software Canvas below.
                decoder.allocator = ImageDecoder.ALLOCATOR_SOFTWARE
                decoder.setTargetColorSpace(ColorSpace.get(ColorSpace.Named.SRGB))
                // Returning false aborts on a truncated or partial image; the resulting exception
                // is reported as image_unreadable.
                decoder.setOnPartialImageListener { false }
            }
        } else {
            var sampleSize = 1
            val longSide = maxOf(boundsOptions.outWidth, boundsOptions.outHeight)
            // Picks the smallest power of two that brings the long side to 1280 or less. For
            // example, 5000 goes to 2500 and then to 1250, giving a sampleSize of 4.
            while (longSide / sampleSize > 1280) sampleSize *= 2
            val decodeOptions = BitmapFactory.Options().apply {
                inSampleSize = sampleSize
                inPreferredConfig = Bitmap.Config.ARGB_8888
            }
            val decoded = BitmapFactory.decodeByteArray(data, 0, data.size, decodeOptions)
                ?: throw PickerException("image_unreadable")
            try {
                // The value of this try is the oriented bitmap, which becomes the preview. If
                // orientation fails, the decoded bitmap is recycled before the error is rethrown.
                applyExifOrientation(decoded, data, isJpeg)
            } catch (error: Throwable) {
                decoded.recycle()
                throw error
            }
        }
        try {
            request.cancellationSignal.throwIfCanceled()
            // Shrinks the preview to at most 160 on the long side for the pixel array. For
            // example, 1280x960 becomes 160x120, which is 19200 ints in row-major order.
            val sampleScale = minOf(1.0, 160.0 / maxOf(preview.width, preview.height))
            val sampleBitmap = Bitmap.createScaledBitmap(
                preview,
                (preview.width * sampleScale).roundToInt().coerceAtLeast(1),
                (preview.height * sampleScale).roundToInt().coerceAtLeast(1),
                false
            )
            val sampledPixels = IntArray(sampleBitmap.width * sampleBitmap.height)
            try {
                sampleBitmap.getPixels(
                    sampledPixels,
                    0,
                    sampleBitmap.width,
                    0,
                    0,
                    sampleBitmap.width,
                    sampleBitmap.height
                )
            } finally {
                // createScaledBitmap can return the preview itself when the size is unchanged, and
                // that bitmap must stay alive for the drawing below.
                if (sampleBitmap !== preview) sampleBitmap.recycle()
            }
            val output = Bitmap.createBitmap(
                preview.width,
                preview.height,
                Bitmap.Config.ARGB_8888
            )
            try {
                // Flatten transparency onto a white background
                Canvas(output).apply {
                    drawColor(Color.WHITE)
                    drawBitmap(preview, 0f, 0f, null)
                }
                val encoded = ByteArrayOutputStream().use { stream ->
                    if (!output.compress(Bitmap.CompressFormat.PNG, 100, stream)) {
                        throw PickerException("image_unreadable")
                    }
                    stream.toByteArray()
                }
                // A cancellation that arrives during encoding still discards the finished result.
                request.cancellationSignal.throwIfCanceled()
                return mapOf("preview" to encoded, "pixels" to sampledPixels)
            } finally {
                output.recycle()
            }
        } finally {
            // The preview and the output are always recycled; the returned map holds only the PNG
            // byte array and the int array.
            preview.recycle()
        }
    }

    /**
     * Only JPEG input is inspected for an EXIF orientation tag. Transpose and transverse combine a
     * rotation with a horizontal mirror, and an unknown or normal orientation returns the bitmap
     * unchanged.
     */
    private fun applyExifOrientation(
        bitmap: Bitmap,
        data: ByteArray,
        isJpeg: Boolean
    ): Bitmap {
        if (!isJpeg) return bitmap
        val orientation = ByteArrayInputStream(data).use {
            ExifInterface(it).getAttributeInt(
                ExifInterface.TAG_ORIENTATION,
                ExifInterface.ORIENTATION_NORMAL
            )
        }
        val matrix = Matrix()
        when (orientation) {
            ExifInterface.ORIENTATION_ROTATE_90 -> matrix.setRotate(90f)
            ExifInterface.ORIENTATION_ROTATE_180 -> matrix.setRotate(180f)
            ExifInterface.ORIENTATION_ROTATE_270 -> matrix.setRotate(-90f)
            ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> matrix.setScale(-1f, 1f)
            ExifInterface.ORIENTATION_FLIP_VERTICAL -> matrix.setScale(1f, -1f)
            ExifInterface.ORIENTATION_TRANSPOSE -> {
                matrix.setRotate(90f)
                matrix.postScale(-1f, 1f)
            }
            ExifInterface.ORIENTATION_TRANSVERSE -> {
                matrix.setRotate(-90f)
                matrix.postScale(-1f, 1f)
            }
            else -> return bitmap
        }
        val oriented = Bitmap.createBitmap(
            bitmap,
            0,
            0,
            bitmap.width,
            bitmap.height,
            matrix,
            true
        )
        // The source is recycled only when a new bitmap was produced, so the caller owns exactly
        // one bitmap afterwards.
        if (oriented !== bitmap) bitmap.recycle()
        return oriented
    }

    /**
     * Enforces a 20 MiB cap twice: once from the declared descriptor length, and again while
     * copying in 32 KiB chunks, for when the length is unknown or wrong. A null descriptor falls
     * through to image_unreadable.
     */
    private fun readImageBytes(uri: Uri, request: PickRequest): ByteArray {
        activity.contentResolver.openAssetFileDescriptor(
            uri,
            "r",
            request.cancellationSignal
        )?.use { descriptor ->
            if (descriptor.length > 20 * 1024 * 1024L) throw PickerException("image_too_large")
            descriptor.createInputStream().use { input ->
                ByteArrayOutputStream().use { output ->
                    val buffer = ByteArray(32 * 1024)
                    while (true) {
                        // Checked before each read, so a cancel stops a large copy between chunks.
                        request.cancellationSignal.throwIfCanceled()
                        val read = input.read(buffer)
                        if (read < 0) break
                        if (output.size() + read > 20 * 1024 * 1024) {
                            throw PickerException("image_too_large")
                        }
                        output.write(buffer, 0, read)
                    }
                    return output.toByteArray()
                }
            }
        }
        throw PickerException("image_unreadable")
    }

    /**
     * Idempotent. Any pending pick is answered with null before the channel is detached, and
     * shutdownNow interrupts a decode still running.
     */
    fun dispose() {
        if (disposed) return
        disposed = true
        activeRequest?.let(::cancelRequest)
        channel.setMethodCallHandler(null)
        executor.shutdownNow()
    }

    /**
     * Bundles the Flutter result with its cancellation signal and background future so that
     * cancellation can reach both the I/O and the thread.
     */
    private class PickRequest(
        val token: String,
        val id: Int,
        val result: MethodChannel.Result
    ) {
        val cancellationSignal = CancellationSignal()
        /**
         * Set on the main thread when the decode is submitted; it stays null while the picker is
         * still open.
         */
        var future: Future<*>? = null
    }

    /**
     * Carries an error code that is passed unchanged to the Flutter error result.
     */
    private class PickerException(val code: String) : Exception()
}
