/*
 * Koin module that provides networking and storage as singletons. One OkHttp client with
 * two-minute connect, write and read timeouts feeds a Retrofit instance that parses JSON with
 * Moshi. The ApiService proxy is created from that Retrofit instance, and the module also provides
 * a NetworkHelper and the app's private SharedPreferences.
 */
package com.evtezo.srilankaradio.di.module

import android.app.Application
import android.content.Context
import android.content.SharedPreferences

import com.evtezo.srilankaradio.data.api.ApiHelper
import com.evtezo.srilankaradio.data.api.ApiHelperImpl
import com.evtezo.srilankaradio.data.api.ApiService
import com.evtezo.srilankaradio.data.api.NetworkHelper
import com.evtezo.srilankaradio.data.model.StationListMoshiAdapter
import com.evtezo.srilankaradio.data.model.StationMoshiAdapter
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory

import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient

import org.koin.android.ext.koin.androidApplication
import org.koin.android.ext.koin.androidContext
import org.koin.dsl.module

import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory

val appModule = module {
    single { provideOkHttpClient() }
    // get() resolves the OkHttpClient singleton above; Retrofit needs the base URL to end in a
    // slash so that relative endpoint paths are appended to it.
    single { provideRetrofit(get(), "http://radio.example/radio_app/radio_app/") }
    single { provideApiService(get()) }
    single { provideNetworkHelper(androidContext()) }
    single { provideSharedPref(androidApplication()) }
}

private fun provideNetworkHelper(context: Context) = NetworkHelper(context)

private fun provideOkHttpClient() = OkHttpClient.Builder()
.connectTimeout(2L, TimeUnit.MINUTES)
.writeTimeout(2L, TimeUnit.MINUTES)
.readTimeout(2L, TimeUnit.MINUTES)
.build()


private fun provideRetrofit(
    okHttpClient: OkHttpClient,
    baseUrl: String
): Retrofit =
    Retrofit.Builder()
        .addConverterFactory(MoshiConverterFactory.create(Moshi.Builder().add(StationListMoshiAdapter()).add(StationMoshiAdapter()).add(KotlinJsonAdapterFactory()).build()))
        .baseUrl(baseUrl)
        .client(okHttpClient)
        .build()

private fun provideApiService(retrofit: Retrofit): ApiService = retrofit.create(ApiService::class.java)

private fun provideApiHelper(apiHelper: ApiHelperImpl): ApiHelper = apiHelper

/**
 * MODE_PRIVATE limits the preferences file to this app.
 */
fun provideSharedPref(app: Application): SharedPreferences = app.applicationContext.getSharedPreferences(
        "COM_EROX_RADIO_APP_PREFERENCES",
        Context.MODE_PRIVATE
    )
