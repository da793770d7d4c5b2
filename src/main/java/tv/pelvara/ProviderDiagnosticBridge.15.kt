package tv.pelvara

import android.util.JsonReader
import android.util.JsonToken
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Future
import java.util.concurrent.FutureTask
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.atomic.AtomicBoolean
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import org.json.JSONArray
import org.json.JSONObject

class ProviderDiagnosticBridge {
    /**
     * These budgets default to 1000 nodes and 256,000 characters. Account info uses a tighter 250
     * and 64,000.
     */
    private class JsonLimit(
        var nodesRemaining: Int = 1000,
        var charactersRemaining: Int = 256_000,
    )

    /**
     * A status of 0 is used where no HTTP status applies.
     */
    private class ProviderResponseException(
        val status: Int,
        message: String = "Provider API returned HTTP $status.",
    ) : Exception(message)

    private val executor: ExecutorService
    private val activeTasks = ConcurrentHashMap<String, Future<*>>()
    private val cancelledRequests = ConcurrentHashMap.newKeySet<String>()
    private val destroyed = AtomicBoolean(false)

    private fun readSeriesInfo(
        reader: JsonReader,
        maxSeasons: Int,
        maxEpisodesPerSeason: Int,
    ): JSONObject {
        // Any non-object body is consumed before throwing. Status 0 marks this as a content
        // failure rather than an HTTP status.
        if (reader.peek() != JsonToken.BEGIN_OBJECT) {
            reader.skipValue()
            throw ProviderResponseException(0, "The provider has no details for this series.")
        }
        val result = JSONObject()
        val episodes = JSONObject()
        var episodeCount = 0
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.nextName()) {
                "info" -> result.put("info", readAllowlistedFields(reader, SERIES_INFO_FIELDS))
                "seasons" -> {
                    val seasons = JSONArray()
                    if (reader.peek() == JsonToken.BEGIN_ARRAY) {
                        reader.beginArray()
                        while (reader.hasNext()) {
                            // Seasons past the cap are still skipped value by value, so the reader
                            // stays positioned for the following fields.
                            if (seasons.length() >= maxSeasons) {
                                reader.skipValue()
                                continue
                            }
                            val season = readAllowlistedFields(reader, SEASON_FIELDS)
                            // Seasons with no allowlisted fields are dropped and do not count
                            // toward maxSeasons.
                            if (season.length() > 0) seasons.put(season)
                        }
                        reader.endArray()
                    } else {
                        reader.skipValue()
                    }
                    result.put("seasons", seasons)
                }
                "episodes" -> when (reader.peek()) {
                    JsonToken.BEGIN_OBJECT -> {
                        reader.beginObject()
                        while (reader.hasNext()) {
                            // Season keys are cut to 16 characters, so two long names that share a
                            // prefix merge into one season.
                            val season = reader.nextName().take(16)
                            if (reader.peek() != JsonToken.BEGIN_ARRAY) {
                                reader.skipValue()
                                continue
                            }
                            reader.beginArray()
                            while (reader.hasNext()) {
                                val episode = readEpisode(reader)
                                if (episode != null) {
                                    addEpisode(
                                        episodes,
                                        maxEpisodesPerSeason,
                                        episodeCount,
                                        maxSeasons,
                                        season,
                                        episode,
                                    ).also { episodeCount = it }
                                }
                            }
                            reader.endArray()
                        }
                        reader.endObject()
                    }
                    // Here the array form numbers nested arrays by position, starting at 1. An
                    // episode's own "season" field takes precedence over that number.
                    JsonToken.BEGIN_ARRAY -> {
                        var seasonNumber = 0
                        reader.beginArray()
                        while (reader.hasNext()) {
                            seasonNumber += 1
                            if (reader.peek() == JsonToken.BEGIN_ARRAY) {
                                reader.beginArray()
                                while (reader.hasNext()) {
                                    val episode = readEpisode(reader)
                                    if (episode != null) {
                                        val season = episode.optString("season").ifBlank { seasonNumber.toString() }
                                        addEpisode(
                                            episodes,
                                            maxEpisodesPerSeason,
                                            episodeCount,
                                            maxSeasons,
                                            season,
                                            episode,
                                        ).also { episodeCount = it }
                                    }
                                }
                                reader.endArray()
                            } else {
                                // A bare episode object outside any nested array goes to season
                                // "1" unless it names a season itself.
                                val episode = readEpisode(reader)
                                if (episode != null) {
                                    val season = episode.optString("season").ifBlank { "1" }
                                    addEpisode(
                                        episodes,
                                        maxEpisodesPerSeason,
                                        episodeCount,
                                        maxSeasons,
                                        season,
                                        episode,
                                    ).also { episodeCount = it }
                                }
                            }
                        }
                        reader.endArray()
                    }
                    else -> reader.skipValue()
                }
                else -> reader.skipValue()
            }
        }
        reader.endObject()
        // episodeCount is the number of episodes kept after the caps, not the number the provider
        // sent.
        return result.put("episodes", episodes).put("episodeCount", episodeCount)
    }

    // Adds the episode under its season unless the season or episode cap is reached; returns the new count.
    private fun addEpisode(
        target: JSONObject,
        maxEpisodesPerSeason: Int,
        currentCount: Int,
        maxSeasons: Int,
        season: String,
        episode: JSONObject,
    ): Int {
        // An existing season is always reused. A new season key is created only while fewer than
        // maxSeasons keys exist. With maxSeasons 2 and seasons "1" and "2" present, episodes for
        // "3" are dropped and the count stays unchanged.
        val array = target.optJSONArray(season) ?: run {
            if (target.length() >= maxSeasons) return currentCount
            JSONArray().also { target.put(season, it) }
        }
        // A full season drops the episode and returns currentCount, so episodeCount counts only
        // stored episodes.
        if (array.length() >= maxEpisodesPerSeason) return currentCount
        array.put(episode)
        return currentCount + 1
    }

    private fun readEpisode(reader: JsonReader): JSONObject? {
        if (reader.peek() != JsonToken.BEGIN_OBJECT) {
            reader.skipValue()
            return null
        }
        val episode = JSONObject()
        reader.beginObject()
        while (reader.hasNext()) {
            val name = reader.nextName()
            when {
                name == "info" -> episode.put("info", readAllowlistedFields(reader, EPISODE_INFO_FIELDS))
                name in EPISODE_FIELDS -> readBoundedScalar(reader, EPISODE_FIELDS.getValue(name))?.let {
                    episode.put(name, it)
                }
                else -> reader.skipValue()
            }
        }
        reader.endObject()
        return episode
    }

    private fun readAllowlistedFields(reader: JsonReader, allowed: Map<String, Int>): JSONObject {
        val result = JSONObject()
        if (reader.peek() != JsonToken.BEGIN_OBJECT) {
            reader.skipValue()
            return result
        }
        reader.beginObject()
        while (reader.hasNext()) {
            val name = reader.nextName()
            val limit = allowed[name]
            if (limit == null) {
                reader.skipValue()
                continue
            }
            // An array value keeps at most 3 scalar entries, each cut to the field's limit. Nested
            // objects and arrays inside it are skipped.
            if (reader.peek() == JsonToken.BEGIN_ARRAY) {
                val values = JSONArray()
                reader.beginArray()
                while (reader.hasNext()) {
                    val value = readBoundedScalar(reader, limit)
                    if (value != null && values.length() < 3) values.put(value)
                }
                reader.endArray()
                result.put(name, values)
            } else {
                readBoundedScalar(reader, limit)?.let { result.put(name, it) }
            }
        }
        reader.endObject()
        return result
    }

    private fun readBoundedScalar(reader: JsonReader, maxLength: Int): String? =
        when (reader.peek()) {
            // Numbers are returned as their string text, so large or precise values are not
            // rounded. Trimming happens before truncation, so leading spaces do not use up the
            // limit.
            JsonToken.STRING, JsonToken.NUMBER -> reader.nextString().trim().take(maxLength)
            JsonToken.BOOLEAN -> reader.nextBoolean().toString()
            // A JSON null yields null, so callers leave the field out rather than storing an empty
            // value.
            JsonToken.NULL -> {
                reader.nextNull()
                null
            }
            else -> {
                reader.skipValue()
                null
            }
        }

    private fun submitRequest(
        requestId: String,
        operationExecutor: ExecutorService = executor,
        operation: () -> Unit,
    ) {
        // Blank ids are dropped because the id keys both maps, and after destroy nothing new is
        // queued.
        if (destroyed.get() || requestId.isBlank()) return
        val task = FutureTask<Unit> {
            try {
                // The cancel and destroy checks run on the worker thread, so a request cancelled
                // while it waits in the queue never starts its operation.
                if (requestId !in cancelledRequests && !destroyed.get()) operation()
            } finally {
                // Cleanup runs even when the operation throws, so the id never stays in either map
                // after its task finishes.
                activeTasks.remove(requestId)
                cancelledRequests.remove(requestId)
            }
            Unit
        }
        // A newer request with the same id replaces the one still tracked, and the older future is
        // cancelled with interrupt.
        activeTasks.put(requestId, task)?.cancel(true)
        try {
            operationExecutor.execute(task)
        } catch (_: RejectedExecutionException) {
            // This removes the entry only if it still maps to this task, so a newer task already
            // stored under the same id is left alone.
            activeTasks.remove(requestId, task)
        }
    }

    private fun executeCatalogBootstrap(
        serverUrl: String,
        username: String,
        password: String,
        requestId: String,
    ): JSONObject {
        val server = parseServer(serverUrl)
        // Categories are fetched only after authentication succeeds. A failed login returns before
        // any category call.
        if (!requestAuthActive(server, username, password, requestId, "catalog-auth")) {
            return JSONObject()
                .put("ok", false)
                .put("error", "invalid_login")
                .put("detail", "Provider authentication is not active.")
        }
        val results = JSONObject().put("ok", true)
        var primaryError: Pair<String, String>? = null
        // Account details are optional; any failure here is ignored.
        try {
            val user = withPlayerApiReader(
                server = server,
                username = username,
                password = password,
                action = null,
                requestId = requestId,
                callName = "account-info",
                maxResponseBytes = 128_000,
            ) { parser -> readLimitedJsonValue(parser, JsonLimit(250, 64_000)) } as? JSONObject
            user?.optJSONObject("user_info")?.let { info ->
                results.put(
                    "userInfo",
                    JSONObject()
                        .put("status", info.optString("status"))
                        .put("exp_date", info.optString("exp_date"))
                        .put("created_at", info.optString("created_at"))
                        .put("max_connections", info.optString("max_connections"))
                        .put("active_cons", info.optString("active_cons")),
                )
            }
        } catch (_: Exception) {
        }
        val warnings = JSONObject()
        listOf(
            "liveCategories" to "get_live_categories",
            "vodCategories" to "get_vod_categories",
            "seriesCategories" to "get_series_categories",
        ).forEach { (resultName, action) ->
            try {
                results.put(
                    resultName,
                    withPlayerApiReader(
                        server = server,
                        username = username,
                        password = password,
                        action = action,
                        requestId = requestId,
                        callName = action,
                    ) { parser -> readCategoryArray(parser) },
                )
            } catch (error: Exception) {
                val safe = safeNetworkError(error)
                warnings.put(resultName, JSONObject().put("error", safe.first).put("detail", safe.second))
                // Only the first retryable network error is promoted to the top-level result.
                // Other failures appear only under "errors".
                if (primaryError == null && safe.first in RETRYABLE_NETWORK_ERRORS) {
                    primaryError = safe
                }
                // Each category key is always present, as an empty array on failure, so readers
                // need no null check.
                results.put(resultName, JSONArray())
            }
        }
        if (warnings.length() > 0) results.put("errors", warnings)
        // "ok" is switched to false after partial results are filled in, so callers still receive
        // any categories that loaded.
        primaryError?.let { safe ->
            results
                .put("ok", false)
                .put("error", safe.first)
                .put("detail", safe.second)
        }
        return results
    }

    private fun parseServer(serverUrl: String): HttpUrl {
        // toHttpUrlOrNull returns null for malformed input and for schemes other than http or
        // https. Surrounding whitespace is trimmed first.
        val server = serverUrl.trim().toHttpUrlOrNull()
            ?: throw IllegalArgumentException("Server URL must begin with http:// or https://.")
        if (server.scheme != "http" && server.scheme != "https") {
            throw IllegalArgumentException("Only HTTP and HTTPS provider URLs are supported.")
        }
        return server
    }
}
