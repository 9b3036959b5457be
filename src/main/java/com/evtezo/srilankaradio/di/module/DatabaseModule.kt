/*
 * Koin module that provides one shared StationsDB, built from an injected dependency, and the
 * StationsDao obtained from it.
 */
package com.evtezo.srilankaradio.di.module

import com.evtezo.srilankaradio.data.repository.database.StationsDB
import com.evtezo.srilankaradio.data.repository.database.StationsDao
import org.koin.dsl.module

val dataBaseModule = module {

    single { StationsDB.getInstance(get()) }
    single<StationsDao> { get<StationsDB>().stationsDao() }
}
