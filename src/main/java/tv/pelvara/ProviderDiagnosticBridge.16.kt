package tv.pelvara

import android.util.JsonReader
import android.util.JsonToken
import android.util.Log
import android.util.MalformedJsonException
import java.io.EOFException
import java.io.IOException
import java.io.InputStreamReader
import java.io.InterruptedIOException
import java.io.Reader
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import okhttp3.Call
import okhttp3.HttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

internal class ProviderDiagnosticBridge {
    companion object {
        private lateinit var CATEGORY_FIELDS: Set<String>
        private const val JSON_NODE_LIMIT = 1000
        private const val JSON_DEPTH_LIMIT = 16
        private const val JSON_SCALAR_CHARACTER_LIMIT = 8192
        private const val JSON_STRING_CHARACTER_LIMIT = 1_000_000
        private const val JSON_TOTAL_CHARACTER_LIMIT = 256_000
        private const val CATEGORY_ITEM_LIMIT = 10_000
        private const val CATEGORY_BYTE_LIMIT = 1_000_000
    }

    private lateinit var catalogClient: OkHttpClient
    private lateinit var activeCalls: ConcurrentHashMap<String, Call>
    private lateinit var cancelledRequests: ConcurrentHashMap.KeySetView<String, Boolean>
    private lateinit var destroyed: AtomicBoolean

    private class JsonLimit(
        var nodesRemaining:Int = JSON_NODE_LIMIT,
        var charactersRemaining:Int = JSON_TOTAL_CHARACTER_LIMIT
    )

    private class ProviderPayloadIOException(message:String, cause:Throwable? = null) : IOException(message, cause)

    private class ProviderResponseException(val status:Int, message:String = "Provider API returned HTTP $status.") : Exception(message)

    private fun <T> withPlayerApiReader(
        server:HttpUrl,
        username:String,
        password:String,
        action:String?,
        requestId:String,
        callName:String,
        extra:Map<String, String> = emptyMap(),
        maxCharacters:Int? = null,
        onBytes:((Long, Long) -> Unit)? = null,
        readerBlock:(JsonReader) -> T
    ):T {
        val urlBuilder = buildEndpointUrl(server, "player_api.php")
            .addQueryParameter("username", username)
            .addQueryParameter("password", password)
        if (action != null) urlBuilder.addQueryParameter("action", action)
        extra.forEach { (key, value) -> urlBuilder.addQueryParameter(key, value) }
        val request = Request.Builder()
            .url(urlBuilder.build())
            .header("User-Agent", "Mozilla/5.0 PelvaraTV-Android/0.1")
            .header("Accept", "application/json, text/plain, */*")
            .get() 
            .build()
            
        val call = catalogClient.newCall(request)
        /**
         * Several calls under one requestId get distinct keys through callName; two concurrent
         * calls with the same pair would overwrite each other's entry.
         */
        val key = "$requestId-$callName"
        /**
         * Registration and the cancellation check share this lock, so a cancel that runs under the
         * same lock either sees this call in activeCalls or is seen here before the call is
         * registered.
         */
        synchronized(this) {
            if (destroyed.get() || cancelledRequests.contains(requestId)) {
                call.cancel()
                throw InterruptedIOException("Provider request was cancelled.")
            }
            activeCalls[key] = call
        }
        try {
            call.execute().use { response ->
                if (!response.isSuccessful) {
                    Log.i("PelvaraProvider", "$callName: HTTP ${response.code}")
                    throw ProviderResponseException(response.code)
                }
                val body = response.body ?: throw ProviderResponseException(response.code, "Provider returned empty JSON.")
                val charStream: Reader = if (onBytes == null) {
                    body.charStream()
                } else {
                    val contentLength = body.contentLength()
                    // Reports each byte count together with the declared content length.
                    val counted = ByteCountingInputStream(body.byteStream()) { bytesRead -> onBytes(bytesRead, contentLength) }
                    // Falls back to UTF-8 when the response declares no charset.
                    InputStreamReader(counted, body.contentType()?.charset(Charsets.UTF_8) ?: Charsets.UTF_8)
                }
                charStream.use { source ->
                    val stringLimited = JsonStringLimitReader(source, JSON_STRING_CHARACTER_LIMIT)
                    val limited = if (maxCharacters != null) LimitedReader(stringLimited, maxCharacters) else stringLimited
                    val decoded = try {
                        JsonReader(limited).use { reader ->
                            val value = readerBlock(reader)
                            // Anything after the first complete value, such as a second top-level
                            // value, makes the whole response invalid even if readerBlock
                            // succeeded.
                            if (reader.peek() != JsonToken.END_DOCUMENT) {
                                throw ProviderResponseException(response.code, "Provider returned invalid JSON.")
                            }
                            value
                        }
                    } catch (error:MalformedJsonException) {
                        throw ProviderPayloadIOException("Provider returned malformed JSON.", error)
                    } catch (error:EOFException) {
                        throw ProviderPayloadIOException("Provider returned incomplete JSON.", error)
                    } catch (error:IllegalStateException) {
                        throw ProviderPayloadIOException("Provider returned invalid JSON.", error)
                    } catch (error:NumberFormatException) {
                        throw ProviderPayloadIOException("Provider returned invalid JSON.", error)
                    }
                    return decoded
                }
            }
        } finally {
            // Runs on success, failure and cancellation alike, so a finished call never stays
            // registered.
            activeCalls.remove(key)
        }
    }

