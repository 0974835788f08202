/*
 * Keeps up to twenty question-and-answer entries in one AES-GCM encrypted file and serves them to
 * Flutter over a method channel with read, add and clear calls. Each call runs under a lock that
 * every instance shares, so the read-then-write steps in add and clear never interleave. Writers
 * send the revision they last read, and a mismatch becomes an "answers_changed" error. The AES key
 * lives in the Android Keystore. It is created only by a write when no file exists, and clear
 * deletes both the file and the key.
 */
package app.drama

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.AtomicFile
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.StandardMethodCodec
import java.io.File
import java.security.KeyStore
import java.util.UUID
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import org.json.JSONArray
import org.json.JSONObject

class RandomAnswerStore(context: Context, messenger: BinaryMessenger) {
    /**
     * noBackupFilesDir keeps this file out of automatic backups.
     */
    private val file = AtomicFile(File(context.applicationContext.noBackupFilesDir, "random_answers.v1"))
    private val keyAlias = "jth_random_answers_v1"
    /**
     * The same bytes are fed as AAD when encrypting and decrypting, so ciphertext made with any
     * other AAD fails authentication in doFinal.
     */
    private val associatedData = "jth.random.answers.v1".toByteArray(Charsets.UTF_8)

    private class StaleRevisionException : Exception()
    private class KeyUnavailableException : Exception()

    companion object {
        // Lives in the companion, so all instances in the process lock on one monitor and see one
        // revision.
        private val lock = Any()
        // This is the revision reported while no file exists. It is random per process start and
        // renewed by clear, so a revision read before either no longer matches.
        private var currentRevision = UUID.randomUUID().toString()
    }

    init {
        MethodChannel(
            messenger,
            "youxiang_mangabzly/random_answers",
            StandardMethodCodec.INSTANCE,
            messenger.makeBackgroundTaskQueue(),
        ).setMethodCallHandler { call, result ->
            try {
                // Each result is sent as JSON text. An unknown method yields null, which becomes
                // notImplemented.
                val response = synchronized(lock) { when (call.method) {
                    "read" -> read().toString()
                    "add" -> add(call).toString()
                    "clear" -> clear(call).toString()
                    else -> null
                } }
                if (response == null) {
                    result.notImplemented()
                } else {
                    result.success(response)
                }
            } catch (_: StaleRevisionException) {
                result.error("answers_changed", "最近提问已变化，请重新读取", null)
            } catch (_: KeyUnavailableException) {
                result.error("answers_key_unavailable", "本机随机答案密钥暂不可用", null)
            } catch (_: Exception) {
                result.error("answers_storage_failed", "本机随机答案记录操作失败，请重试", null)
            }
        }
    }

    private fun clear(call: MethodCall): JSONObject {
        val expectedRevision = call.argument<String>("revision")
        // The revision is optional for clear: without one, clear always proceeds.
        if (expectedRevision != null && expectedRevision != read().getString("revision")) {
            throw StaleRevisionException()
        }
        file.delete()
        // If a file still exists, check throws before currentRevision changes, and the caller gets
        // a storage error.
        check(!exists())
        currentRevision = UUID.randomUUID().toString()
        // The file is already gone, so a failed key deletion is ignored. The next write then finds
        // no file and may create a fresh key.
        runCatching {
            val keyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
            keyStore.deleteEntry(keyAlias)
        }
        return emptyData()
    }

    private fun add(call: MethodCall): JSONObject {
        val before = read()
        val expectedRevision = call.argument<String>("revision")
        // Unlike clear, add needs a revision. A missing one is null and never equals the stored
        // non-empty revision.
        if (expectedRevision != before.getString("revision")) {
            throw StaleRevisionException()
        }
        // The question is trimmed before validation, while the answer is stored exactly as sent.
        val question = call.argument<String>("question")?.trim() ?: throw IllegalArgumentException()
        val answer = call.argument<String>("answer") ?: throw IllegalArgumentException()
        validateEntry(question, answer)
        val entry = JSONObject()
            .put("id", UUID.randomUUID().toString())
            .put("question", question)
            .put("answer", answer)
            .put("createdAt", System.currentTimeMillis())
        val currentEntries = before.getJSONArray("entries")
        val nextEntries = JSONArray().put(entry)
        // The new entry goes first, followed by at most 19 older ones, so the list is newest first
        // and capped at 20. With 20 stored, the oldest one drops.
        for (i in 0 until minOf(currentEntries.length(), 19)) {
            nextEntries.put(currentEntries.getJSONObject(i))
        }
        val next = JSONObject()
            .put("version", 1)
            .put("revision", UUID.randomUUID().toString())
            .put("entries", nextEntries)
        validate(next)
        write(next)
        // Reading back proves the new file decrypts and carries the new revision before it is
        // returned.
        val after = read()
        check(after.getString("revision") == next.getString("revision"))
        return after
    }

