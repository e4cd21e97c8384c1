/*
 * Runs the game's HTTP requests and account dialogs on Android. Each HTTP call builds a request,
 * stores it in a shared map under an id chosen by the caller, and runs it on its own thread. The
 * result goes back through GameThread callbacks keyed by that id. The map and the single HTTP
 * client live in the companion object, so all instances share them. Account calls are posted to
 * the activity's UI thread and report completion from the library callback.
 */
package com.zenvolor.oswrapper.services

import android.util.Log
import android.util.SparseArray
import com.zenvolor.oswrapper.GameActivityBase
import com.zenvolor.oswrapper.GameThread
import cz.msebera.android.httpclient.HttpResponse
import cz.msebera.android.httpclient.client.config.RequestConfig
import cz.msebera.android.httpclient.client.methods.HttpGet
import cz.msebera.android.httpclient.client.methods.HttpHead
import cz.msebera.android.httpclient.client.methods.HttpPost
import cz.msebera.android.httpclient.client.methods.HttpRequestBase
import cz.msebera.android.httpclient.config.SocketConfig
import cz.msebera.android.httpclient.entity.ByteArrayEntity
import cz.msebera.android.httpclient.impl.client.HttpClientBuilder
import cz.msebera.android.httpclient.util.EntityUtils
import allaza.Rockstar

class RockstarServices(private val activity: GameActivityBase) : IRockstarServices {
    companion object {
        private const val TAG = "RockstarServices"

        /**
         * Guarded by synchronizing on itself, because the calling thread adds and cancels entries
         * while worker threads remove them.
         */
        private val httpConnections = SparseArray<Connection>()
        /**
         * The socket read timeout and the connect timeout are both 30000 ms, so a stalled server
         * ends in an exception and an error callback after about 30 seconds.
         */
        private val httpClient =
            HttpClientBuilder
                .create()
                .setDefaultSocketConfig(
                    SocketConfig
                        .copy(SocketConfig.DEFAULT)
                        .setSoTimeout(30000)
                        .build()
                )
                .setDefaultRequestConfig(
                    RequestConfig
                        .copy(RequestConfig.DEFAULT)
                        .setConnectTimeout(30000)
                        .setStaleConnectionCheckEnabled(true)
                        .build()
                )
                .build()

        private fun httpAddConnection(
            id: Int,
            request: HttpRequestBase,
        ) {
            val connection = Connection(id, request)

            // The entry is stored before the thread starts, so an httpCancel made right after this
            // call can find it.
            synchronized(httpConnections) {
                httpConnections.put(id, connection)
            }

            // Each request gets a new thread, and the finally block drops the map entry even if a
            // callback throws.
            Thread {
                try {
                    val result = httpExecute(connection)

                    httpOnPostExecute(connection, result)
                } finally {
                    httpRemoveConnection(id)
                }
            }.start()
        }

        /**
         * Returns null on any exception or on cancellation. Otherwise it returns the response with
         * its whole body, or with null data when there is no entity, as with a HEAD response.
         */
        private fun httpExecute(connection: Connection): Pair<HttpResponse, ByteArray?>? {
            return try {
                val response = httpClient.execute(connection.request)

                val data =
                    response.entity?.let {
                        EntityUtils.toByteArray(it)
                    }

                // The flag is checked only after the full body has been read, so cancelling does
                // not stop the transfer and only discards the result.
                if (!connection.cancelled.get()) {
                    Pair(response, data)
                } else {
                    response.close()

                    null
                }
            } catch (e: Exception) {
                Log.e(TAG, "[!!] httpExecute: error", e)

                null
            }
        }

        private fun httpGetConnection(id: Int): Connection? {
            synchronized(httpConnections) {
                return if (httpConnections.indexOfKey(id) >= 0) {
                    httpConnections[id]
                } else {
                    null
                }
            }
        }

        /**
         * A result produces three callbacks in a fixed order: status and headers, then data, then
         * finished. A null result produces only an error with code -1.
         */
        private fun httpOnPostExecute(
            connection: Connection,
            result: Pair<HttpResponse, ByteArray?>?,
        ) {
            if (result == null) {
                // For example, calling httpCancel(7) during a download makes httpExecute return
                // null, so the game still gets onHttpRequestError(7, -1) and no finished callback.
                GameThread.onHttpRequestError(connection.id, -1)

                return
            }

            val (response, data) = result

            // Headers travel as two parallel arrays, where names[i] pairs with values[i], and
            // repeated header names stay as separate entries.
            val headerNames = mutableListOf<String>()
            val headerValues = mutableListOf<String>()

            for (header in response.allHeaders) {
                headerNames.add(header.name)
                headerValues.add(header.value)
            }

            GameThread.onHttpRequestResponse(
                connection.id,
                response.statusLine.statusCode,
                response.statusLine.reasonPhrase,
                headerNames.toTypedArray(),
                headerValues.toTypedArray()
            )

            GameThread.onHttpRequestData(connection.id, data)

            GameThread.onHttpRequestFinished(connection.id)
        }

        private fun httpRemoveConnection(id: Int) {
            synchronized(httpConnections) {
                httpConnections.remove(id)
            }
        }

        private fun updateId() {
            // The library must return a non-null user id, because the !! throws otherwise.
            val rockstarID = Rockstar.rockstarUserID()!!

            GameThread.onRockstarIdChanged(rockstarID)
        }
    }

