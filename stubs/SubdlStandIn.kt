// Stand-in for the Subdl API and its download host, for the tests and the example only (the real servers can't be
// reached here). It searches the subtitles of a JSON data file and serves each one's url as a ZIP built at request
// time from that entry's files, on 127.0.0.1 at a free port.
package com.melderia.media.stubs

import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer

class SubdlStandIn(dataFile: File) : Closeable {
    private val data = Json.parseToJsonElement(dataFile.readText()).jsonObject
    private val apiKey = data.str("apiKey")
    private val subtitles = data.getValue("subtitles").jsonArray.map { it.jsonObject }

    val server = standInServer(::answer)

    /** The API base, to hand to SubtitleSearchClient as its subdlApiBaseUrl. */
    val apiUrl: String get() = server.url("/api/v1").toString()

    /** The download host, to hand to SubtitleSearchClient as its subdlDownloadBaseUrl. */
    val downloadUrl: String get() = server.url("/").toString()

    private fun answer(request: RecordedRequest): MockResponse {
        val url = request.requestUrl!!
        if (url.encodedPath == "/api/v1/subtitles") {
            if (url.queryParameter("api_key") != apiKey) return MockResponse().setResponseCode(403)
                .setBody("""{"status":false,"error":"invalid api_key"}""")
            val words = url.queryParameter("film_name").orEmpty().lowercase().split(' ').filter { it.isNotEmpty() }
            val hits = subtitles.filter { s ->
                words.all { it in s.str("film").orEmpty().lowercase() } &&
                    url.queryParameter("languages").let { it == null || s.str("lang").orEmpty().uppercase() in it.split(',') } &&
                    url.queryParameter("season_number").let { it == null || s["season"].toString() == it } &&
                    url.queryParameter("episode_number").let { it == null || s["episode"].toString() == it }
            }
            val answer = buildJsonObject {
                put("status", true)
                put("subtitles", JsonArray(hits.map { s -> JsonObject(s.filterKeys { it in LISTED }) }))
            }
            return MockResponse().setHeader("Content-Type", "application/json").setBody(answer.toString())
        }
        val sub = subtitles.firstOrNull { it.str("url") == url.encodedPath } ?: return MockResponse().setResponseCode(404)
        val zip = ByteArrayOutputStream()
        ZipOutputStream(zip).use { out ->
            sub.getValue("files").jsonArray.forEach { f ->
                out.putNextEntry(ZipEntry(f.jsonObject.str("name")))
                out.write(f.jsonObject.str("text").orEmpty().toByteArray())
                out.closeEntry()
            }
        }
        return MockResponse().setHeader("Content-Type", "application/zip").setBody(Buffer().write(zip.toByteArray()))
    }

    override fun close() = server.shutdown()

    private companion object {
        val LISTED = setOf("name", "release_name", "url", "lang", "hi", "downloads_count")
    }
}
