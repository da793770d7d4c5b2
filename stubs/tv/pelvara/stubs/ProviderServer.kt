// Stands in for the user's IPTV provider (an Xtream-style panel): an HTTP server on 127.0.0.1 that
// answers player_api.php, get.php (M3U), xmltv.php, the /live/ /movie/ /series/ /timeshift/ stream
// addresses and /images/ from a data folder, read again on every request:
//   accounts.json    [{"username","password","status":"Active",...}]  (each becomes user_info)
//   categories.json  {"live":[{"category_id","category_name"}],"vod":[...],"series":[...]}
//   streams.json     {"live":[{"stream_id","num","name","category_id","epg_channel_id",...}],
//                     "vod":[{"stream_id","name","category_id","container_extension","info":{...},...}]}
//   series.json      [{"series_id","name","category_id","info":{...},"seasons":[...],"episodes":{"1":[...]}}]
//   guide.json       [{"channel","title","description","start","stop"}]  (epoch seconds)
//   media/<id>.<ext> stream files (served with byte ranges), images/<name> posters
// "{base}" in any data file reads as the server's own address. Start (prints the address, serves
// until stopped):
//   mvn -B -q -o test -Dtest=ProviderServerRun -Dprovider.data=<data folder> [-Dprovider.port=<port>]
package tv.pelvara.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.io.RandomAccessFile
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.text.SimpleDateFormat
import java.util.Base64
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

class ProviderServer(private val data: File, port: Int = 0) : AutoCloseable {
  private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
  val url: String get() = "http://127.0.0.1:${server.address.port}"
  /** Each request as "path" or "path?action=…", oldest first. */
  val requests = CopyOnWriteArrayList<String>()

  private val threads = Executors.newCachedThreadPool()

  init {
    server.executor = threads
    server.createContext("/") { exchange -> exchange.use { answer(it) } }
    server.start()
  }

  override fun close() {
    server.stop(0)
    threads.shutdownNow()
  }

