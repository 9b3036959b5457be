/*
 * Wraps a result with a Status, optional data and an optional message, and each companion factory
 * fixes the status; only error and noInternetError set a message.
 */
package com.evtezo.srilankaradio.utils

/**
 * Declaring T as out lets a Resource of a subtype stand in for a Resource of its supertype.
 */
data class Resource<out T>(val status: Status, val data: T?, val message: String?) {
    companion object {
        fun <T> success(data: T?): Resource<T> {
            return Resource(Status.SUCCESS, data, null)
        }

        fun <T> error(msg: String, data: T?): Resource<T> {
            return Resource(Status.ERROR, data, msg)
        }

        fun <T> noInternetError(msg: String, data: T?): Resource<T> {
            return Resource(Status.NO_INTERNET, data, msg)
        }

        fun <T> loading(data: T?): Resource<T> {
            return Resource(Status.LOADING, data, null)
        }
    }
}
