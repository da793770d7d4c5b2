package tv.pelvara

import android.util.Base64
import android.util.Log
import android.webkit.WebView
import java.io.IOException
import java.io.InterruptedIOException
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.URLEncoder
import java.net.UnknownHostException
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import javax.net.ssl.SSLException
import okhttp3.Call
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

class ProviderDiagnosticBridge(
    private val webView: WebView,
    private val client: OkHttpClient,
    private val activeCalls: ConcurrentHashMap<String, Call>,
    private val cancelledRequests: ConcurrentHashMap.KeySetView<String, Boolean>,
    private val destroyed: AtomicBoolean
) {
    private class ProviderPayloadIOException(
        message: String,
        cause: Throwable? = null
    ) : IOException(message, cause)

    private class ProviderResponseException(
        val status: Int,
        message: String = "Provider API returned HTTP $status."
    ) : Exception(message)

    private fun executeRequest(
        serverUrl: String,
        username: String,
        password: String,
        requestId: String,
        startedAt: Long
    ): JSONObject {
        val server = serverUrl.trim().toHttpUrlOrNull()
        if (server == null) {
            return baseDiagnostic(elapsedSince(startedAt)).apply {
                put("error", "invalid_url")
                put("detail", "Server URL must begin with http:// or https://.")
            }
        }

        if (server.scheme != "http" && server.scheme != "https") {
            return baseDiagnostic(elapsedSince(startedAt)).apply {
                put("error", "invalid_url")
                put("detail", "Only HTTP and HTTPS provider URLs are supported.")
            }
        }

        val playlistUrl = buildEndpointUrl(server, "get.php")
            .addQueryParameter("username", username)
            .addQueryParameter("password", password)
            .addQueryParameter("type", "m3u_plus")
            .addQueryParameter("output", "ts")
            .build()
        val playerApiUrl = buildEndpointUrl(server, "player_api.php")
            .addQueryParameter("username", username)
            .addQueryParameter("password", password)
            .build()

        ensureRequestActive(requestId)
        val playlist = inspectEndpoint(
            url = playlistUrl,
            requestId = "$requestId-playlist",
            cancellationRequestId = requestId,
            username = username,
            password = password,
            accept = "application/x-mpegURL, application/vnd.apple.mpegURL, text/plain, */*"
        )

        ensureRequestActive(requestId)
        val playerApi = inspectEndpoint(
            url = playerApiUrl,
            requestId = "$requestId-player-api",
            cancellationRequestId = requestId,
            username = username,
            password = password,
            accept = "application/json, text/plain, */*"
        )
        var playerApiJsonValid = false
        val playerUserInfo = try {
            // The flag is set before optJSONObject, so a valid JSON object without user_info still
            // counts as valid JSON. Only the 64 KiB prefix is parsed, so a longer reply reads as
            // invalid.
            JSONObject(playerApi.bodyPrefix.trim()).also { playerApiJsonValid = true }
                .optJSONObject("user_info")
        } catch (e: Exception) {
            null
        }
        val userAuthValue = playerUserInfo?.opt("auth")
        val userStatus = playerUserInfo?.optString("status").orEmpty()
        /**
         * Either auth equal to 1 (number or string) or a status of "active" in any case is treated
         * as an active account.
         */
        val authActive = userAuthValue?.toString() == "1" ||
            userStatus.equals("active", ignoreCase = true)

        return baseDiagnostic(elapsedSince(startedAt)).apply {
            put("requestHost", safeHostWithPort(playlistUrl))
            put("requestPath", safePath(playlistUrl, username, password))
            // The fixed template shows the query shape without ever printing the real credentials.
            put("requestTemplate", "?username=[REDACTED]&password=[REDACTED]&type=m3u_plus&output=ts")
            put("httpStatus", playlist.httpStatus ?: JSONObject.NULL)
            put("contentType", playlist.contentType)
            put("extm3uDetected", playlist.bodyPrefix.trimStart().startsWith("#EXTM3U"))
            put("redirected", playlist.redirected)
            // redirectHost is JSON null rather than empty when no redirect happened, matching the
            // default in baseDiagnostic.
            put("redirectHost", if (playlist.redirected) playlist.finalUrl?.host else JSONObject.NULL)
            put("finalHost", playlist.finalUrl?.let(::safeHostWithPort).orEmpty())
            put("finalPath", playlist.finalUrl?.let { safePath(it, username, password) }.orEmpty())
            if (playlist.htmlPreview.isNotEmpty()) put("htmlPreview", playlist.htmlPreview)
            playlist.error?.let {
                put("error", it)
                put("detail", playlist.detail)
            }
            put("playerApiHttpStatus", playerApi.httpStatus ?: JSONObject.NULL)
            put("playerApiContentType", playerApi.contentType)
            put("playerApiValidJson", playerApiJsonValid)
            put("playerApiAuthActive", authActive)
            put("playerApiUserStatus", userStatus)
            put("playerApiRedirected", playerApi.redirected)
            put("playerApiFinalHost", playerApi.finalUrl?.let(::safeHostWithPort).orEmpty())
            put("playerApiFinalPath", playerApi.finalUrl?.let { safePath(it, username, password) }.orEmpty())
            if (playerApi.htmlPreview.isNotEmpty()) put("playerApiHtmlPreview", playerApi.htmlPreview)
            playerApi.error?.let { put("playerApiError", it) }
        }
    }

    private fun buildEndpointUrl(
        server: HttpUrl,
        endpoint: String
    ): HttpUrl.Builder {
        val apiEndpoints = setOf("get.php", "player_api.php")
        val prefixSegments = server.pathSegments
            .filter { it.isNotBlank() }
            .toMutableList()
        // A server path that already ends in an API endpoint keeps only its prefix.
        if (prefixSegments.lastOrNull()?.lowercase(Locale.ROOT) in apiEndpoints) {
            prefixSegments.removeAt(prefixSegments.lastIndex)
        }

        return server.newBuilder()
            .username("")
            .password("")
            .query(null)
            .fragment(null)
            .encodedPath("/")
            .apply {
                prefixSegments.forEach(::addPathSegment)
                addPathSegment(endpoint)
            }
    }

    private fun inspectEndpoint(
        url: HttpUrl,
        requestId: String,
        cancellationRequestId: String,
        username: String,
        password: String,
        accept: String
    ): EndpointDiagnostic {
        val request = Request.Builder()
            .url(url)
            .header("User-Agent", "Mozilla/5.0 PelvaraTV-Android/0.1")
            .header("Accept", accept)
            .get()
            .build()
        val call = client.newCall(request)
        // The check and the registration share one lock so a cancel sweep that walks activeCalls
        // either sees this call or has already marked the request cancelled; checking outside the
        // lock could register a call after the sweep and leave it running.
        synchronized(this) {
            if (destroyed.get() || cancelledRequests.contains(cancellationRequestId)) {
                call.cancel()
                throw InterruptedIOException("Provider request was cancelled.")
            }
            activeCalls[requestId] = call
        }

        try {
            // peekBody reads at most 64 KiB without consuming the body, so a large playlist is
            // never fully downloaded just to detect #EXTM3U or an HTML page.
            return call.execute().use { response ->
                val bodyPrefix = response.peekBody(64 * 1024L).string()
                val contentType = response.header("Content-Type").orEmpty()
                val trimmedPrefix = bodyPrefix.trimStart()
                val looksHtml = contentType.contains("text/html", ignoreCase = true) ||
                    trimmedPrefix.startsWith("<html", ignoreCase = true) ||
                    trimmedPrefix.startsWith("<!doctype", ignoreCase = true)
                EndpointDiagnostic(
                    httpStatus = response.code,
                    contentType = contentType,
                    bodyPrefix = bodyPrefix,
                    redirected = response.priorResponse != null,
                    finalUrl = response.request.url,
                    htmlPreview = if (looksHtml) sanitizeHtmlPreview(bodyPrefix, username, password) else "",
                    error = null,
                    detail = null
                )
            }
        } catch (error: Exception) {
            val safeError = safeNetworkError(error)
            return EndpointDiagnostic(
                httpStatus = null,
                contentType = "",
                bodyPrefix = "",
                redirected = false,
                finalUrl = null,
                htmlPreview = "",
                error = safeError.first,
                detail = safeError.second
            )
        } finally {
            // The call is removed in finally so a failed or cancelled request never stays in
            // activeCalls.
            activeCalls.remove(requestId)
        }
    }

    private fun sanitizeHtmlPreview(
        html: String,
        username: String,
        password: String
    ): String {
        // Redaction works on the first 2048 characters; the result is then cut to 240 after tags
        // and whitespace are collapsed. Both the raw and the URL-encoded form of each secret are
        // replaced.
        var text = html.take(2048)
        listOf(username, password).filter { it.isNotEmpty() }.forEach { secret ->
            text = text.replace(secret, "[REDACTED]")
            text = text.replace(URLEncoder.encode(secret, "UTF-8"), "[REDACTED]", ignoreCase = true)
        }
        return text
            .replace(Regex("""(?i)(username|password)=([^&\s"'<>]+)"""), "$1=[REDACTED]")
            .replace(Regex("""(?i)https?://[^\s"'<>]+""")) { it.value.substringBefore("?") }
            .replace(Regex("""(?is)<script[^>]*>.*?</script>"""), " ")
            .replace(Regex("""(?s)<[^>]+>"""), " ")
            .replace(Regex("""\s+"""), " ")
            .trim()
            .take(240)
    }

    private fun safeHostWithPort(url: HttpUrl): String {
        // The port is shown only when it differs from the scheme default. Example: https on 8443
        // gives "host:8443", https on 443 gives "host".
        val defaultPort = if (url.scheme == "https") 443 else 80
        return if (url.port == defaultPort) url.host else "${url.host}:${url.port}"
    }

    private fun safePath(
        url: HttpUrl,
        username: String,
        password: String
    ): String {
        var path = url.encodedPath
        // The path is searched for the raw secret strings, since some providers put credentials in
        // path segments after a redirect.
        if (username.isNotEmpty()) path = path.replace(username, "[REDACTED]")
        if (password.isNotEmpty()) path = path.replace(password, "[REDACTED]")
        return path
    }

    private fun safeNetworkError(error: Exception): Pair<String, String> {
        logNetworkError(error)
        // Order matters: the specific IOException subclasses must come before
        // InterruptedIOException and IOException, and SocketTimeoutException is itself an
        // InterruptedIOException, so it has to precede it to be reported as a timeout.
        return when (error) {
            is IllegalArgumentException -> "invalid_url" to "Provider URL or response was invalid."
            is ProviderResponseException -> "provider_response" to when {
                error.status > 0 -> "Provider API returned HTTP ${error.status}."
                else -> error.message ?: "Provider returned invalid JSON."
            }
            is ProviderPayloadIOException -> "provider_response" to (
                error.message ?: "Provider returned invalid JSON."
            )
            is UnknownHostException -> "dns_error" to "Provider host could not be resolved."
            is SocketTimeoutException -> "timeout" to "Provider did not respond in time."
            is SSLException -> "tls_error" to "Secure connection to provider failed."
            is ConnectException -> "connection_error" to "Could not connect to provider."
            is InterruptedIOException -> "cancelled" to "Android network request was cancelled."
            is IOException -> "network_error" to "Android network request failed."
            is IllegalStateException -> "provider_response" to "Provider returned invalid JSON."
            else -> "network_error" to "Android network request failed."
        }
    }

    private fun logNetworkError(error: Exception) {
        val cause = error.cause
            ?.let { " (cause ${it.javaClass.simpleName}: ${redactForLog(it.message)})" }
            .orEmpty()
        Log.w(
            "PelvaraProvider",
            "Provider request failed: ${error.javaClass.simpleName}: ${redactForLog(error.message)}$cause"
        )
    }

    /**
     * URLs are masked first so the host and IP rules do not leave fragments of a URL; key=value
     * pairs keep the key and separator and lose only the value.
     */
    private fun redactForLog(message: String?) = message
        ?.replace(Regex("""\b[a-zA-Z][a-zA-Z0-9+.-]*://[^\s"'<>)]+"""), "<url>")
        ?.replace(
            Regex("""(?i)\b(username|password|user|pass|token|api[_-]?key)(\s*[=:]\s*)[^&\s"',;)]+"""),
            "$1$2<redacted>"
        )
        ?.replace(Regex("""(?i)\b(?:[a-z0-9-]+\.)+[a-z]{2,}\b"""), "<host>")
        ?.replace(Regex("""\b\d{1,3}(?:\.\d{1,3}){3}(?::\d+)?\b"""), "<ip>")
        .orEmpty()

    /**
     * Every key is present with a neutral value so the page always gets the same shape, even for
     * the early invalid URL results.
     */
    private fun baseDiagnostic(elapsedMs: Long): JSONObject = JSONObject().apply {
        put("deviceInitiated", true)
        put("transport", "android-okhttp")
        put("requestHost", "")
        put("requestPath", "")
        put("requestTemplate", "")
        put("httpStatus", JSONObject.NULL)
        put("contentType", "")
        put("extm3uDetected", false)
        put("redirected", false)
        put("redirectHost", JSONObject.NULL)
        put("finalHost", "")
        put("finalPath", "")
        put("playerApiHttpStatus", JSONObject.NULL)
        put("playerApiContentType", "")
        put("playerApiValidJson", false)
        put("playerApiAuthActive", false)
        put("playerApiUserStatus", "")
        put("playerApiRedirected", false)
        put("playerApiFinalHost", "")
        put("playerApiFinalPath", "")
        put("elapsedMs", elapsedMs)
    }

    /**
     * startedAt must come from System.nanoTime; a wall clock time would give a meaningless
     * difference.
     */
    private fun elapsedSince(startedAt: Long): Long =
        TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startedAt)

    private fun deliver(requestId: String, result: JSONObject) {
        // A result for a cancelled request or a destroyed view is dropped before posting; the
        // posted block checks destroyed again because the view can be torn down before it runs.
        if (destroyed.get() || cancelledRequests.contains(requestId)) return
        val js = "window.__pelvaraNativeDiagnosticResult(" +
            "${JSONObject.quote(requestId)},$result)"
        webView.post {
            if (!destroyed.get()) {
                webView.evaluateJavascript(js, null)
            }
        }
    }

    // Blocks until the WebView has evaluated the batch, polling for cancellation and a 30 second deadline.
    private fun deliverCatalogBatch(
        requestId: String,
        sequence: Int,
        titles: JSONArray,
        complete: Boolean,
        runningCount: Int,
        error: String,
        detail: String,
        pageOffset: Int = 0,
        pageSize: Int = 0,
        hasMore: Boolean = false,
        nextOffset: Int = runningCount
    ) {
        ensureRequestActive(requestId)
        val payloadJson = titles.toString()
        // The titles are sent as Base64 so the JSON text is embedded in the script as a plain
        // quoted string, with no quotes, backslashes or line separators of its own to escape.
        val encodedPayload = Base64.encodeToString(
            payloadJson.toByteArray(Charsets.UTF_8),
            Base64.NO_WRAP
        )
        val js = "window.__pelvaraNativeCatalogBatch(" +
            "${JSONObject.quote(requestId)},$sequence,${JSONObject.quote(encodedPayload)}," +
            "$complete,$runningCount,${JSONObject.quote(error)}," +
            "${JSONObject.quote(detail)},$pageOffset,$pageSize,$hasMore,$nextOffset)"
        // The latch is released on every path of the posted block: after evaluation, when
        // destroyed, or when evaluateJavascript throws, so the waiting thread never depends on the
        // callback alone.
        val completed = CountDownLatch(1)
        val failure = AtomicReference<Exception?>()
        val accepted = webView.post {
            if (destroyed.get()) {
                completed.countDown()
                return@post
            }
            try {
                webView.evaluateJavascript(js) { completed.countDown() }
            } catch (error: Exception) {
                failure.set(error)
                completed.countDown()
            }
        }
        // post returns false when the view's message queue no longer accepts work; waiting on the
        // latch then would only end by the deadline.
        if (!accepted) throw InterruptedIOException("WebView stopped accepting work.")

        val deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(30)
        // Waiting in 250 ms slices lets cancellation or destruction end the wait within about a
        // quarter second instead of holding the thread for the full 30 second deadline.
        while (!completed.await(250, TimeUnit.MILLISECONDS)) {
            ensureRequestActive(requestId)
            if (System.nanoTime() >= deadline) {
                throw SocketTimeoutException("WebView delivery timed out.")
            }
        }
        // A failure raised on the UI thread is rethrown here on the caller's thread so it reaches
        // the same error handling as a network failure.
        failure.get()?.let { throw it }
        ensureRequestActive(requestId)
    }
}
