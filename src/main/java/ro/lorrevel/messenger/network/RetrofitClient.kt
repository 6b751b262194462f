/*
 * Builds one shared OkHttp client and a Retrofit service for the configured API base URL. Every
 * request sent through http gets an Accept-Language header. A 401 on an authenticated request is
 * reported to SessionManager. The api service is created lazily, so it keeps the base URL read on
 * its first use, while baseUrl always reads the current value.
 */
package ro.lorrevel.messenger.network

import java.util.Locale
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object RetrofitClient {
    /**
     * This getter reads ServerConfig again on each access.
     */
    private val BASE_URL get() = ServerConfig.apiBaseUrl

    val baseUrl: String get() = BASE_URL

    /**
     * Shared HTTP client. The interceptor sets Accept-Language and sends any
     * 401 on a request carrying an Authorization header to
     * SessionManager.handleAuthFailure.
     */
    val http: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .writeTimeout(20, TimeUnit.SECONDS)
        .addInterceptor { chain ->
            val lang = Locale.getDefault().language.ifBlank { "en" }
            val req = chain.request().newBuilder()
                .header("Accept-Language", lang)
                .build()
            val resp = chain.proceed(req)
            // The header is read from the request as sent, so 401s on requests without an
            // Authorization header are never reported.
            val auth = req.header("Authorization")
            if (resp.code == 401 && auth != null) {
                // Only the bare token is passed on, and the response is still returned to the
                // caller unchanged.
                SessionManager.handleAuthFailure(auth.removePrefix("Bearer "))
            }
            resp
        }
        .build()

    /**
     * The base URL is read once here, on first access.
     */
    val api: FirApiService by lazy {
        Retrofit.Builder()
            .baseUrl(BASE_URL)
            .client(http)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(FirApiService::class.java)
    }
}
