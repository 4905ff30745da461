package org.torlalor.coronatracker.network

import android.os.Build
import android.os.Handler
import android.os.Looper
import okhttp3.OkHttpClient
import org.torlalor.coronatracker.App
import org.torlalor.coronatracker.util.ANDROID
import org.torlalor.coronatracker.util.API_BASE_URL
import org.torlalor.coronatracker.util.BEARER
import org.torlalor.coronatracker.util.DEVICE
import org.torlalor.coronatracker.util.OS
import org.torlalor.coronatracker.util.OS_VERSION
import org.torlalor.coronatracker.util.TOKEN
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * The one Retrofit service of the app. The system property api.base.url, when set, names another
 * server than API_BASE_URL.
 */
object RetrofitManager {

    val service: ApiService by lazy {
        val client = OkHttpClient.Builder()
            .addInterceptor { chain ->
                val request = chain.request().newBuilder()
                    .header(DEVICE, Build.MODEL)
                    .header(OS, ANDROID)
                    .header(OS_VERSION, Build.VERSION.RELEASE)
                // Sent once LoginActivity has stored the token.
                App.SHARED_PREFERENCES.getString(TOKEN, null)?.let {
                    request.header("Authorization", BEARER + it)
                }
                chain.proceed(request.build())
            }
            .build()
        val mainThread = Handler(Looper.getMainLooper())
        Retrofit.Builder()
            .baseUrl(System.getProperty("api.base.url") ?: API_BASE_URL)
            .client(client)
            // Callbacks come on the main thread, where the view models set LiveData.
            .callbackExecutor { mainThread.post(it) }
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(ApiService::class.java)
    }
}
