/*
 * Calls the engine makes into the platform. Every method except rockstarInTrial returns nothing.
 * Answers arrive through separate engine calls instead, as the gate's id comes back in
 * onRockstarGateComplete in the tests.
 */
package com.zenvolor.oswrapper.services

/**
 * The services that the engine calls: HTTP and the SDK's accounts, trial gate and review.
 */

interface IRockstarServices {
    fun httpCancel(id: Int)

    fun httpGet(id: Int, url: String, headerNames: Array<String>, headerValues: Array<String>)

    fun httpHead(id: Int, url: String)

    fun httpPost(id: Int, url: String, headerNames: Array<String>, headerValues: Array<String>, data: ByteArray)

    fun rockstarAccountDeletion()

    fun rockstarFetchId()

    fun rockstarInTrial(): Boolean

    fun rockstarRequestReview()

    fun rockstarSetLocalePriority(localeTag: String?)

    fun rockstarShowCloudDisabled()

    fun rockstarShowGate(id: Int)

    fun rockstarShowInitial()

    fun rockstarSignIn()

    fun rockstarSignOut()
}
