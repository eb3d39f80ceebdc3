/*
 * Signs a commenter in with a Google access token through three requests, each started by the
 * handler of the one before. It fetches a commenter token, calls the OAuth callback as a text
 * download, and then posts the token to fetch the commenter profile. The yo.commentsServerUrl
 * system property, if set, replaces the default host for the token and profile requests. doInit
 * flushes the cache, starts the chain, and logs the final outcome.
 */
package comments2

import app.comments.Commenter
import app.comments.CommenterState
import app.comments.CommenterTokenInfo
import app.comments.CommenterTokenResponse
import app.commento.CommentoUrls
import app.download.DownloadTaskFactory
import app.download.TextTask
import app.util2.MiscHelper
import app.core2.writeLog
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.RsError
import rs.lib.mp.json.JsonDownloadTask
import rs.lib.mp.json.JsonUploadTask
import rs.lib.mp.task.CompositeTask

class SignWithGoogleTokenTask (private val accessToken: String): CompositeTask() {
    /**
     * Lateinit; it is set by the token handler before the callback is sent.
     */
    lateinit var commenterToken: String
    /**
     * Lateinit; it is set only when the profile reply has success set and also contains a
     * commenter.
     */
    lateinit var commenter: Commenter


    private fun downloadCommenterInfo() {
        writeLog("SignWithGoogleTokenTask", "downloadCommenterInfo: ...")
        val info = CommenterTokenInfo(commenterToken)
        // The profile request posts the commenter token as a JSON body with the shared origin
        // headers.
        val task = JsonUploadTask((System.getProperty("yo.commentsServerUrl") ?: "https://comments.example") + "/api/commenter/self", info.toJson())
        task.onFinishSignal.addListener { handleDownloadCommenterInfoResult(task) }
        task.setHeaders(CommentoUrls.shared.originHeaders())
        add(task)
    }

    private fun downloadCommenterToken() {
        writeLog("SignWithGoogleTokenTask", "downloadCommenterToken: ...")
        // The host comes from the system property when it is set, otherwise from the default.
        val task = JsonDownloadTask((System.getProperty("yo.commentsServerUrl") ?: "https://comments.example") + "/api//commenter/token/new")
        task.headers = CommentoUrls.shared.originHeaders()
        task.onFinishSignal.addListener { handleDownloadCommenterTokenResult(task) }
        task.start()
        add(task, false, "successive")
    }


    private fun handleDownloadCommenterInfoResult(t: JsonUploadTask) {
        val responseOk = t.isSuccess
        writeLog("SignWithGoogleTokenTask", "handleDownloadCommenterInfoResult: $responseOk")
        if (!responseOk) return

        // The upload result is accepted only as a JSON object, and anything else ends the task
        // with an error.
        val json = t.result
        if (json == null || json !is JsonObject) {
            errorFinish(RsError("error", "Error getting profile"))
            return
        }
        val response = CommenterState.parser.parse(json)
        val commenterOk = response.success && response.commenter != null
        if (!commenterOk) {
            errorFinish(RsError("error", "Profile missing in response"))
            return
        }
        commenter = checkNotNull(response.commenter)
    }

    private fun handleDownloadCommenterTokenResult(t: JsonDownloadTask) {
        val responseOk = t.isSuccess
        writeLog("SignWithGoogleTokenTask", "handleDownloadCommenterTokenResult: $responseOk")
        if (!responseOk) return

        // A reply that is null or not an object ends the task before the token is parsed.
        val json = t.json
        if (json == null || json !is JsonObject) {
            errorFinish(RsError("error", "Error getting token"))
            return
        }
        val response = CommenterTokenResponse.parser.parse(json)
        if (response.commenterToken == null) {
            errorFinish(RsError("error", "No token in response"))
            return
        }
        // The token is stored in the property before the callback is sent, so the profile step can
        // read it later.
        commenterToken = checkNotNull(response.commenterToken)
        sendGoogleCallback(commenterToken, accessToken)
    }

    /**
     * The callback body is never parsed. Only the task's success flag decides whether the profile
     * is requested.
     */
    private fun handleSendGoogleCallbackResult(t: TextTask) {
        val responseOk = t.isSuccess
        writeLog("SignWithGoogleTokenTask", "handleSendGoogleCallbackResult: $responseOk")
        if (!responseOk) return
        downloadCommenterInfo()
    }


    /**
     * These parameters shadow the properties of the same names. The caller passes the values
     * stored in those properties.
     */
    private fun sendGoogleCallback(commenterToken: String, accessToken: String) {
        writeLog("SignWithGoogleTokenTask", "sendGoogleCallback: ...")
        val url = CommentoUrls.shared.oauthCallbackUrl(commenterToken, accessToken)
        // The callback uses a text task from DownloadTaskFactory, so its reply is not read as
        // JSON.
        val vfsTask = DownloadTaskFactory.createTextTask(url)
        vfsTask.start()
        vfsTask.onFinishSignal.addListener { handleSendGoogleCallbackResult(vfsTask) }
        add(vfsTask, false, "successive")
    }


    override fun doInit() {
        super.doInit()
        MiscHelper.flushCache()
        downloadCommenterToken()

        // This listener is attached during init, so it logs the final success state, including
        // finishes caused by errorFinish.
        onFinishSignal.addListener {
            val success = isSuccess
            writeLog("SignWithGoogleTokenTask", "onFinish: $success")
        }
    }

}
