package com.melderia.media.anilist

import com.melderia.media.MediaSourceException
import com.melderia.media.SharedHttp
import java.io.IOException
import java.net.URLDecoder
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.put
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * GraphQL client for the AniList public API (`https://graphql.anilist.co`).
 * Unless an OkHttpClient is passed in, one is derived from the shared base client with its own
 * timeouts. Authenticated reads/writes attach `Authorization: Bearer <token>`; on a rejected
 * token (HTTP 401) the client clears [tokens] and fires [onExpired].
 *
 * Every parse function is tolerant of missing/extra fields: AniList returns `null` for any
 * field the user hasn't filled in (e.g. `startedAt.day`). `ignoreUnknownKeys = true` plus
 * defensive `?.content` / `?.int` accessors mean a surprise field can never crash us.
 */
class AniListClient(
    private val clientId: String,
    http: OkHttpClient? = null,
    private val authUrl: String = "https://anilist.co/api/v2/oauth/authorize",
    private val apiUrl: String = "https://graphql.anilist.co",
    private val now: () -> Long = { System.currentTimeMillis() },
) : AniListCatalog {
    // The 10 s connect and 25 s read timeouts apply only when no client is injected.
    private val http: OkHttpClient = http ?: SharedHttp.base.newBuilder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(25, TimeUnit.SECONDS)
        .build()
    private val json = Json { ignoreUnknownKeys = true }

    /** The current session tokens; null = signed out. */
    @Volatile
    var tokens: AniListTokens? = null

    /** Fires when a token is rejected (HTTP 401). */
    @Volatile
    var onExpired: () -> Unit = {}

    // A blank client id means the implicit flow cannot be started.
    val configured: Boolean get() = clientId.isNotBlank()

    /** The user-facing authorize page, with response_type=token for the implicit flow. */
    fun authorizeUrl(): String =
        authUrl.toHttpUrl().newBuilder()
            .addQueryParameter("client_id", clientId)
            .addQueryParameter("response_type", "token")
            .build()
            .toString()

    /**
     * Parse the OAuth redirect after the user authorizes. The implicit-flow redirect carries the
     * token in the fragment (`access_token=...&token_type=Bearer&expires_in=...`).
     * The full URL, the part after `?`, or the fragment alone (no leading `#`) are all accepted.
     * Returns the parsed [AniListTokens] (with `expiresAt` = now + expires_in) or `null` if the
     * fragment doesn't contain an `access_token`.
     */
    fun parseFragment(fragment: String): AniListTokens? {
        val raw = run {
            val trimmed = fragment.trim()
            when {
                // The fragment wins over the query when both exist. For example,
                // "…/anilist-callback?x=1#access_token=abc" yields "access_token=abc".
                trimmed.contains('#') -> trimmed.substringAfter('#')
                trimmed.contains('?') -> trimmed.substringAfter('?')
                else -> trimmed
            }
        }
        if (raw.isEmpty()) return null
        val params = raw.split('&').mapNotNull { pair ->
            val i = pair.indexOf('=')
            // Pairs with no '=' or an empty key are dropped. An empty value is kept, and a blank
            // access_token is rejected below.
            if (i <= 0) null
            else pair.substring(0, i) to URLDecoder.decode(pair.substring(i + 1), "UTF-8")
        }.toMap()
        val token = params["access_token"]?.takeIf { it.isNotBlank() } ?: return null
        // A missing or non-numeric expires_in falls back to one year.
        val expiresIn = params["expires_in"]?.toLongOrNull() ?: DEFAULT_EXPIRES_SECONDS
        // expires_in is in seconds and expiresAt is in milliseconds. For example, now = 1_000_000
        // and expires_in = 3600 give 1_000_000 + 3_600_000 = 4_600_000.
        return AniListTokens(token, now() + expiresIn * 1000L)
    }

    /** The signed-in viewer; needs a token. The Viewer query also returns the user's preferred
     * score format, which we keep on the [AniListAccount]. */
    suspend fun viewer(): AniListAccount {
        // The token is captured before the query so the returned account holds the token that was
        // current at the start.
        val t = tokens ?: throw signedOut()
        val data = graphql(VIEWER_QUERY, buildJsonObject {}, auth = true)
        val v = data["Viewer"]?.asObjectOrNull() ?: throw MediaSourceException("AniList did not return viewer profile")
        // A missing id becomes 0 rather than failing the sign-in.
        val id = v.int("id") ?: 0
        val name = v.str("name") ?: "AniList user"
        val avatar = v["avatar"]?.asObjectOrNull()?.str("medium")
        val scoreFormat = v["mediaListOptions"]?.asObjectOrNull()?.str("scoreFormat") ?: AniListScoreFormat.POINT_10.api
        return AniListAccount(t, id, name, avatar, scoreFormat)
    }

    /** Anime matching [query], up to [limit]; empty for a too-short query. */
    suspend fun search(query: String, limit: Int = SEARCH_LIMIT): List<AniListAnime> {
        val q = query.trim()
        // Queries under two characters after trimming never reach the network.
        if (q.length < 2) return emptyList()
        val vars = buildJsonObject {
            put("search", q)
            // The page size is clamped into 1..50. For example, 200 becomes 50 and 0 becomes 1.
            put("perPage", limit.coerceIn(1, 50))
        }
        val data = graphql(SEARCH_QUERY, vars, auth = false)
        val media = data["Page"]?.asObjectOrNull()?.get("media")?.asArrayOrNull() ?: return emptyList()
        return media.mapNotNull { (it as? JsonObject)?.parseMedia() }
    }

    override suspend fun search(query: String): List<AniListAnime> = search(query, SEARCH_LIMIT)

    /** A single anime by AniList id. */
    override suspend fun anime(id: Int): AniListAnime {
        val vars = buildJsonObject { put("id", id) }
        val data = graphql(DETAIL_QUERY, vars, auth = false)
        // A null Media is reported with status 404 so callers can treat it like an HTTP not-found.
        val obj = data["Media"]?.asObjectOrNull() ?: throw MediaSourceException("Anime $id not found on AniList", httpStatus = 404)
        return obj.parseMedia() ?: throw MediaSourceException("Invalid AniList media response")
    }

    /** A user's list for one [status] (e.g. CURRENT), flattened across the lists returned. */
    suspend fun myList(userId: Int, status: AniListStatus): List<AniListAnime> {
        val vars = buildJsonObject {
            put("userId", userId)
            put("status", status.api)
        }
        val data = graphql(MY_LIST_QUERY, vars, auth = true)
        val lists = data["MediaListCollection"]?.asObjectOrNull()?.get("lists")?.asArrayOrNull() ?: return emptyList()
        val out = ArrayList<AniListAnime>()
        for (listEl in lists) {
            val entries = (listEl as? JsonObject)?.get("entries")?.asArrayOrNull() ?: continue
            for (entryEl in entries) {
                val e = entryEl as? JsonObject ?: continue
                val mediaObj = e["media"]?.asObjectOrNull() ?: continue
                val parsed = mediaObj.parseMedia() ?: continue
                // The list status comes from the outer entry object, because MY_LIST_QUERY does
                // not request mediaListEntry on the nested media.
                out.add(parsed.copy(listEntry = e.parseEntry()))
            }
        }
        return out
    }

    override suspend fun watching(): List<AniListAnime> = myList(viewer().userId, AniListStatus.CURRENT)

    override suspend fun completed(): List<AniListAnime> = myList(viewer().userId, AniListStatus.COMPLETED)

    /** Create-or-update an entry via `SaveMediaListEntry`; only the fields set on [update]
     * are sent. */
    suspend fun saveEntry(mediaId: Int, update: AniListUpdate): AniListEntryStatus {
        val vars = buildJsonObject {
            put("mediaId", mediaId)
            update.status?.let { put("status", it.api) }
            // Negative progress, score and repeat are clamped to 0. Null fields are left out of
            // the variables entirely.
            update.progress?.let { put("progress", it.coerceAtLeast(0)) }
            update.score?.let { put("score", it.coerceAtLeast(0.0)) }
            update.repeat?.let { put("repeat", it.coerceAtLeast(0)) }
            // encode drops null date parts, so a date with no parts is sent as {}.
            update.startedAt?.let { put("startedAt", it.encode()) }
            update.completedAt?.let { put("completedAt", it.encode()) }
        }
        val data = graphql(SAVE_ENTRY_MUTATION, vars, auth = true)
        val saved = data["SaveMediaListEntry"]?.asObjectOrNull()
            ?: throw MediaSourceException("AniList did not return the updated entry")
        return saved.parseEntry()
    }

    /** Remove an entry from the user's list. AniList's `DeleteMediaListEntry` takes the
     * MediaListEntry id (use `AniListAnime.listEntry.id`). */
    suspend fun deleteEntry(entryId: Int) {
        val vars = buildJsonObject { put("id", entryId) }
        // The `deleted` flag is not read. Failures surface only as exceptions from [graphql].
        graphql(DELETE_ENTRY_MUTATION, vars, auth = true)
    }

    /** One GraphQL round-trip on the IO dispatcher:
     * {"errors": [...]} maps to MediaSourceException, HTTP 401 raises [signedOut] (after clearing
     * the tokens and firing [onExpired] if a token was sent), HTTP 404/429 carry a useful message,
     * and IOException folds to "Cannot reach". */
    private suspend fun graphql(query: String, variables: JsonObject, auth: Boolean): JsonObject =
        withContext(Dispatchers.IO) {
            // Read the volatile tokens once. The same snapshot decides the Authorization header
            // and which session a 401 may clear, even if another thread changes [tokens] during
            // the call.
            val tok = tokens
            if (auth && tok == null) throw signedOut()
            val payload = buildJsonObject {
                put("query", query)
                put("variables", variables)
            }.toString()
            // The token is attached whenever one is present, even for auth = false calls. [auth]
            // only makes a missing token an error, so search and detail results still carry the
            // viewer's mediaListEntry when signed in.
            val req = Request.Builder()
                .url(apiUrl)
                .header("Accept", "application/json")
                .header("Content-Type", "application/json")
                .apply { if (tok != null) header("Authorization", "Bearer ${tok.accessToken}") }
                .post(payload.toRequestBody(JSON_MEDIA))
                .build()
            try {
                http.newCall(req).execute().use { res ->
                    val text = res.body?.string().orEmpty()
                    // Checked before isSuccessful so a 401 always becomes [signedOut] rather than
                    // the generic "answered 401" message.
                    if (res.code == 401) {
                        // Only a request that carried the still-current token can sign the user
                        // out. A 401 on an anonymous call, or on a token replaced by a new sign-in
                        // meanwhile, leaves [tokens] and [onExpired] untouched.
                        if (tok != null && tokens?.accessToken == tok.accessToken) { tokens = null; onExpired() }
                        throw signedOut()
                    }
                    if (!res.isSuccessful) {
                        val msg = when (res.code) {
                            404 -> "Not found on AniList (404)"
                            429 -> "AniList is busy; trying again later (429)"
                            else -> "AniList answered ${res.code}"
                        }
                        throw MediaSourceException(msg, httpStatus = res.code)
                    }
                    val root = json.parseToJsonElement(text).asObjectOrNull() ?: throw MediaSourceException("Empty AniList response")
                    val errors = root["errors"]?.asArrayOrNull()
                    // GraphQL reports query errors inside a successful HTTP response, so the body
                    // must be checked too. Only the first error's message is surfaced.
                    if (errors != null && errors.isNotEmpty()) {
                        val first = errors.firstOrNull()?.asObjectOrNull()?.str("message") ?: "AniList error"
                        throw MediaSourceException(first)
                    }
                    root["data"]?.asObjectOrNull() ?: throw MediaSourceException("Empty AniList response")
                }
            } catch (e: IOException) {
                // Only transport failures are wrapped here. HTTP and GraphQL errors are already
                // MediaSourceException when they reach this point.
                throw MediaSourceException("Cannot reach AniList (${e.message})", cause = e)
            }
        }

    // ---- parsing -------------------------------------------------------------------------

    private fun JsonObject.parseMedia(): AniListAnime? {
        val id = int("id") ?: return null
        val titles = this["title"]?.asObjectOrNull()
        val romaji = titles?.str("romaji")
        val english = titles?.str("english")
        val native = titles?.str("native")
        // Fallback order is userPreferred, romaji, english, native, then "Anime #id", so the title
        // is never null.
        val display = titles?.str("userPreferred") ?: romaji ?: english ?: native ?: "Anime #$id"
        val synonyms = this["synonyms"]?.asArrayOrNull()
            ?.mapNotNull { (it as? JsonPrimitive)?.takeIf { p -> p.isString }?.content?.takeIf { s -> s.isNotBlank() } }
            ?: emptyList()
        val relations = this["relations"]?.asObjectOrNull()?.get("edges")?.asArrayOrNull()?.mapNotNull { el ->
            val edge = el as? JsonObject ?: return@mapNotNull null
            val node = edge["node"]?.asObjectOrNull() ?: return@mapNotNull null
            // Skip relations whose node is not an anime (e.g. manga).
            if (node.str("type")?.let { it != "ANIME" } == true) return@mapNotNull null
            // The detail query's relation nodes request no relations, mediaListEntry or
            // averageScore. Recursion therefore stops after one level, and those fields come back
            // empty or null.
            AniListRelation(edge.str("relationType").orEmpty(), node.parseMedia() ?: return@mapNotNull null)
        } ?: emptyList()
        val entry = this["mediaListEntry"]?.asObjectOrNull()?.parseEntry()
        return AniListAnime(
            id = id,
            idMal = int("idMal"),
            title = display,
            englishTitle = english?.takeIf { it != display },
            nativeTitle = native?.takeIf { it != display },
            synonyms = (listOfNotNull(romaji?.takeIf { it != display }) + synonyms).distinct(),
            coverUrl = this["coverImage"]?.asObjectOrNull()?.str("medium"),
            seasonYear = int("seasonYear") ?: this["startDate"]?.asObjectOrNull()?.int("year"),
            format = str("format"),
            episodes = int("episodes") ?: 0,
            status = str("status"),
            averageScore = int("averageScore"),
            relations = relations,
            listEntry = entry,
        )
    }

    private fun JsonObject.parseEntry(): AniListEntryStatus = AniListEntryStatus(
        id = int("id") ?: 0,
        status = str("status"),
        score = (this["score"] as? JsonPrimitive)?.doubleOrNull ?: 0.0,
        progress = int("progress") ?: 0,
        repeat = int("repeat") ?: 0,
        startedAt = this["startedAt"]?.asObjectOrNull()?.parseDate(),
        completedAt = this["completedAt"]?.asObjectOrNull()?.parseDate(),
    )

    private fun JsonObject.parseDate(): AniListDate? {
        val y = int("year"); val m = int("month"); val d = int("day")
        // A date with every part null counts as no date. Partial dates are kept as fuzzy dates.
        if (y == null && m == null && d == null) return null
        return AniListDate(y, m, d)
    }

    private fun AniListDate.encode(): JsonObject = buildJsonObject {
        year?.let { put("year", it) }
        month?.let { put("month", it) }
        day?.let { put("day", it) }
    }

    private fun JsonElement.asObjectOrNull(): JsonObject? = this as? JsonObject
    private fun JsonElement.asArrayOrNull(): JsonArray? = this as? JsonArray
    private fun JsonObject.str(key: String): String? =
        (this[key] as? JsonPrimitive)?.takeIf { it.isString }?.content?.takeIf { it.isNotBlank() }
    // Returns null for JSON null, objects, arrays and values that don't parse as Int.
    private fun JsonObject.int(key: String): Int? = (this[key] as? JsonPrimitive)?.intOrNull
    private fun signedOut(): MediaSourceException = MediaSourceException("Not signed in to AniList", httpStatus = 401)

    companion object {
        private val JSON_MEDIA = "application/json; charset=utf-8".toMediaType()
        private const val SEARCH_LIMIT = 15

        /** Token lifetime used when the redirect fragment carries no `expires_in` (one year). */
        private const val DEFAULT_EXPIRES_SECONDS = 365L * 24 * 3600

        const val CALLBACK_PORT = 47822
        const val CALLBACK_URL = "http://127.0.0.1:$CALLBACK_PORT/anilist-callback"

        // ---- GraphQL documents -----------------------------------------------------------

        private const val ENTRY_FIELDS = """id status score progress repeat startedAt { year month day } completedAt { year month day }"""
        private const val MEDIA_FIELDS = """
            id idMal format episodes status seasonYear averageScore
            title { romaji english native userPreferred }
            synonyms
            coverImage { medium }
            startDate { year }
            mediaListEntry { $ENTRY_FIELDS }
        """
        private const val VIEWER_QUERY = """
            query { Viewer { id name avatar { medium } mediaListOptions { scoreFormat } } }
        """
        // Only the first page is requested, so at most perPage results come back.
        private const val SEARCH_QUERY = """
            query (${"$"}search: String, ${"$"}perPage: Int) {
              Page(page: 1, perPage: ${"$"}perPage) {
                media(search: ${"$"}search, type: ANIME) {
                  $MEDIA_FIELDS
                }
              }
            }
        """
        private const val DETAIL_QUERY = """
            query (${"$"}id: Int) {
              Media(id: ${"$"}id, type: ANIME) {
                $MEDIA_FIELDS
                relations {
                  edges {
                    relationType(version: 2)
                    node {
                      id idMal type format episodes status seasonYear
                      title { romaji english native userPreferred }
                      synonyms
                      coverImage { medium }
                      startDate { year }
                    }
                  }
                }
              }
            }
        """
        private const val MY_LIST_QUERY = """
            query (${"$"}userId: Int, ${"$"}status: MediaListStatus) {
              MediaListCollection(userId: ${"$"}userId, type: ANIME, status: ${"$"}status, sort: UPDATED_TIME_DESC) {
                lists {
                  entries {
                    $ENTRY_FIELDS
                    media {
                      id idMal format episodes status seasonYear averageScore
                      title { romaji english native userPreferred }
                      synonyms
                      coverImage { medium }
                      startDate { year }
                    }
                  }
                }
              }
            }
        """
        private const val SAVE_ENTRY_MUTATION = """
            mutation (${"$"}mediaId: Int, ${"$"}status: MediaListStatus, ${"$"}progress: Int, ${"$"}score: Float, ${"$"}repeat: Int, ${"$"}startedAt: FuzzyDateInput, ${"$"}completedAt: FuzzyDateInput) {
              SaveMediaListEntry(mediaId: ${"$"}mediaId, status: ${"$"}status, progress: ${"$"}progress, score: ${"$"}score, repeat: ${"$"}repeat, startedAt: ${"$"}startedAt, completedAt: ${"$"}completedAt) {
                $ENTRY_FIELDS
              }
            }
        """
        private const val DELETE_ENTRY_MUTATION = """
            mutation (${"$"}id: Int) { DeleteMediaListEntry(id: ${"$"}id) { deleted } }
        """
    }
}