  private fun answer(exchange: HttpExchange) {
    val path = exchange.requestURI.path
    val query = exchange.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }
      .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
    requests += path + (query["action"]?.let { "?action=$it" } ?: "")
    val segments = path.split('/').filter { it.isNotEmpty() }
    when {
      path == "/player_api.php" -> playerApi(exchange, query)
      path == "/get.php" || path == "/xmltv.php" -> {
        val account = account(query["username"], query["password"])
        val output = query["output"] ?: "ts"
        val formats = account?.optJSONArray("allowed_output_formats")?.let { f -> (0 until f.length()).map { f.getString(it) } }
        if (account == null || !active(account) || (path == "/get.php" && formats != null && output !in formats)) return send(exchange, 401, "text/plain", "")
        if (path == "/get.php") send(exchange, 200, "audio/x-mpegurl", playlist(query["username"]!!, query["password"]!!, output))
        else send(exchange, 200, "application/xml", guide())
      }
      segments.firstOrNull() == "images" -> file(exchange, File(data, "images/" + segments.drop(1).joinToString("/")))
      segments.firstOrNull() in setOf("live", "movie", "series", "timeshift") && segments.size >= 4 -> {
        val account = account(segments[1], segments[2])
        if (account == null || !active(account)) return send(exchange, 401, "text/plain", "")
        // A live address here serves a stored file whole, with its length and byte ranges, so the
        // channel ends and has a length to seek in, unlike a live channel sent without end.
        file(exchange, File(data, "media/" + segments.last()))
      }
      else -> send(exchange, 404, "text/plain", "")
    }
  }

  private fun playerApi(exchange: HttpExchange, query: Map<String, String>) {
    val account = account(query["username"], query["password"])
    val action = query["action"]
    if (account == null || !active(account)) {
      val info = JSONObject().put("auth", 0)
      if (account != null) info.put("status", account.optString("status"))
      return json(exchange, JSONObject().put("user_info", info))
    }
    val categoryId = query["category_id"]
    fun listed(rows: JSONArray, vararg dropped: String) = JSONArray().apply {
      rows.objects().filter { categoryId == null || it.optString("category_id") == categoryId }
        .forEach { row -> put(JSONObject(row.toString()).apply { dropped.forEach { remove(it) } }) }
    }
    val streams = read("streams.json", JSONObject())
    val categories = read("categories.json", JSONObject())
    val series = read("series.json", JSONArray())
    when (action) {
      null -> {
        val now = System.currentTimeMillis()
        json(exchange, JSONObject()
          .put("user_info", JSONObject(account.toString()).put("auth", 1).apply { if (!has("active_cons")) put("active_cons", "0") })
          .put("server_info", JSONObject().put("url", "127.0.0.1").put("port", server.address.port.toString())
            .put("server_protocol", "http").put("timezone", "UTC")
            .put("timestamp_now", now / 1000).put("time_now", format("yyyy-MM-dd HH:mm:ss", now / 1000))))
      }
      "get_live_categories" -> json(exchange, categories.optJSONArray("live") ?: JSONArray())
      "get_vod_categories" -> json(exchange, categories.optJSONArray("vod") ?: JSONArray())
      "get_series_categories" -> json(exchange, categories.optJSONArray("series") ?: JSONArray())
      "get_live_streams" -> json(exchange, listed(streams.optJSONArray("live") ?: JSONArray()))
      "get_vod_streams" -> json(exchange, listed(streams.optJSONArray("vod") ?: JSONArray(), "info"))
      "get_series" -> json(exchange, listed(series, "info", "seasons", "episodes"))
      "get_vod_info" -> {
        val movie = (streams.optJSONArray("vod") ?: JSONArray()).objects().firstOrNull { it.optString("stream_id") == query["vod_id"] }
          ?: return json(exchange, JSONArray())
        json(exchange, JSONObject().put("info", movie.optJSONObject("info") ?: JSONObject())
          .put("movie_data", JSONObject(movie.toString()).apply { remove("info") }))
      }
      "get_series_info" -> {
        val show = series.objects().firstOrNull { it.optString("series_id") == query["series_id"] } ?: return json(exchange, JSONArray())
        json(exchange, JSONObject().put("seasons", show.optJSONArray("seasons") ?: JSONArray())
          .put("info", show.optJSONObject("info") ?: JSONObject()).put("episodes", show.optJSONObject("episodes") ?: JSONObject()))
      }
      "get_short_epg", "get_simple_data_table" -> {
        val channel = (streams.optJSONArray("live") ?: JSONArray()).objects()
          .firstOrNull { it.optString("stream_id") == query["stream_id"] }?.optString("epg_channel_id").orEmpty()
        val now = System.currentTimeMillis() / 1000
        var listings = read("guide.json", JSONArray()).objects()
          .filter { channel.isNotEmpty() && it.optString("channel").equals(channel, ignoreCase = true) }.sortedBy { it.optLong("start") }
        if (action == "get_short_epg") listings = listings.filter { it.optLong("stop") > now }.take(query["limit"]?.toIntOrNull() ?: 4)
        json(exchange, JSONObject().put("epg_listings", JSONArray().apply {
          listings.forEachIndexed { i, p ->
            val start = p.optLong("start")
            val stop = p.optLong("stop")
            put(JSONObject().put("id", "$i").put("epg_id", "$i").put("channel_id", channel).put("lang", "")
              .put("title", base64(p.optString("title"))).put("description", base64(p.optString("description")))
              .put("start", format("yyyy-MM-dd HH:mm:ss", start)).put("end", format("yyyy-MM-dd HH:mm:ss", stop))
              .put("start_timestamp", "$start").put("stop_timestamp", "$stop")
              .apply { if (action == "get_simple_data_table") put("now_playing", if (now in start until stop) 1 else 0).put("has_archive", 0) })
          }
        }))
      }
      else -> send(exchange, 400, "text/plain", "")
    }
  }

  private fun playlist(username: String, password: String, output: String): String {
    val groups = read("categories.json", JSONObject())
    fun group(kind: String, id: String) =
      groups.optJSONArray(kind)?.objects()?.firstOrNull { it.optString("category_id") == id }?.optString("category_name").orEmpty()
    val streams = read("streams.json", JSONObject())
    val out = StringBuilder("#EXTM3U\n")
    fun entry(row: JSONObject, kind: String, address: String) = out.append("#EXTINF:-1 tvg-id=\"${row.optString("epg_channel_id")}\" ")
      .append("tvg-name=\"${row.optString("name")}\" tvg-logo=\"${row.optString(if (kind == "series") "cover" else "stream_icon")}\" ")
      .append("group-title=\"${group(kind, row.optString("category_id"))}\",${row.optString("name")}\n$url/$address\n")
    streams.optJSONArray("live")?.objects()?.forEach { entry(it, "live", "live/$username/$password/${it.optString("stream_id")}.$output") }
    streams.optJSONArray("vod")?.objects()?.forEach {
      entry(it, "vod", "movie/$username/$password/${it.optString("stream_id")}.${it.optString("container_extension", "mp4")}")
    }
    read("series.json", JSONArray()).objects().forEach { show ->
      show.optJSONObject("episodes")?.let { seasons -> seasons.keys().forEach { season ->
        seasons.getJSONArray(season).objects().forEach {
          entry(show, "series", "series/$username/$password/${it.optString("id")}.${it.optString("container_extension", "mp4")}")
        }
      } }
    }
    return out.toString()
  }

  private fun guide(): String {
    fun xml(text: String) = text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
    val out = StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<tv generator-info-name=\"ProviderServer\">\n")
    read("streams.json", JSONObject()).optJSONArray("live")?.objects()?.filter { it.optString("epg_channel_id").isNotEmpty() }?.forEach {
      out.append("<channel id=\"${xml(it.optString("epg_channel_id"))}\"><display-name>${xml(it.optString("name"))}</display-name></channel>\n")
    }
    read("guide.json", JSONArray()).objects().forEach {
      out.append("<programme start=\"${format("yyyyMMddHHmmss Z", it.optLong("start"))}\" stop=\"${format("yyyyMMddHHmmss Z", it.optLong("stop"))}\" ")
        .append("channel=\"${xml(it.optString("channel"))}\"><title>${xml(it.optString("title"))}</title>")
        .append("<desc>${xml(it.optString("description"))}</desc></programme>\n")
    }
    return out.append("</tv>\n").toString()
  }

  /** A file, whole or the byte range asked for. */
  private fun file(exchange: HttpExchange, file: File) {
    if (!file.isFile || !file.canonicalPath.startsWith(data.canonicalPath)) return send(exchange, 404, "text/plain", "")
    val length = file.length()
    val type = TYPES[file.extension.lowercase()] ?: "application/octet-stream"
    exchange.responseHeaders.add("Accept-Ranges", "bytes")
    val range = Regex("bytes=(\\d*)-(\\d*)").matchEntire(exchange.requestHeaders.getFirst("Range").orEmpty())
    var from = 0L
    var to = length - 1
    if (range != null) {
      val (a, b) = range.destructured
      if (a.isEmpty()) from = length - b.toLong() else { from = a.toLong(); if (b.isNotEmpty()) to = minOf(b.toLong(), to) }
      if (from < 0 || from > to) {
        exchange.responseHeaders.add("Content-Range", "bytes */$length")
        return send(exchange, 416, "text/plain", "")
      }
      exchange.responseHeaders.add("Content-Range", "bytes $from-$to/$length")
    }
    exchange.responseHeaders.add("Content-Type", type)
    exchange.sendResponseHeaders(if (range != null) 206 else 200, to - from + 1)
    RandomAccessFile(file, "r").use { input ->
      input.seek(from)
      val buffer = ByteArray(64 * 1024)
      var left = to - from + 1
      while (left > 0) {
        val n = input.read(buffer, 0, minOf(left, buffer.size.toLong()).toInt())
        if (n < 0) break
        exchange.responseBody.write(buffer, 0, n)
        left -= n
      }
    }
  }

  private fun account(username: String?, password: String?): JSONObject? =
    read("accounts.json", JSONArray()).objects().firstOrNull { it.optString("username") == username && it.optString("password") == password }

  private fun active(account: JSONObject) = account.optString("status", "Active").equals("Active", ignoreCase = true)

  @Suppress("UNCHECKED_CAST")
  private fun <T> read(name: String, empty: T): T {
    val file = File(data, name)
    if (!file.isFile) return empty
    val text = file.readText().replace("{base}", url)
    return (if (empty is JSONArray) JSONArray(text) else JSONObject(text)) as T
  }

  private fun json(exchange: HttpExchange, value: Any) = send(exchange, 200, "application/json", value.toString())

  private fun send(exchange: HttpExchange, status: Int, type: String, body: String) {
    val bytes = body.toByteArray()
    exchange.responseHeaders.add("Content-Type", "$type; charset=utf-8")
    exchange.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
    if (bytes.isNotEmpty()) exchange.responseBody.write(bytes)
  }

  private companion object {
    val TYPES = mapOf("ts" to "video/mp2t", "mp4" to "video/mp4", "mkv" to "video/x-matroska", "m3u8" to "application/vnd.apple.mpegurl",
      "png" to "image/png", "jpg" to "image/jpeg", "jpeg" to "image/jpeg", "gif" to "image/gif", "webp" to "image/webp")
    fun JSONArray.objects() = (0 until length()).mapNotNull { optJSONObject(it) }
    fun base64(text: String): String = Base64.getEncoder().encodeToString(text.toByteArray())
    fun format(pattern: String, seconds: Long): String =
      SimpleDateFormat(pattern, Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date(seconds * 1000))
  }
}

/** The start command's entry: surefire runs it as a test that serves until stopped. */
class ProviderServerRun {
  @org.junit.Test fun serve() = main(arrayOf(System.getProperty("provider.data").orEmpty(), System.getProperty("provider.port", "0")))
}

fun main(args: Array<String>) {
  require(args.firstOrNull().orEmpty().isNotEmpty()) { "usage: ProviderServer <data folder> [port]" }
  val server = ProviderServer(File(args[0]).absoluteFile, args.getOrNull(1)?.toInt() ?: 0)
  println("Provider stand-in serving ${args[0]} at ${server.url}")
  Thread.currentThread().join()
}
