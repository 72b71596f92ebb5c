/*
 * Finds subtitles on two online providers and fetches one chosen result as bytes ready to save.
 * search runs each keyed provider's query in parallel, turns each reply into SubtitleSearchResult
 * values tagged with their provider, then merges and ranks them. download sends a result back to
 * its provider's fetch path, and both paths end in extractSubtitle, which returns either the raw
 * file or one entry pulled from a ZIP. The only mutable shared state is openSubtitlesToken.
 * loginOpenSubtitles sets it, and every later OpenSubtitles search and download sends it.
 */
package com.melderia.media.subtitles

import com.melderia.media.MediaSourceException
import com.melderia.media.SharedHttp
import java.io.ByteArrayInputStream
import java.io.IOException
import java.util.concurrent.TimeUnit
import java.util.zip.ZipInputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Searches OpenSubtitles and Subdl in parallel, then downloads a single
 * chosen result as raw subtitle bytes.
 *
 * Each provider is skipped when its API key is blank.
 */
class SubtitleSearchClient(
    private val openSubtitlesApiKey: String = "",
    private val subdlApiKey: String = "",
    http: OkHttpClient? = null,
    private val openSubtitlesBaseUrl: String = "https://api.opensubtitles.com/api/v1",
    private val subdlApiBaseUrl: String = "https://api.subdl.com/api/v1",
    private val subdlDownloadBaseUrl: String = "https://dl.subdl.com",
    private val userAgent: String = "MeldeRia v3.3.0",
) {
    /**
     * An injected client is used unchanged. Otherwise the shared base client is copied with a 10
     * second connect timeout and a 20 second read timeout.
     */
    private val http: OkHttpClient = http ?: SharedHttp.base.newBuilder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .build()

    /**
     * Unknown response fields are ignored. Missing nullable fields decode as null, and mistyped
     * values fall back to property defaults, so small API changes do not break parsing.
     */
    private val json = Json { ignoreUnknownKeys = true; explicitNulls = false; coerceInputValues = true }

    /**
     * A provider counts as available only when its key has non-whitespace content.
     */
    val hasOpenSubtitles: Boolean get() = openSubtitlesApiKey.isNotBlank()
    val hasSubdl: Boolean get() = subdlApiKey.isNotBlank()
    /**
     * search refuses to run when this is false.
     */
    val configured: Boolean get() = hasOpenSubtitles || hasSubdl

    /** Bearer token set by [loginOpenSubtitles]; sent with OpenSubtitles searches and downloads. */
    @Volatile
    var openSubtitlesToken: String? = null

    /**
     * Exchanges credentials for a bearer token on the IO dispatcher, stores it for later calls and
     * returns it together with the trimmed username.
     */
    suspend fun loginOpenSubtitles(username: String, password: String): OpenSubtitlesAccount =
        withContext(Dispatchers.IO) {
            // This check comes before any network call, so an unkeyed build never contacts the
            // login endpoint.
            if (!hasOpenSubtitles) throw MediaSourceException("OpenSubtitles is not configured in this build")
            val body = json.encodeToString(
                OsLoginRequest.serializer(),
                OsLoginRequest(username = username.trim(), password = password),
            )
            val req = Request.Builder()
                .url("${openSubtitlesBaseUrl.trimEnd('/')}/login")
                .header("Api-Key", openSubtitlesApiKey)
                .header("User-Agent", userAgent)
                .header("Accept", "application/json")
                .post(body.toRequestBody(JSON_MEDIA))
                .build()
            // The body is read before the status is checked, and use closes the response on every
            // path, including the throws below.
            http.newCall(req).execute().use { resp ->
                val text = resp.body?.string().orEmpty()
                // A 401 is reported as bad credentials. Any other failure keeps its status code in
                // both the message and httpStatus.
                if (!resp.isSuccessful) {
                    throw MediaSourceException(
                        if (resp.code == 401) "Wrong OpenSubtitles username or password"
                        else "OpenSubtitles login failed (${resp.code})",
                        httpStatus = resp.code,
                    )
                }
                val parsed = json.decodeFromString(OsLoginResponse.serializer(), text)
                // A missing or blank token counts as a failed login even when the status was
                // successful.
                val token = parsed.token?.takeIf { it.isNotBlank() }
                    ?: throw MediaSourceException("OpenSubtitles did not return a token")
                // The token is only stored once it has proved non-blank, so a failed login leaves
                // any earlier token in place.
                openSubtitlesToken = token
                OpenSubtitlesAccount(username = username.trim(), token = token)
            }
        }

    /**
     * coroutineScope makes both provider calls children of this call, so both finish or are
     * cancelled before search returns.
     */
    suspend fun search(query: SubtitleSearchQuery): List<SubtitleSearchResult> = coroutineScope {
        if (!configured) throw MediaSourceException("Online subtitle search keys are not configured in this build")
        // runCatching turns each provider's failure into a Result, so one provider failing does
        // not cancel or hide the other's results.
        val osJob = if (hasOpenSubtitles) async { runCatching { searchOpenSubtitles(query) } } else null
        val sdJob = if (hasSubdl) async { runCatching { searchSubdl(query) } } else null
        val out = mutableListOf<SubtitleSearchResult>()
        // OpenSubtitles results are added first. The sort below is stable, so ties keep that
        // provider order.
        osJob?.await()?.getOrNull()?.let(out::addAll)
        sdJob?.await()?.getOrNull()?.let(out::addAll)
        // Errors surface only when no results came back, and the OpenSubtitles error wins if both
        // failed. If both succeed with nothing, an empty list is returned. Example: OpenSubtitles
        // times out and Subdl returns 3 items, so the 3 items are returned and the error is
        // dropped.
        if (out.isEmpty()) {
            osJob?.await()?.exceptionOrNull()?.let { throw it }
            sdJob?.await()?.exceptionOrNull()?.let { throw it }
        }
        // Float exact-hash OpenSubtitles matches to the top, then rank by popularity.
        out.sortedWith(compareByDescending<SubtitleSearchResult> { it.exactHashMatch }
            .thenByDescending { it.downloads })
    }

    /**
     * Each result carries its provider, so the download takes the same route its search came from.
     * The when covers every provider kind.
     */
    suspend fun download(result: SubtitleSearchResult): DownloadedSubtitle =
        when (result.provider) {
            SubtitleProviderKind.OPENSUBTITLES -> downloadOpenSubtitles(result)
            SubtitleProviderKind.SUBDL -> downloadSubdl(result)
        }

    /**
     * Builds the query only from fields that are present, sends key, agent and optional bearer
     * headers, and maps each data item to a result.
     */
    private suspend fun searchOpenSubtitles(q: SubtitleSearchQuery): List<SubtitleSearchResult> =
        withContext(Dispatchers.IO) {
            val urlBuilder = "${openSubtitlesBaseUrl.trimEnd('/')}/subtitles".toHttpUrl().newBuilder()
            // A hash is sent only when it is exactly 16 characters. Any other length is dropped
            // without an error.
            q.movieHash?.takeIf { it.length == 16 }?.let { urlBuilder.addQueryParameter("moviehash", it) }
            q.query.trim().let { if (it.isNotEmpty()) urlBuilder.addQueryParameter("query", it) }
            val langCode = q.language.trim().lowercase()
            // A blank language or "all" sends no language filter, so results come back for every
            // language.
            if (langCode.isNotEmpty() && langCode != "all") {
                urlBuilder.addQueryParameter("languages", langCode)
            }
            q.season?.let { urlBuilder.addQueryParameter("season_number", it.toString()) }
            q.episode?.let { urlBuilder.addQueryParameter("episode_number", it.toString()) }
            val builder = Request.Builder().url(urlBuilder.build())
                .header("Api-Key", openSubtitlesApiKey)
                .header("User-Agent", userAgent)
                .header("Accept", "application/json")
            // The token is read at call time, so a login that finishes while a search is running
            // affects only later requests.
            openSubtitlesToken?.takeIf { it.isNotBlank() }?.let {
                builder.header("Authorization", "Bearer $it")
            }
            val req = builder.build()
            // Network IOExceptions are rethrown as MediaSourceException with the original as the
            // cause.
            try {
                http.newCall(req).execute().use { resp ->
                    val text = resp.body?.string().orEmpty()
                    if (!resp.isSuccessful) {
                        throw MediaSourceException("OpenSubtitles answered ${resp.code}", httpStatus = resp.code)
                    }
                    val parsed = json.decodeFromString(OsSearchResponse.serializer(), text)
                    parsed.data.mapNotNull { item ->
                        val attrs = item.attributes ?: return@mapNotNull null
                        val file = attrs.files.firstOrNull() ?: return@mapNotNull null
                        val displayName = attrs.release?.takeIf { it.isNotBlank() }
                            ?: file.fileName?.takeIf { it.isNotBlank() }
                            ?: "Subtitle ${item.id}"
                        // Example: "Movie.EN.ass" gives "ass". A name with no dot, or no name at
                        // all, defaults to "srt".
                        val ext = file.fileName?.substringAfterLast('.', "")?.lowercase()?.takeIf { it.isNotEmpty() } ?: "srt"
                        // The id is the "os:" prefix plus the file id, which keeps it separate
                        // from Subdl ids.
                        SubtitleSearchResult(
                            id = "os:${file.fileId}",
                            provider = SubtitleProviderKind.OPENSUBTITLES,
                            releaseName = displayName,
                            language = attrs.language ?: q.language,
                            format = ext,
                            downloads = attrs.downloadCount ?: 0,
                            hearingImpaired = attrs.hearingImpaired == true,
                            exactHashMatch = attrs.moviehashMatch == true,
                            fileId = file.fileId,
                        )
                    }
                }
            } catch (e: IOException) {
                throw MediaSourceException("Cannot reach OpenSubtitles (${e.message})", cause = e)
            }
        }

    /**
     * Downloads in two steps. A POST asks for a temporary link and file name, then a plain GET
     * fetches the bytes from that link.
     */
    private suspend fun downloadOpenSubtitles(result: SubtitleSearchResult): DownloadedSubtitle =
        withContext(Dispatchers.IO) {
            // Only OpenSubtitles results built by searchOpenSubtitles carry a fileId.
            val fileId = result.fileId ?: throw MediaSourceException("Missing OpenSubtitles file id")
            val body = json.encodeToString(OsDownloadRequest.serializer(), OsDownloadRequest(fileId = fileId))
            val downloadBuilder = Request.Builder()
                .url("${openSubtitlesBaseUrl.trimEnd('/')}/download")
                .header("Api-Key", openSubtitlesApiKey)
                .header("User-Agent", userAgent)
                .header("Accept", "application/json")
            openSubtitlesToken?.takeIf { it.isNotBlank() }?.let {
                downloadBuilder.header("Authorization", "Bearer $it")
            }
            val req = downloadBuilder.post(body.toRequestBody(JSON_MEDIA)).build()
            val downloadUrl: String
            val fileName: String
            http.newCall(req).execute().use { resp ->
                val text = resp.body?.string().orEmpty()
                if (!resp.isSuccessful) {
                    // 406 and 401 get user-facing messages. Other codes are reported by number.
                    val msg = when (resp.code) {
                        406 -> "OpenSubtitles daily download limit reached (sign in under Settings for more)"
                        401 -> "OpenSubtitles session expired"
                        else -> "OpenSubtitles download failed (${resp.code})"
                    }
                    throw MediaSourceException(msg, httpStatus = resp.code)
                }
                val parsed = json.decodeFromString(OsDownloadResponse.serializer(), text)
                // Without a link, the server's own message is shown when it sent one.
                downloadUrl = parsed.link?.takeIf { it.isNotBlank() }
                    ?: throw MediaSourceException(parsed.message ?: "OpenSubtitles did not return a download link")
                // Example: release "Foo" with format "srt" gives "Foo.srt" when the server sends
                // no name.
                fileName = parsed.fileName?.takeIf { it.isNotBlank() } ?: "${result.releaseName}.${result.format}"
            }
            // The link request sends only the User-Agent, with no Api-Key or Authorization header.
            val subReq = Request.Builder().url(downloadUrl).header("User-Agent", userAgent).build()
            val rawBytes = http.newCall(subReq).execute().use { resp ->
                if (!resp.isSuccessful) {
                    throw MediaSourceException("Subtitle file download failed (${resp.code})", httpStatus = resp.code)
                }
                resp.body?.bytes() ?: throw MediaSourceException("Empty subtitle download")
            }
            // The fetched bytes may be a ZIP or a plain file. extractSubtitle handles both.
            extractSubtitle(rawBytes, fileName, result.language)
        }

    /**
     * The API key travels as a query parameter rather than a header. Each search asks for at most
     * 20 subtitles.
     */
    private suspend fun searchSubdl(q: SubtitleSearchQuery): List<SubtitleSearchResult> =
        withContext(Dispatchers.IO) {
            val urlBuilder = "${subdlApiBaseUrl.trimEnd('/')}/subtitles".toHttpUrl().newBuilder()
                .addQueryParameter("api_key", subdlApiKey)
                .addQueryParameter("subs_per_page", "20")
            q.query.trim().let { if (it.isNotEmpty()) urlBuilder.addQueryParameter("film_name", it) }
            // Only Subdl receives the video's file name. OpenSubtitles receives the hash instead.
            q.fileName?.takeIf { it.isNotBlank() }?.let { urlBuilder.addQueryParameter("file_name", it) }
            val lang = q.language.trim().lowercase()
            if (lang.isNotEmpty() && lang != "all") {
                // App language codes are converted, for example "pt-br" to "BR_PT" or "en-us" to
                // "EN".
                urlBuilder.addQueryParameter("languages", subdlLangCode(lang))
            }
            // type=tv is added only when a season or an episode is given. A movie query sends no
            // type.
            if (q.season != null || q.episode != null) {
                urlBuilder.addQueryParameter("type", "tv")
                q.season?.let { urlBuilder.addQueryParameter("season_number", it.toString()) }
                q.episode?.let { urlBuilder.addQueryParameter("episode_number", it.toString()) }
            }
            // This request carries neither a User-Agent header nor a token.
            val req = Request.Builder().url(urlBuilder.build())
                .header("Accept", "application/json")
                .build()
            try {
                http.newCall(req).execute().use { resp ->
                    val text = resp.body?.string().orEmpty()
                    if (!resp.isSuccessful) {
                        throw MediaSourceException("Subdl answered ${resp.code}", httpStatus = resp.code)
                    }
                    val parsed = json.decodeFromString(SubdlResponse.serializer(), text)
                    parsed.subtitles.mapNotNull { s ->
                        val url = s.url?.takeIf { it.isNotBlank() } ?: return@mapNotNull null
                        val display = s.releaseName?.takeIf { it.isNotBlank() }
                            ?: s.name?.takeIf { it.isNotBlank() } ?: "Subdl subtitle"
                        // The format is always "srt", and the id is "sd:" plus the URL.
                        SubtitleSearchResult(
                            id = "sd:$url",
                            provider = SubtitleProviderKind.SUBDL,
                            releaseName = display,
                            language = s.lang?.lowercase() ?: q.language,
                            format = "srt",
                            downloads = s.downloadsCount ?: 0,
                            hearingImpaired = s.hi == true,
                            exactHashMatch = false, // Subdl is queried by name, not hash.
                            downloadPath = url,
                        )
                    }
                }
            } catch (e: IOException) {
                throw MediaSourceException("Cannot reach Subdl (${e.message})", cause = e)
            }
        }

    /**
     * Fetches the stored download path and hands the bytes to extractSubtitle, which usually
     * receives an archive here.
     */
    private suspend fun downloadSubdl(result: SubtitleSearchResult): DownloadedSubtitle =
        withContext(Dispatchers.IO) {
            val path = result.downloadPath ?: throw MediaSourceException("Missing Subdl download path")
            val url = if (path.startsWith("http://") || path.startsWith("https://")) path
                      else "${subdlDownloadBaseUrl.trimEnd('/')}/${path.trimStart('/')}"
            val req = Request.Builder().url(url).header("User-Agent", userAgent).build()
            val bytes = http.newCall(req).execute().use { resp ->
                if (!resp.isSuccessful) {
                    throw MediaSourceException("Subdl download failed (${resp.code})", httpStatus = resp.code)
                }
                resp.body?.bytes() ?: throw MediaSourceException("Empty Subdl archive")
            }
            // This name is used only when the bytes turn out not to be a ZIP.
            extractSubtitle(bytes, "${result.releaseName}.srt", result.language)
        }

    companion object {
        /**
         * Only entries with these extensions, compared in lower case, are considered inside an
         * archive.
         */
        private val SUB_EXTS = setOf("ass", "ssa", "srt", "vtt", "sub")
        private val JSON_MEDIA = "application/json; charset=utf-8".toMediaType()

        /** Maps our app-wide language codes to Subdl's uppercase language codes. */
        fun subdlLangCode(code: String): String = when (code.lowercase()) {
            "zh-cn" -> "ZH"
            "zh-tw" -> "ZH"
            "pt-br" -> "BR_PT"
            else -> code.substringBefore('-').uppercase()
        }

        /**
         * If [bytes] is a ZIP, pull the most-useful subtitle entry out (preferring
         * `.ass` then `.srt`). Otherwise treat the bytes as a raw subtitle file.
         */
        fun extractSubtitle(bytes: ByteArray, fallbackName: String, language: String): DownloadedSubtitle {
            // Only the first two bytes are compared with the ZIP signature, but at least four
            // bytes are required.
            val isZip = bytes.size >= 4 &&
                bytes[0] == 0x50.toByte() && bytes[1] == 0x4B.toByte() // "PK"
            if (!isZip) {
                // Non-ZIP bytes are passed through untouched under the caller's fallback name.
                return DownloadedSubtitle(fileName = fallbackName, language = language, bytes = bytes)
            }
            ZipInputStream(ByteArrayInputStream(bytes)).use { zis ->
                var bestName: String? = null
                var bestBytes: ByteArray? = null
                while (true) {
                    val entry = zis.nextEntry ?: break
                    if (entry.isDirectory) continue
                    // Directory parts are removed whichever slash the archive used. Example:
                    // "subs\en\Movie.srt" gives "Movie.srt".
                    val name = entry.name.substringAfterLast('/').substringAfterLast('\\')
                    // A name without a dot gives an empty extension, which never matches SUB_EXTS.
                    val ext = name.substringAfterLast('.', "").lowercase()
                    if (ext !in SUB_EXTS) continue
                    // The whole entry is read before the keep-or-skip decision is made.
                    val payload = zis.readBytes()
                    // The first subtitle entry is kept unless a later .ass or .srt replaces it.
                    if (bestBytes != null && ext != "ass" && ext != "srt") continue
                    bestName = name
                    bestBytes = payload
                    // Example: entries a.sub, b.srt and c.ass. First a.sub is kept, then b.srt
                    // replaces it, then c.ass replaces that and ends the scan.
                    if (ext == "ass") break
                }
                if (bestBytes != null && bestName != null) {
                    return DownloadedSubtitle(bestName, language, bestBytes)
                }
                // This is reached when the archive holds no entry with a known subtitle extension.
                throw MediaSourceException("No subtitle file found inside the archive")
            }
        }
    }
}
