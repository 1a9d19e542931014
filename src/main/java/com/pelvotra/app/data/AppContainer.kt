/*
 * Builds the app's shared objects once: one AuthStore feeds the interceptors, the realtime client
 * and UnreadStore, and one OkHttp client backs the ApiService used by AppRepository and
 * CardPublisher. Properties initialize top to bottom, so each uses only those above it.
 */
package com.pelvotra.app.data

import android.content.Context
import kotlinx.coroutines.flow.MutableStateFlow
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.util.concurrent.TimeUnit

class AppContainer(context: Context) {
    val authStore = AuthStore(context)
    /**
     * Runs between authStore and apiCache in declaration order, so both stores are ready before
     * later properties.
     */
    init {
        ProfileCache.init(context)
        UnreadStore.init(context, authStore)
    }
    val apiCache = ApiCacheInterceptor(context, authStore)
    val realtime = RealtimeClient(authStore)
    val pendingConversation = MutableStateFlow<Long?>(null)
    val pendingTarget = MutableStateFlow<String?>(null)
    /**
     * The auth interceptor is added first, so it runs before apiCache on each call.
     */
    private val client = OkHttpClient.Builder()
        .addInterceptor(AuthInterceptor(authStore))
        .addInterceptor(apiCache)
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .writeTimeout(30, TimeUnit.SECONDS)
        .build()
    val api: ApiService = Retrofit.Builder()
        .baseUrl(ApiConfig.baseUrl)
        .client(client)
        .addConverterFactory(GsonConverterFactory.create())
        .build()
        .create(ApiService::class.java)
    val repository = AppRepository(context, api)
    val cardPublisher = CardPublisher(repository, api, apiCache)
    /** 卡片的变更计数。 */
    val cardsVersion = MutableStateFlow(0)
    val chatCache = ChatMessageCache(context)
}
