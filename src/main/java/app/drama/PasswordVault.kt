/*
 * Keeps a JSON password history encrypted on the device and serves it to Flutter over a method
 * channel that runs on a background task queue, together with clipboard copy and clearing. A write
 * first validates the JSON, then encrypts it with an AES-GCM key held in the Android Keystore and
 * stores a version byte, the IV and the ciphertext atomically in the no-backup directory. A read
 * reverses those steps and validates the result again. The key is created only when no history
 * file exists at write time. Clearing deletes the file before the key, and key problems reach
 * Flutter under their own error code.
 */
package app.drama

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.os.PersistableBundle
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.AtomicFile
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.StandardMethodCodec
import java.io.File
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import org.json.JSONObject

class PasswordVault(private val activity: Activity) {
    private val keyAlias = "jth_password_history_v1"
    /**
     * Bound as associated data to every encryption and decryption, so a ciphertext authenticated
     * under other associated data fails in doFinal.
     */
    private val associatedData = "jth.password.history.v1".toByteArray(Charsets.UTF_8)

    fun registerChannel(messenger: BinaryMessenger) {
        val channel = MethodChannel(
            messenger,
            "youxiang_mangabzly/password_tools",
            StandardMethodCodec.INSTANCE,
            messenger.makeBackgroundTaskQueue(),
        )
        // Failed require checks and JSON errors fall through to the generic catch and are reported
        // as password_vault_failed, while VaultKeyException is reported as vault_key_unavailable.
        channel.setMethodCallHandler { call, result ->
            try {
                when (call.method) {
                    "read" -> result.success(readHistory())
                    "write" -> {
                        // A missing payload throws here and is reported as password_vault_failed.
                        writeHistory(call.argument<String>("payload") ?: throw IllegalArgumentException())
                        result.success(true)
                    }
                    "copy" -> {
                        val password = call.argument<String>("password").orEmpty()
                        // Uses the same rule as stored history entries: 8 to 32 printable ASCII
                        // characters with no space. For example, a 7-character password or one
                        // containing a space is rejected before the clipboard is touched.
                        require(
                            password.length in 8..32 &&
                                password.all { it.code in 33..126 },
                        )
                        // The posted block runs after the outer try has returned, so failures
                        // inside it are not caught there and need their own catch and error code.
                        activity.runOnUiThread {
                            try {
                                val clipboard = activity.getSystemService(
                                    android.content.Context.CLIPBOARD_SERVICE,
                                ) as ClipboardManager
                                // Mark the clip as sensitive so the system hides it in previews.
                                clipboard.setPrimaryClip(
                                    ClipData.newPlainText("密码", password).also { clip ->
                                        clip.description.extras = PersistableBundle().apply {
                                            putBoolean("android.content.extra.IS_SENSITIVE", true)
                                        }
                                    },
                                )
                                result.success(true)
                            } catch (error: Exception) {
                                result.error(
                                    "password_copy_failed",
                                    "复制失败，请重试",
                                    null,
                                )
                            }
                        }
                    }
                    "clear" -> {
                        clearHistory()
                        result.success(true)
                    }
                    else -> result.notImplemented()
                }
            } catch (error: VaultKeyException) {
                result.error("vault_key_unavailable", "历史密钥暂不可用", null)
            } catch (error: Exception) {
                result.error("password_vault_failed", "密码本机操作失败，请重试", null)
            }
        }
    }

    /**
     * Builds a new wrapper on each call. All state is on disk, including the ".bak" sibling that
     * AtomicFile keeps while a write is in progress.
     */
    private fun getHistoryFile(): AtomicFile =
        AtomicFile(File(activity.noBackupFilesDir, "password_history.v1"))

    /**
     * Also counts the backup file, because AtomicFile restores from it on the next read when a
     * write was interrupted.
     */
    private fun historyExists(): Boolean =
        getHistoryFile().baseFile.exists() ||
            File(getHistoryFile().baseFile.path + ".bak").exists()

