/*
 * Koin module that registers a singleton MainRepository built from three injected dependencies,
 * and binds ApiHelperImpl as the ApiHelper type.
 */
package com.evtezo.srilankaradio.di.module

import com.evtezo.srilankaradio.data.api.ApiHelper
import com.evtezo.srilankaradio.data.api.ApiHelperImpl
import com.evtezo.srilankaradio.data.repository.MainRepository
import org.koin.dsl.module

val repoModule = module {
    single { MainRepository(get(), get(), get()) }
    single<ApiHelper> { ApiHelperImpl(get()) }
}