    private fun requestAuthActive(
        server:HttpUrl,
        username:String,
        password:String,
        requestId:String,
        callName:String
    ):Boolean {
        return withPlayerApiReader(server, username, password, null, requestId, callName) { reader ->
            if (reader.peek() != JsonToken.BEGIN_OBJECT) {
                reader.skipValue()
                return@withPlayerApiReader false
            }
            var auth = ""
            var status = ""
            reader.beginObject()
            while (reader.hasNext()) {
                // Only user_info objects are entered; a user_info that is a string, array or null
                // is skipped like any other field.
                if (reader.nextName() == "user_info" && reader.peek() == JsonToken.BEGIN_OBJECT) {
                    reader.beginObject()
                    while (reader.hasNext()) {
                        when (reader.nextName()) {
                            "auth" -> auth = reader.readScalarString().orEmpty()
                            "status" -> status = reader.readScalarString().orEmpty()
                            else -> reader.skipValue()
                        }
                    }
                    reader.endObject()
                } else {
                    reader.skipValue()
                }
            }
            reader.endObject()
            // Either auth "1" or a status of "active" in any letter case is enough; a missing
            // user_info leaves both empty and yields false.
            auth == "1" || status.equals("active", ignoreCase = true)
        }
    }

    private fun JsonReader.readCategoryArray():JSONArray {
        if (peek() != JsonToken.BEGIN_ARRAY) {
            throw ProviderResponseException(0, "Provider returned invalid category JSON.")
        }
        val array = JSONArray()
        // Starts at 2 for the enclosing brackets; each category adds its UTF-8 size plus 1 for a
        // separator, e.g. two 10-byte objects give 2 + 11 + 11 = 24.
        var approximateBytes = 2
        beginArray()
        while (hasNext()) {
            // Non-object elements are skipped and never count against the item or byte limits.
            val category = readAllowlistedObject(CATEGORY_FIELDS) ?: continue
            val categoryBytes = category.toString().toByteArray(Charsets.UTF_8).size
            approximateBytes += categoryBytes + 1
            // The limit check runs after the byte estimate is added but before the put, so the
            // 10,001st category or the one that pushes the estimate past 1,000,000 is rejected
            // rather than stored.
            if (array.length() >= CATEGORY_ITEM_LIMIT || approximateBytes > CATEGORY_BYTE_LIMIT) {
                throw ProviderResponseException(0, "Provider returned oversized category JSON.")
            }
            array.put(category)
        }
        endArray()
        return array
    }

    private fun JsonReader.readAllowlistedObject(fields:Set<String>):JSONObject? {
        if (peek() != JsonToken.BEGIN_OBJECT) {
            skipValue()
            return null
        }
        val output = JSONObject()
        beginObject()
        while (hasNext()) {
            val name = nextName()
            // Fields outside the allowlist are skipped, and a non-scalar value in an allowed field
            // is stored as JSON null.
            if (name in fields) output.put(name, readJsonScalar() ?: JSONObject.NULL) else skipValue()
        }
        endObject()
        return output
    }

    /**
     * Numbers and booleans come back as their text, so an auth of 1 and "1" compare the same.
     */
    private fun JsonReader.readScalarString():String? = when (peek()) {
        JsonToken.STRING, JsonToken.NUMBER -> nextString()
        JsonToken.BOOLEAN -> nextBoolean().toString()
        JsonToken.NULL -> { nextNull(); null }
        else -> { skipValue(); null }
    }

    private fun JsonReader.readJsonScalar():Any? = when (peek()) {
        // Strings and numbers are cut to 8192 characters, so a long number keeps only its leading
        // digits as text.
        JsonToken.STRING, JsonToken.NUMBER -> nextString().take(JSON_SCALAR_CHARACTER_LIMIT)
        JsonToken.BOOLEAN -> nextBoolean()
        JsonToken.NULL -> { nextNull(); null }
        else -> { skipValue(); null }
    }

    private fun JsonReader.readLimitedJsonValue(limit:JsonLimit, depth:Int = 0):Any {
        // Depth and node budget are checked before reading, so a value nested 17 levels deep or
        // the 1001st value in a document is rejected before any of it is consumed; the node count
        // is shared across the whole tree through the one JsonLimit.
        if (depth > JSON_DEPTH_LIMIT || --limit.nodesRemaining < 0) {
            throw ProviderResponseException(0, "Provider returned oversized JSON.")
        }
        return when (peek()) {
            JsonToken.STRING, JsonToken.NUMBER -> {
                val value = nextString()
                limit.charactersRemaining -= value.length
                if (limit.charactersRemaining < 0) {
                    throw ProviderResponseException(0, "Provider returned oversized JSON.")
                }
                value
            }
            JsonToken.BOOLEAN -> nextBoolean()
            JsonToken.NULL -> { nextNull(); JSONObject.NULL }
            JsonToken.BEGIN_ARRAY -> JSONArray().also { array ->
                beginArray()
                while (hasNext()) array.put(readLimitedJsonValue(limit, depth + 1))
                endArray()
            }
            JsonToken.BEGIN_OBJECT -> JSONObject().also { output ->
                beginObject()
                while (hasNext()) {
                    val name = nextName()
                    // Member names count against the same character budget as string values, so an
                    // object with many long keys and tiny values still exhausts it.
                    limit.charactersRemaining -= name.length
                    if (limit.charactersRemaining < 0) {
                        throw ProviderResponseException(0, "Provider returned oversized JSON.")
                    }
                    output.put(name, readLimitedJsonValue(limit, depth + 1))
                }
                endObject()
            }
            else -> throw ProviderResponseException(0, "Provider returned invalid JSON.")
        }
    }

    private fun JSONArray.clearJsonArray() {
        // Removes from the end so no index shifts while the loop runs.
        for (index in length() - 1 downTo 0) remove(index)
    }

}
