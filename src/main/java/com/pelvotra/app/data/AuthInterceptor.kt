package com.pelvotra.app.data

import okhttp3.Interceptor
import okhttp3.Response

/**
 * Attaches Authorization: Bearer <token> to every request and
 * consumes token renewals from responses.
 *
 * A non-blank X-Renewed-Token response header replaces the stored token.
 *
 * On 401 we only clear the stored token when we actually sent one.
 */
class AuthInterceptor(private val store: AuthStore) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val token = store.token
        val request = chain.request().newBuilder().apply {
            if (!token.isNullOrBlank()) header("Authorization", "Bearer $token")
        }.build()
        val response = chain.proceed(request)
        response.header("X-Renewed-Token")?.takeIf { it.isNotBlank() }?.let {
            store.updateToken(it)
        }
        // A 401 clears the store only if this request carried a token. The renewal above is
        // applied first, so a 401 with a renewed token still ends cleared.
        if (response.code == 401 && !token.isNullOrBlank()) {
            store.clear()
        }
        return response
    }
}
