package com.melderia.media

import okhttp3.OkHttpClient

/**
 * One process-wide [OkHttpClient], created lazily on first use. Callers needing other settings can derive a client
 * via `base.newBuilder()`.
 */
object SharedHttp {
    /** Single unconfigured base client with OkHttp's defaults. */
    val base: OkHttpClient by lazy { OkHttpClient() }
}
