/*
 * The four outcome kinds a Resource can report, including a load still in progress.
 */
package com.evtezo.srilankaradio.utils

enum class Status {
    SUCCESS,
    ERROR,
    NO_INTERNET,
    LOADING
}
