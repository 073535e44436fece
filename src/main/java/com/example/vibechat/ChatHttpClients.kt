/*
 * Holds one lazily built OkHttpClient with fixed timeouts and an interceptor that sends every
 * request's URL through route. Because route reads the system property on each request, the
 * override can change at runtime without the client being rebuilt.
 */
package com.example.vibechat

import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import java.util.concurrent.TimeUnit

/**
 * One OkHttpClient shared by the app's server calls. When the system property "vibechat.server"
 * holds a base URL (e.g. http://127.0.0.1:8080), every request goes to that scheme, host and port
 * with its own path and query kept; unset, requests are sent as built.
 */
object ChatHttpClients {
    private const val SERVER_PROPERTY = "vibechat.server"

    private val client: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS)
            .addInterceptor(Interceptor { chain ->
                val request = chain.request()
                // When no override is set, route returns the URL unchanged, so the request goes
                // out as built.
                chain.proceed(request.newBuilder().url(route(request.url)).build())
            })
            .build()
    }

    @JvmStatic
    fun newClient(): OkHttpClient = client

    /** The address a request goes to: read on each call, so a value set later still applies. */
    @JvmStatic
    fun route(url: HttpUrl): HttpUrl {
        val base = System.getProperty(SERVER_PROPERTY)?.trim()?.toHttpUrlOrNull() ?: return url
        return url.newBuilder().scheme(base.scheme).host(base.host).port(base.port).build()
    }
}
