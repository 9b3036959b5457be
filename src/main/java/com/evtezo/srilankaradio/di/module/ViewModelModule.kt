/*
 * Koin module that holds MainViewModel as a single shared instance built from two injected
 * dependencies.
 */
package com.evtezo.srilankaradio.di.module

import com.evtezo.srilankaradio.ui.viewmodel.MainViewModel
import org.koin.dsl.module

val viewModelModule = module {

    single { MainViewModel(get(), get()) }
}