    private fun read(): JSONObject {
        if (!exists()) return emptyData()
        val stored = file.openRead().use { input ->
            require(file.baseFile.length() in 30..262_144)
            input.readBytes().also { require(it.size in 30..262_144) }
        }
        require(stored[0] == 1.toByte())
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(
            Cipher.DECRYPT_MODE,
            getSecretKey(false),
            GCMParameterSpec(128, stored.copyOfRange(1, 13)),
        )
        cipher.updateAAD(associatedData)
        val plaintext = cipher.doFinal(stored.copyOfRange(13, stored.size))
        return try {
            JSONObject(String(plaintext, Charsets.UTF_8)).also(::validate)
        } finally {
            plaintext.fill(0)
        }
    }

    private fun write(data: JSONObject) {
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        // A new key is allowed only when no file exists, so existing ciphertext is never left
        // without its key.
        cipher.init(Cipher.ENCRYPT_MODE, getSecretKey(!exists()))
        cipher.updateAAD(associatedData)
        // The IV comes from the cipher itself because the key requires randomized encryption.
        require(cipher.iv.size == 12)
        val plaintext = data.toString().toByteArray(Charsets.UTF_8)
        // 262,000 plaintext bytes plus 29 bytes of overhead stays under read's 262,144-byte limit.
        require(plaintext.size <= 262_000)
        val ciphertext = try {
            cipher.doFinal(plaintext)
        } finally {
            plaintext.fill(0)
        }
        // Layout: format version byte, 12-byte IV, then the AES-GCM ciphertext.
        val output = file.startWrite()
        try {
            output.write(byteArrayOf(1))
            output.write(cipher.iv)
            output.write(ciphertext)
            file.finishWrite(output)
        } catch (error: Exception) {
            // failWrite discards the partial output, so the previous contents stay readable.
            file.failWrite(output)
            throw error
        }
    }

    private fun getSecretKey(createIfMissing: Boolean): SecretKey {
        val keyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        val key = if (keyStore.containsAlias(keyAlias)) {
            // An alias that exists but can't be loaded is deleted and regenerated only when
            // creation is allowed; otherwise read fails with KeyUnavailableException.
            try {
                keyStore.getKey(keyAlias, null) as? SecretKey ?: throw KeyUnavailableException()
            } catch (_: Exception) {
                if (!createIfMissing) throw KeyUnavailableException()
                keyStore.deleteEntry(keyAlias)
                null
            }
        } else {
            null
        }
        if (key != null) return key
        if (!createIfMissing) throw KeyUnavailableException()

        val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
        generator.init(
            KeyGenParameterSpec.Builder(
                keyAlias,
                KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
            )
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256)
                .setRandomizedEncryptionRequired(true)
                .build(),
        )
        return generator.generateKey()
    }

    private fun exists(): Boolean = file.baseFile.exists() || File(file.baseFile.path + ".bak").exists()

    private fun emptyData(): JSONObject = JSONObject()
        .put("version", 1)
        .put("revision", currentRevision)
        .put("entries", JSONArray())

    private fun validate(data: JSONObject) {
        require(data.getInt("version") == 1)
        require(data.getString("revision").isNotEmpty())
        val entries = data.getJSONArray("entries")
        // Twenty matches the cap that add enforces.
        require(entries.length() <= 20)
        val ids = mutableSetOf<String>()
        for (i in 0 until entries.length()) {
            val entry = entries.getJSONObject(i)
            val id = entry.getString("id")
            // Ids must be unique and exactly 36 hex digits or dashes, the form UUID.toString
            // produces.
            require(ids.add(id) && id.matches(Regex("^[a-f0-9-]{36}$")))
            validateEntry(entry.getString("question"), entry.getString("answer"))
            // This bounds createdAt to ±8.64e15 milliseconds.
            require(entry.getLong("createdAt") in -8_640_000_000_000_000..8_640_000_000_000_000)
        }
    }

    private fun validateEntry(question: String, answer: String) {
        require(question.isNotBlank() && question.length <= 1024)
        // Questions may contain tab, newline and carriage return, but answers allow no control
        // characters at all.
        require(question.all { it.code >= 32 || it == '\n' || it == '\r' || it == '\t' } && question.none { it.code == 127 })
        require(answer.isNotBlank() && answer.length <= 512)
        require(answer.all { it.code >= 32 } && answer.none { it.code == 127 })
    }
}
