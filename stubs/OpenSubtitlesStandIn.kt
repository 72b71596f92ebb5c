// Stand-in for the OpenSubtitles REST API, for the tests and the example only (the real server can't be reached
// here). It answers login, search and download from the users and subtitles of a JSON data file, on 127.0.0.1 at
// a free port, and serves each download link itself.
package com.melderia.media.stubs

import java.io.Closeable
import java.io.File
import java.util.UUID
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest

class OpenSubtitlesStandIn(dataFile: File) : Closeable {
    private val data = Json.parseToJsonElement(dataFile.readText()).jsonObject
    private val apiKey = data.str("apiKey")
    private val users = data.getValue("users").jsonArray.map { it.jsonObject }
    private val subtitles = data.getValue("subtitles").jsonArray.map { it.jsonObject }
    private val tokens = mutableSetOf<String>()

    val server = standInServer(::answer)

    /** The API base, to hand to SubtitleSearchClient as its openSubtitlesBaseUrl. */
    val url: String get() = server.url("/api/v1").toString()

    @Synchronized
    private fun answer(request: RecordedRequest): MockResponse {
        val url = request.requestUrl!!
        if (url.encodedPath.startsWith("/file/")) {
            val sub = subtitles.firstOrNull { it.long("fileId").toString() == url.pathSegments.last() }
            return sub?.let { MockResponse().setBody(it.str("text").orEmpty()) } ?: MockResponse().setResponseCode(404)
        }
        if (request.getHeader("Api-Key") != apiKey) return message(403, "Invalid API key")
        val body = request.body.readUtf8().takeIf { it.isNotEmpty() }?.let { Json.parseToJsonElement(it).jsonObject }
        return when (url.encodedPath.removePrefix("/api/v1")) {
            "/login" -> {
                val known = users.any { it.str("username") == body?.str("username") && it.str("password") == body?.str("password") }
                if (!known) return message(401, "Invalid username/password")
                json(buildJsonObject { put("token", UUID.randomUUID().toString().also { tokens += it }) })
            }
            "/subtitles" -> {
                val hash = url.queryParameter("moviehash")
                val words = url.queryParameter("query").orEmpty().lowercase().split(' ').filter { it.isNotEmpty() }
                val hits = subtitles.filter { s ->
                    val byName = words.isNotEmpty() && words.all { it in s.str("title").orEmpty().lowercase() }
                    (byName || (hash != null && s.str("moviehash") == hash)) &&
                        url.queryParameter("languages").let { it == null || s.str("language") in it.split(',') } &&
                        url.queryParameter("season_number").let { it == null || s["season"].toString() == it } &&
                        url.queryParameter("episode_number").let { it == null || s["episode"].toString() == it }
                }
                // The real OpenSubtitles search answer also carries paging fields (total_pages,
                // total_count, per_page, page) and splits long result lists across pages. This
                // stub returns every hit in a single data array with none of those fields, so a
                // client that follows pages only ever sees this one.
                json(buildJsonObject {
                    put("data", JsonArray(hits.map { s ->
                        buildJsonObject {
                            put("id", s.long("fileId").toString())
                            put("attributes", buildJsonObject {
                                put("language", s.str("language")); put("release", s.str("release"))
                                // hearing_impaired is always false here, whereas the real API
                                // reports each subtitle's own flag, so a filter on that attribute
                                // never excludes anything against this stub.
                                put("download_count", s.long("downloads")); put("hearing_impaired", false)
                                put("moviehash_match", hash != null && s.str("moviehash") == hash)
                                put("files", JsonArray(listOf(buildJsonObject {
                                    put("file_id", s.long("fileId")); put("file_name", s.str("fileName"))
                                })))
                            })
                        }
                    }))
                })
            }
            "/download" -> {
                val sub = subtitles.firstOrNull { it.long("fileId") == body?.long("file_id") }
                    ?: return message(404, "File not found")
                json(buildJsonObject {
                    put("link", server.url("/file/${sub.long("fileId")}").toString()); put("file_name", sub.str("fileName"))
                })
            }
            else -> message(404, "Not found")
        }
    }

    private fun json(body: JsonObject) = MockResponse().setHeader("Content-Type", "application/json").setBody(body.toString())
    private fun message(code: Int, text: String) = json(buildJsonObject { put("message", text) }).setResponseCode(code)

    override fun close() = server.shutdown()

    private companion object {
        fun JsonObject.long(key: String): Long? = (this[key] as? JsonPrimitive)?.longOrNull
    }
}
