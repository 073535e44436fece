/*
 * Adapts two Kotlin lambdas into an OkHttp Callback so callers can write handlers inline. Each
 * event is forwarded unchanged, and OkHttp delivers exactly one of the two for an enqueued call.
 */
package com.example.vibechat

import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

/** Turns two lambdas into an OkHttp Callback; both run on OkHttp's threads. */
object ChatHttpCallbacks {
    @JvmStatic
    fun create(
        onFailure: (Call, IOException) -> Unit,
        onResponse: (Call, Response) -> Unit
    ): Callback {
        val failureHandler = onFailure
        val responseHandler = onResponse
        return object : Callback {
            override fun onFailure(call: Call, e: IOException) = failureHandler(call, e)

            override fun onResponse(call: Call, response: Response) = responseHandler(call, response)
        }
    }
}