    override fun httpCancel(id: Int) {
        Log.i(TAG, "[!!] httpCancel: $id")

        // Ids that are unknown or already finished are ignored.
        val connection = httpGetConnection(id) ?: return

        connection.cancelled.set(true)

        // The worker thread may still be running, and its own later removal of this absent key has
        // no effect.
        httpRemoveConnection(id)
    }

    override fun httpGet(
        id: Int,
        url: String,
        headerNames: Array<String>,
        headerValues: Array<String>,
    ) {
        Log.i(TAG, "[!!] httpGet: $id: $url")

        val request = HttpGet(url)

        // headerValues must be at least as long as headerNames, or indexing throws here on the
        // caller's thread before any request is queued. Extra values are ignored.
        headerNames.forEachIndexed { index: Int, name: String ->
            request.addHeader(name, headerValues[index])
        }

        httpAddConnection(id, request)
    }

    override fun httpHead(
        id: Int,
        url: String,
    ) {
        Log.i(TAG, "[!!] httpHead: $id: $url")

        val request = HttpHead(url)

        httpAddConnection(id, request)
    }

    override fun httpPost(
        id: Int,
        url: String,
        headerNames: Array<String>,
        headerValues: Array<String>,
        data: ByteArray,
    ) {
        Log.i(TAG, "[!!] httpPost: $id: $url")

        val request = HttpPost(url)

        headerNames.forEachIndexed { index: Int, name: String ->
            request.addHeader(name, headerValues[index])
        }

        // The body is sent as raw bytes with no content type on the entity, so any content type
        // has to come from the supplied headers.
        request.entity = ByteArrayEntity(data)

        httpAddConnection(id, request)
    }

    override fun rockstarAccountDeletion() {
        Log.i(TAG, "[!!] rockstarAccountDeletion")

        activity.runOnUiThread {
            Log.i(TAG, "[!!] rockstarAccountDeletion: showDialog")

            // On completion the game is notified first and the id is refreshed afterwards.
            Rockstar.startAccountDeletion {
                GameThread.onRockstarAccountDeletionComplete()

                updateId()
            }
        }
    }

    override fun rockstarFetchId() {
        Log.i(TAG, "[!!] rockstarFetchId")

        activity.runOnUiThread {
            updateId()
        }
    }

    /**
     * Unlike the other account calls, this runs on the caller's thread and returns the library's
     * answer directly.
     */
    override fun rockstarInTrial(): Boolean =
        Rockstar.inTrial()

    override fun rockstarRequestReview() {
        Log.i(TAG, "[!!] rockstarRequestReview")

        activity.runOnUiThread {
            Log.i(TAG, "[!!] rockstarRequestReview: requestReviewPotentially")

            Rockstar.requestReviewPotentially()
        }
    }

    override fun rockstarSetLocalePriority(localeTag: String?) {
        Log.i(TAG, "[!!] rockstarSetLocalePriority: $localeTag")

        activity.runOnUiThread {
            Log.i(TAG, "[!!] rockstarSetLocalePriority: setLocalePriority: $localeTag")

            // The priority list always holds exactly one entry, and that entry is null when
            // localeTag is null.
            Rockstar.setLocalePriority(activity, arrayOf(localeTag))
        }
    }

    override fun rockstarShowCloudDisabled() {
        Log.i(TAG, "[!!] rockstarShowCloudDisabled")

        activity.runOnUiThread {
            // The pending notice goes out before the dialog is shown. The dialog's result is
            // ignored, and only completion is reported.
            GameThread.notifyPendingCloudDisabled()

            Log.i(TAG, "[!!] rockstarShowCloudDisabled: showDialog")

            Rockstar.showDialog(
                "cloudsavesdisabledfortrial",
                HashMap()
            ) { _ ->
                GameThread.onRockstarCloudDisabledComplete()
            }
        }
    }

    override fun rockstarShowGate(id: Int) {
        Log.i(TAG, "[!!] rockstarShowGate: $id")

        activity.runOnUiThread {
            // The gate id is sent back with the result, so the game can match each reply to its
            // request.
            GameThread.notifyPendingGate(id)

            Log.i(TAG, "[!!] rockstarShowGate: showGate: $id")

            Rockstar.showGate("{rockstar:gate.play}") { result ->
                GameThread.onRockstarGateComplete(id, result)
            }
        }
    }

    override fun rockstarShowInitial() {
        Log.i(TAG, "[!!] rockstarShowInitial")

        activity.runOnUiThread {
            GameThread.notifyPendingInitial()

            Log.i(TAG, "[!!] rockstarShowInitial: login")

            Rockstar.login("{rockstar:socialclub.gameload}") {
                // The id is refreshed before the completion callback, so the new id is already
                // delivered when the game learns that login finished.
                updateId()

                GameThread.onRockstarInitialComplete()
            }
        }
    }

    override fun rockstarSignIn() {
        Log.i(TAG, "[!!] rockstarSignIn")

        activity.runOnUiThread {
            GameThread.notifyPendingSignIn()

            Log.i(TAG, "[!!] rockstarSignIn: login")

            // Uses the same order as the initial login and differs only in the prompt key and the
            // completion callback.
            Rockstar.login("{rockstar:socialclub.signin}") {
                updateId()

                GameThread.onRockstarSignInComplete()
            }
        }
    }

    override fun rockstarSignOut() {
        Log.i(TAG, "[!!] rockstarSignOut")

        activity.runOnUiThread {
            Log.i(TAG, "[!!] rockstarSignOut: logout")

            // Logout, id refresh and completion all happen in the same UI-thread task, without
            // waiting for any library callback.
            Rockstar.logout()

            updateId()

            GameThread.onRockstarSignOutComplete()
        }
    }
}
