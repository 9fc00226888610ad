/*
 * Builds the Retrofit instance that service interfaces such as APIInterface are created from,
 * aimed at baseUrl, with Gson turning JSON bodies into model objects.
 */
package com.zenvitor.fuzzy.picquiz.api

import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class APIClient {
    companion object {
        private var retrofit: Retrofit? = null

        /**
         * The game server's address, ending in "/". The system property picquiz.server points the
         * app elsewhere, such as at the stand-in server in stubs/.
         */
        val baseUrl: String
            get() = System.getProperty("picquiz.server", "https://picquiz-host.example/picquiz/")

        /**
         * Each read builds a fresh OkHttpClient and Retrofit from the current baseUrl, so a change
         * to the property applies on the next read; the result is also kept in retrofit.
         */
        val client: Retrofit? get() {
            val interceptor = HttpLoggingInterceptor()
            // BODY level logs the headers and full bodies of every request and response.
            interceptor.level = HttpLoggingInterceptor.Level.BODY

            val client = OkHttpClient.Builder()
                .readTimeout(60, TimeUnit.SECONDS)
                .connectTimeout(60, TimeUnit.SECONDS)
                .addInterceptor(interceptor)
                .build()
            retrofit = Retrofit.Builder()
                .baseUrl(baseUrl)
                .addConverterFactory(GsonConverterFactory.create())
                .client(client)
                .build()
            return retrofit
        }
    }

}
