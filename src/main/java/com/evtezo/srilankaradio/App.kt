/*
 * Starts Koin dependency injection when the process is created, registering the app, repository,
 * view model and database modules against the application context.
 */
package com.evtezo.srilankaradio

import android.app.Application
import com.evtezo.srilankaradio.di.module.appModule
import com.evtezo.srilankaradio.di.module.dataBaseModule
import com.evtezo.srilankaradio.di.module.repoModule
import com.evtezo.srilankaradio.di.module.viewModelModule
import org.koin.android.ext.koin.androidContext
import org.koin.core.context.startKoin

class App : Application() {

  override fun onCreate() {
    super.onCreate()
    // Runs before any activity starts, so every later injection can resolve these modules.
    startKoin {
      androidContext(this@App)
      modules(
        listOf(
          appModule,
          repoModule,
          viewModelModule,
          dataBaseModule
        )
      )
    }
  }
}
