/*
 * Keeps encrypted mood records in a local SQLite database and serves them to Flutter over a method
 * channel on a background task queue. Each channel call runs inside one transaction: the handler
 * validates arguments, reads or writes rows, and maps failures to channel error codes. Each note
 * is stored as an AES-GCM blob under an Android Keystore key, and the record's id and timestamps
 * are bound in as associated data. A metadata revision counter goes up on every write; together
 * with per-record updatedAt values, it lets callers detect that data changed between their read
 * and their write.
 */
package app.drama

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteDatabaseCorruptException
import android.database.sqlite.SQLiteOpenHelper
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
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
import org.json.JSONObject

class MoodRecordStore(
    context: Context,
    messenger: BinaryMessenger,
) {
    /**
     * Thrown when no usable Keystore key exists and one may not be created; handleCall reports it
     * as mood_key_unavailable.
     */
    class KeyUnavailableException : Exception()
    /**
     * Signals a stale revision, a missing record or a mismatched updatedAt; handleCall reports it
     * as mood_changed.
     */
    class MoodChangedException : Exception()

    /**
     * The database file lives in noBackupFilesDir at schema version 1. The corruption handler
     * throws instead of letting the helper delete and recreate the file, so a corrupt file ends
     * the call with mood_storage_failed.
     */
    class MoodDatabaseHelper(context: Context) : SQLiteOpenHelper(
        context,
        File(context.noBackupFilesDir, "mood_records.v1.db").absolutePath,
        null,
        1,
        { _ -> throw SQLiteDatabaseCorruptException("Mood database unavailable") },
    ) {
        override fun onConfigure(db: SQLiteDatabase) {
            super.onConfigure(db)
            db.rawQuery("PRAGMA secure_delete=ON", null).use { it.moveToFirst() }
        }

        override fun onCreate(db: SQLiteDatabase) {
            db.execSQL(
                "CREATE TABLE records(id TEXT PRIMARY KEY NOT NULL," +
                    "created_at INTEGER NOT NULL,updated_at INTEGER NOT NULL," +
                    "payload BLOB NOT NULL)",
            )
            db.execSQL("CREATE INDEX records_time ON records(created_at DESC,id DESC)")
            db.execSQL("CREATE TABLE metadata(name TEXT PRIMARY KEY NOT NULL,value INTEGER NOT NULL)")
            // The single 'revision' row is created here; currentRevision and bumpRevision rely on
            // it existing.
            db.execSQL("INSERT INTO metadata(name,value) VALUES('revision',0)")
        }

        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
            // Only version 1 exists, so any version change fails instead of migrating.
            error("Unsupported mood database upgrade")
        }
    }

    val helper = MoodDatabaseHelper(context.applicationContext)
    val keyAlias = "jth_mood_records_v1"
    /**
     * Allowed mood values, checked both when saving and when decoding.
     */
    val moods = setOf("great", "happy", "calm", "tired", "sad")

    /**
     * Calls arrive on a background task queue, so database and Keystore work stays off the
     * platform thread.
     */
    init {
        MethodChannel(
            messenger,
            "youxiang_mangabzly/mood_records",
            StandardMethodCodec.INSTANCE,
            messenger.makeBackgroundTaskQueue(),
        ).setMethodCallHandler { call, result -> handleCall(call, result) }
    }

    /**
     * Every operation runs in runInTransaction. An exception thrown inside the block skips
     * setTransactionSuccessful, so its writes roll back before the error is reported.
     */
    private fun handleCall(call: MethodCall, result: MethodChannel.Result) {
        try {
            val database = helper.writableDatabase
            when (call.method) {
                "summary" -> result.success(
                    runInTransaction(database) { summarize(database, call) },
                )
                "page" -> result.success(runInTransaction(database) { listPage(database, call) })
                "save" -> result.success(runInTransaction(database) { upsertRecord(database, call) })
                "delete" -> result.success(runInTransaction(database) { delete(database, call) })
                "clear" -> result.success(runInTransaction(database) {
                    // The revision is optional; when it is supplied, clear only succeeds if
                    // nothing changed since the caller's last read.
                    val expected = call.argument<Number>("revision")?.toLong()
                    if (expected != null && expected != currentRevision(database)) {
                        throw MoodChangedException()
                    }
                    // Deleting every row also makes the next save treat the table as empty, which
                    // lets getOrCreateKey create a key.
                    database.delete("records", null, null)
                    bumpRevision(database)
                    summarize(database, call)
                })
                else -> result.notImplemented()
            }
        } catch (_: MoodChangedException) {
            result.error(
                "mood_changed",
                "记录已变化，请重新读取后再试",
                null,
            )
        } catch (_: KeyUnavailableException) {
            result.error(
                "mood_key_unavailable",
                "本机心情密钥暂不可用，请重试；原记录未被清空",
                null,
            )
        } catch (_: Exception) {
            result.error("mood_storage_failed", "本机心情记录操作失败，请重试", null)
        }
    }

    /**
     * Covers the half-open day window [dayStart, dayEnd); for example dayStart=1000 and
     * dayEnd=2000 include a record at 1000 and exclude one at 2000.
     */
    fun summarize(database: SQLiteDatabase, call: MethodCall): Map<String, Any?> {
        val dayStart = call.argument<Number>("dayStart")?.toLong() ?: throw IllegalArgumentException()
        val dayEnd = call.argument<Number>("dayEnd")?.toLong() ?: throw IllegalArgumentException()
        require(dayStart < dayEnd)
        var latest: Map<String, Any?>? = null
        database.rawQuery(
            "SELECT * FROM records WHERE created_at>=? AND created_at<? " +
                "ORDER BY created_at DESC,id DESC LIMIT 1",
            arrayOf(dayStart.toString(), dayEnd.toString()),
        ).use { cursor ->
            if (cursor.moveToFirst()) {
                // Only the newest record in the window is decoded; the ordering matches the
                // records_time index.
                latest = decodeRecord(database, cursor)
            }
        }
        return mapOf(
            "revision" to currentRevision(database),
            "total" to countRecords(database),
            "latestToday" to latest,
            "dayStart" to dayStart,
        )
    }

    /**
     * Keyset pagination: the (beforeTime, beforeId) pair is the last record of the previous page,
     * and the WHERE clause continues strictly after it in created_at DESC, id DESC order.
     */
    fun listPage(database: SQLiteDatabase, call: MethodCall): Map<String, Any?> {
        val expectedRevision = call.argument<Number>("revision")?.toLong()
        val currentRevision = currentRevision(database)
        if (expectedRevision != null && expectedRevision != currentRevision) {
            throw MoodChangedException()
        }
        val beforeTime = call.argument<Number>("beforeTime")?.toLong()
        val beforeId = call.argument<String>("beforeId")
        // Both cursor parts must be given together, or neither.
        require((beforeTime == null) == (beforeId == null))
        val limit = call.argument<Int>("limit") ?: 40
        require(limit in 1..100)
        val comparison = beforeTime?.let {
            "WHERE (created_at<? OR (created_at=? AND id<?)) "
        } ?: ""
        // The "!!" is safe to reach here because the require above guarantees beforeId is present
        // whenever beforeTime is.
        val arguments = beforeTime?.let {
            arrayOf(it.toString(), it.toString(), beforeId!!)
        } ?: emptyArray()
        val records = ArrayList<Map<String, Any?>>()
        var hasMore = false
        // One extra row is fetched to tell whether another page exists.
        database.rawQuery(
            "SELECT * FROM records $comparison" +
                "ORDER BY created_at DESC,id DESC LIMIT ${limit + 1}",
            arguments,
        ).use { cursor ->
            while (cursor.moveToNext()) {
                // With limit=40 the query asks for 41 rows; reaching a 41st row sets hasMore and
                // leaves it out of the page.
                if (records.size == limit) {
                    hasMore = true
                    break
                }
                records.add(decodeRecord(database, cursor))
            }
        }
        return mapOf(
            "revision" to currentRevision,
            "records" to records,
            "hasMore" to hasMore,
        )
    }

    /**
     * Without an id this inserts a new record with a random UUID; with an id it replaces an
     * existing record whose updatedAt must match the caller's value.
     */
    fun upsertRecord(database: SQLiteDatabase, call: MethodCall): Map<String, Any?> {
        val requestedMood = call.argument<String>("mood") ?: throw IllegalArgumentException()
        val note = (call.argument<String>("note") ?: throw IllegalArgumentException()).trim()
        require(requestedMood in moods && note.length <= 4096)
        // Rejects control characters other than newline and tab, and also DEL.
        require(note.none { (it < ' ' && it != '\n' && it != '\t') || it == '\u007f' })
        val requestedId = call.argument<String>("id")
        val id = requestedId ?: UUID.randomUUID().toString()
        val now = System.currentTimeMillis()
        val existing = requestedId?.let { findRecord(database, it) ?: throw MoodChangedException() }
        if (requestedId != null) {
            val expectedUpdatedAt = call.argument<Number>("updatedAt")?.toLong()
            // A missing updatedAt argument is null, which never equals the stored Long, so it
            // counts as a conflict.
            if (expectedUpdatedAt != existing!!["updatedAt"]) throw MoodChangedException()
        }
        val createdAt = existing?.get("createdAt") as? Long ?: now
        // Keeps updatedAt strictly increasing: if the old value is 5000 and now is 5000 or
        // earlier, the new value is 5001.
        val updatedAt = (existing?.get("updatedAt") as? Long)?.let { maxOf(now, it + 1L) } ?: now
        val plaintext = JSONObject()
            .put("id", id)
            .put("mood", requestedMood)
            .put("note", note)
            .put("createdAt", createdAt)
            .put("updatedAt", updatedAt)
            .toString()
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(
            Cipher.ENCRYPT_MODE,
            getOrCreateKey(database, countRecords(database) == 0L),
        )
        // The AAD binds the id and both timestamps to the ciphertext, so a payload moved to
        // another row or given altered timestamps fails decryption.
        cipher.updateAAD(buildAad(id, createdAt, updatedAt))
        // The key requires randomized encryption, so the cipher generates the IV; decodeRecord
        // reads exactly 12 IV bytes at offset 1.
        require(cipher.iv.size == 12)
        val plaintextBytes = plaintext.toByteArray(Charsets.UTF_8)
        val encrypted = try {
            cipher.doFinal(plaintextBytes)
        } finally {
            // The byte copy of the plaintext is zeroed whether or not doFinal throws.
            plaintextBytes.fill(0)
        }
        // Payload layout: format version byte, 12-byte IV, then ciphertext with tag.
        val payload = byteArrayOf(1) + cipher.iv + encrypted
        val values = ContentValues().apply {
            put("id", id)
            put("created_at", createdAt)
            put("updated_at", updatedAt)
            put("payload", payload)
        }
        if (requestedId == null) {
            database.insertOrThrow("records", null, values)
        } else if (database.update("records", values, "id=?", arrayOf(id)) != 1) {
            throw MoodChangedException()
        }
        bumpRevision(database)
        // The saved record is read back through decryption, so the caller gets exactly what
        // decodeRecord produces.
        return mapOf(
            "summary" to summarize(database, call),
            "record" to findRecord(database, id),
        )
    }

    private fun delete(database: SQLiteDatabase, call: MethodCall): Map<String, Any?> {
        val id = call.argument<String>("id") ?: throw IllegalArgumentException()
        val existing = findRecord(database, id) ?: throw MoodChangedException()
        val expectedUpdatedAt = call.argument<Number>("updatedAt")?.toLong()
        if (expectedUpdatedAt != existing["updatedAt"]) throw MoodChangedException()
        // A count other than 1 raises IllegalStateException, which is reported as
        // mood_storage_failed.
        check(database.delete("records", "id=?", arrayOf(id)) == 1)
        bumpRevision(database)
        return summarize(database, call)
    }

    fun decodeRecord(database: SQLiteDatabase, cursor: Cursor): Map<String, Any?> {
        val id = cursor.getString(cursor.getColumnIndexOrThrow("id"))
        val createdAt = cursor.getLong(cursor.getColumnIndexOrThrow("created_at"))
        val updatedAt = cursor.getLong(cursor.getColumnIndexOrThrow("updated_at"))
        val payload = cursor.getBlob(cursor.getColumnIndexOrThrow("payload"))
        // The smallest allowed payload is 30 bytes: 1 version byte, a 12-byte IV, at least 1
        // ciphertext byte and the 16-byte tag.
        require(payload.size in 30..65536 && payload[0] == 1.toByte())
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        // Decryption never creates a key; if the key is missing, reading fails with
        // KeyUnavailableException.
        cipher.init(
            Cipher.DECRYPT_MODE,
            getOrCreateKey(database, false),
            GCMParameterSpec(128, payload.copyOfRange(1, 13)),
        )
        cipher.updateAAD(buildAad(id, createdAt, updatedAt))
        val plaintext = cipher.doFinal(payload.copyOfRange(13, payload.size))
        try {
            val value = JSONObject(String(plaintext, Charsets.UTF_8))
            // The decrypted JSON must repeat the row's id and timestamps exactly, as a second
            // check beyond the AAD.
            require(
                value.getString("id") == id &&
                    value.getLong("createdAt") == createdAt &&
                    value.getLong("updatedAt") == updatedAt,
            )
            val mood = value.getString("mood")
            val note = value.getString("note")
            require(mood in moods && note.length <= 4096)
            return mapOf(
                "id" to id,
                "mood" to mood,
                "note" to note,
                "createdAt" to createdAt,
                "updatedAt" to updatedAt,
            )
        } finally {
            plaintext.fill(0)
        }
    }

    fun findRecord(database: SQLiteDatabase, id: String): Map<String, Any?>? =
        database.rawQuery("SELECT * FROM records WHERE id=?", arrayOf(id)).use { cursor ->
            if (cursor.moveToFirst()) decodeRecord(database, cursor) else null
        }

    fun countRecords(database: SQLiteDatabase): Long =
        database.rawQuery("SELECT COUNT(*) FROM records", null).use { cursor ->
            check(cursor.moveToFirst())
            // COUNT(*) always returns one row, so the check only guards against cursor failure.
            cursor.getLong(0)
        }

    fun currentRevision(database: SQLiteDatabase): Long =
        database.rawQuery(
            "SELECT value FROM metadata WHERE name='revision'",
            null,
        ).use { cursor ->
            check(cursor.moveToFirst())
            // Relies on the row inserted in onCreate; if it is absent, check throws.
            cursor.getLong(0)
        }

    fun bumpRevision(database: SQLiteDatabase) {
        database.execSQL("UPDATE metadata SET value=value+1 WHERE name='revision'")
    }

    fun buildAad(id: String, createdAt: Long, updatedAt: Long): ByteArray =
        "jth.mood.v1:$id:$createdAt:$updatedAt".toByteArray(Charsets.UTF_8)

    // A new key is only created when allowed and no records exist that the old key would be needed for.
    fun getOrCreateKey(
        database: SQLiteDatabase,
        allowCreate: Boolean,
    ): SecretKey {
        // When the alias exists but reading it throws, or returns something that is not a
        // SecretKey, the catch below handles both cases.
        val androidKeyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        if (androidKeyStore.containsAlias(keyAlias)) {
            return try {
                androidKeyStore.getKey(keyAlias, null) as? SecretKey
                    ?: throw KeyUnavailableException()
            } catch (_: Exception) {
                // A broken entry is replaced only when creation is allowed and there are no
                // records that the old key would still be needed for.
                if (!allowCreate || countRecords(database) != 0L) {
                    throw KeyUnavailableException()
                }
                androidKeyStore.deleteEntry(keyAlias)
                createKey()
            }
        }
        if (!allowCreate || countRecords(database) != 0L) {
            throw KeyUnavailableException()
        }
        return createKey()
    }

    /**
     * Generates a 256-bit AES key in the Android Keystore under keyAlias, restricted to GCM
     * without padding.
     */
    private fun createKey(): SecretKey =
        KeyGenerator.getInstance(
            KeyProperties.KEY_ALGORITHM_AES,
            "AndroidKeyStore",
        ).run {
            init(
                KeyGenParameterSpec.Builder(
                    keyAlias,
                    KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
                ).apply {
                    setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    setKeySize(256)
                    // Because randomized encryption is required, encryption callers cannot supply
                    // their own IV; upsertRecord reads the generated IV from the cipher.
                    setRandomizedEncryptionRequired(true)
                }.build(),
            )
            generateKey()
        }

    /**
     * Commits only if the block returns normally; endTransaction in finally rolls back whenever
     * the block throws.
     */
    fun <T> runInTransaction(
        database: SQLiteDatabase,
        block: () -> T,
    ): T {
        database.beginTransaction()
        try {
            val value = block()
            database.setTransactionSuccessful()
            return value
        } finally {
            database.endTransaction()
        }
    }
}