    /**
     * Returns the stored key when the alias exists. An alias that does not hold a secret key
     * throws VaultKeyException, and so does a missing alias when create is false.
     */
    private fun loadOrCreateKey(create: Boolean): SecretKey {
        val keyStore = KeyStore.getInstance("AndroidKeyStore").also { it.load(null) }
        if (keyStore.containsAlias(keyAlias)) {
            return keyStore.getKey(keyAlias, null) as? SecretKey
                ?: throw VaultKeyException()
        }
        if (!create) throw VaultKeyException()
        val generator = KeyGenerator.getInstance(
            KeyProperties.KEY_ALGORITHM_AES,
            "AndroidKeyStore",
        )
        generator.init(
            KeyGenParameterSpec.Builder(
                keyAlias,
                KeyProperties.PURPOSE_ENCRYPT or
                    KeyProperties.PURPOSE_DECRYPT,
            )
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256)
                .setRandomizedEncryptionRequired(true)
                .build(),
        )
        return generator.generateKey()
    }

    private fun readHistory(): String {
        // An empty string tells Flutter that no history exists yet.
        if (!historyExists()) return ""
        // File layout: version byte, 12-byte IV, then the GCM ciphertext.
        val payload = getHistoryFile().openRead().use { stream ->
            require(getHistoryFile().baseFile.length() in 30..65536)
            stream.readBytes().also { require(it.size in 30..65536) }
        }
        require(payload[0].toInt() == 1)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(
            Cipher.DECRYPT_MODE,
            loadOrCreateKey(false),
            GCMParameterSpec(128, payload.copyOfRange(1, 13)),
        )
        cipher.updateAAD(associatedData)
        // Checks the tag, so altered bytes or different associated data throw here.
        val plaintext = cipher.doFinal(payload.copyOfRange(13, payload.size))
        return try {
            String(plaintext, Charsets.UTF_8).also { validateHistory(it) }
        } finally {
            // Zeroes the decrypted bytes even when validation throws; the returned String itself
            // is not cleared.
            plaintext.fill(0)
        }
    }

    private fun writeHistory(payload: String) {
        validateHistory(payload)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        // When a file exists but its key is missing, the write fails as key unavailable instead of
        // storing data under a new key.
        cipher.init(Cipher.ENCRYPT_MODE, loadOrCreateKey(!historyExists()))
        cipher.updateAAD(associatedData)
        // readHistory assumes a 12-byte IV at fixed offsets.
        require(cipher.iv.size == 12)
        val plaintext = payload.toByteArray(Charsets.UTF_8)
        val ciphertext = try {
            cipher.doFinal(plaintext)
        } finally {
            plaintext.fill(0)
        }
        val file = getHistoryFile()
        val output = file.startWrite()
        try {
            // Writes the layout readHistory expects: version 1, the IV at offsets 1 to 12, then
            // the ciphertext and tag from offset 13.
            output.write(byteArrayOf(1))
            output.write(cipher.iv)
            output.write(ciphertext)
            // finishWrite replaces the base file. On any exception failWrite drops the partial
            // output, so the previous file stays readable.
            file.finishWrite(output)
        } catch (error: Exception) {
            file.failWrite(output)
            throw error
        }
    }

    private fun clearHistory() {
        getHistoryFile().delete()
        // If the file or its backup survives, this throws and the key is kept, so the remaining
        // data can still be decrypted.
        check(!historyExists())
        val keyStore = KeyStore.getInstance("AndroidKeyStore").also { it.load(null) }
        keyStore.deleteEntry(keyAlias)
    }

    /**
     * Requires at most 60000 UTF-8 bytes, version 1 and at most 20 entries. Each entry needs a
     * value of 8 to 32 printable non-space ASCII characters, a non-negative createdAt and an
     * object "rules". Any violation throws; for example, 21 entries are rejected.
     */
    private fun validateHistory(payload: String) {
        require(payload.toByteArray(Charsets.UTF_8).size <= 60000)
        val history = JSONObject(payload)
        require(history.getInt("version") == 1)
        val entries = history.getJSONArray("entries")
        require(entries.length() <= 20)
        for (index in 0 until entries.length()) {
            val entry = entries.getJSONObject(index)
            val value = entry.getString("value")
            require(
                value.length in 8..32 &&
                    value.all { it.code in 33..126 } &&
                    entry.getLong("createdAt") >= 0L,
            )
            // The result is unused; the call only checks that rules exists and is an object.
            entry.getJSONObject("rules")
        }
    }

    /**
     * A separate type so the handler can tell keystore failures apart from other errors.
     */
    private class VaultKeyException : Exception()
}
