/*
 * Pairs an id with an HTTP request and a cancel flag.
 */
package com.zenvolor.oswrapper.services

import cz.msebera.android.httpclient.client.methods.HttpRequestBase
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Connection data.
 */

internal data class Connection (
        val id: Int,
        val request: HttpRequestBase) {

    /**
     * Kept out of the constructor, so the generated equals, hashCode and copy ignore it.
     */
    val cancelled = AtomicBoolean()

}
