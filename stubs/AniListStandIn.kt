// Stand-in for the AniList GraphQL server, for the tests and the example only (the real server can't be reached
// here). It answers the documents AniListClient sends from the anime, users and list entries of a JSON data file,
// on 127.0.0.1 at a free port; list edits live in memory for the stand-in's lifetime.
package com.melderia.media.stubs

import java.io.Closeable
import java.io.File
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest

class AniListStandIn(dataFile: File) : Closeable {
    private val data = Json.parseToJsonElement(dataFile.readText()).jsonObject
    private val media = data.getValue("media").jsonArray.map { it.jsonObject }.associateBy { it.int("id") }
    private val users = data.getValue("users").jsonArray.map { it.jsonObject }
    private val entries = data.getValue("entries").jsonArray.map { it.jsonObject }.toMutableList()

    val server = standInServer(::answer)

    /** The GraphQL endpoint, to hand to AniListClient as its apiUrl. */
    val url: String get() = server.url("/").toString()

    @Synchronized
    private fun answer(request: RecordedRequest): MockResponse {
        val body = Json.parseToJsonElement(request.body.readUtf8()).jsonObject
        val vars = body["variables"] as? JsonObject ?: JsonObject(emptyMap())
        // Only the first root field the regex finds is read, and the rest of the document is never
        // parsed or validated, unlike a GraphQL server, which checks the whole document and
        // answers every root field in it.
        val root = ROOT.find(body.getValue("query").jsonPrimitive.content)?.groupValues?.get(1)
            ?: return MockResponse().setResponseCode(400)
        val user = users.firstOrNull { request.getHeader("Authorization") == "Bearer ${it.str("token")}" }
        if (root in SIGNED_IN && user == null) return MockResponse().setResponseCode(401)
        val uid = user?.int("id")
        val result: JsonElement = when (root) {
            "Viewer" -> buildJsonObject {
                put("id", user!!.int("id")); put("name", user.str("name"))
                put("avatar", buildJsonObject { put("medium", user.str("avatar")) })
                put("mediaListOptions", buildJsonObject { put("scoreFormat", user.str("scoreFormat")) })
            }
            "Page" -> {
                val words = vars.str("search").orEmpty().lowercase().split(' ').filter { it.isNotEmpty() }
                val hits = media.values.filter { m ->
                    m.str("type") == "ANIME" && words.all { w -> titles(m).any { w in it.lowercase() } }
                }
                buildJsonObject { put("media", JsonArray(hits.take(vars.int("perPage") ?: 50).map { view(it, uid) })) }
            }
            "Media" -> media[vars.int("id")]?.takeIf { it.str("type") == "ANIME" }?.let { view(it, uid, relations = true) } ?: JsonNull
            "MediaListCollection" -> {
                val listed = entries.filter { it.int("userId") == vars.int("userId") && it.str("status") == vars.str("status") }
                val withMedia = listed.map { JsonObject(it + ("media" to view(media.getValue(it.int("mediaId")), null))) }
                buildJsonObject { put("lists", JsonArray(listOf(buildJsonObject { put("entries", JsonArray(withMedia)) }))) }
            }
            "SaveMediaListEntry" -> {
                val old = entries.firstOrNull { it.int("userId") == uid && it.int("mediaId") == vars.int("mediaId") }
                val base = old ?: buildJsonObject {
                    put("id", (entries.maxOfOrNull { it.int("id") ?: 0 } ?: 0) + 1); put("userId", uid)
                    put("score", 0); put("progress", 0); put("repeat", 0)
                }
                JsonObject(base + vars).also { saved -> entries.remove(old); entries += saved }
            }
            else -> buildJsonObject { put("deleted", entries.removeIf { it.int("userId") == uid && it.int("id") == vars.int("id") }) }
        }
        val answer = buildJsonObject { put("data", buildJsonObject { put(root, result) }) }
        return MockResponse().setHeader("Content-Type", "application/json").setBody(answer.toString())
    }

    /** A media as AniList shows it: the caller's own list entry, and its relation edges when asked for. */
    private fun view(m: JsonObject, uid: Int?, relations: Boolean = false): JsonObject {
        // Every stored field of the media is sent back whatever the query selects, unlike a
        // GraphQL server, which returns only the fields the query asks for.
        val out = m.toMutableMap()
        out.remove("relations")
        out["mediaListEntry"] = entries.firstOrNull { uid != null && it.int("userId") == uid && it.int("mediaId") == m.int("id") } ?: JsonNull
        if (relations) out["relations"] = buildJsonObject {
            put("edges", JsonArray(m.getValue("relations").jsonArray.map { r ->
                val node = media.getValue(r.jsonObject.int("id")) - "relations"
                buildJsonObject { put("relationType", r.jsonObject.str("relationType")); put("node", JsonObject(node)) }
            }))
        }
        return JsonObject(out)
    }

    private fun titles(m: JsonObject): List<String> =
        (m.getValue("title").jsonObject.values + m.getValue("synonyms").jsonArray)
            .mapNotNull { (it as? JsonPrimitive)?.takeIf { p -> p.isString }?.content }

    override fun close() = server.shutdown()

    private companion object {
        val ROOT = Regex("""\b(Viewer|Page|Media|MediaListCollection|SaveMediaListEntry|DeleteMediaListEntry)\s*[({]""")
        val SIGNED_IN = setOf("Viewer", "MediaListCollection", "SaveMediaListEntry", "DeleteMediaListEntry")

        fun JsonObject.int(key: String): Int? = (this[key] as? JsonPrimitive)?.intOrNull
    }
}
