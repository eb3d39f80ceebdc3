/*
 * Signs a commenter in with a Huawei ID token through three requests, each started by the handler
 * of the one before. First it fetches a new commenter token, then it sends that token with the
 * Huawei token to a callback, and last it posts the token to fetch the commenter profile. A failed
 * request makes its handler return without going on. Bad JSON or missing fields end the whole task
 * through errorFinish.
 */
package comments2

import app.comments.Commenter
import app.comments.CommenterState
import app.comments.CommenterTokenInfo
import app.comments.CommenterTokenResponse
import app.comments.BaseResponse
import app.commento.CommentoUrls
import app.core2.writeLog
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.RsError
import rs.lib.mp.json.JsonDownloadTask
import rs.lib.mp.json.JsonUploadTask
import rs.lib.mp.task.CompositeTask

class SignInWithHuaweiTokenTask(private val huaweiIdToken: String) : CompositeTask() {
    /**
     * Set once the token request succeeds. Reading it earlier throws, because it is lateinit.
     */
    lateinit var commenterToken: String
    /**
     * Assigned only when the profile step succeeds, so it is readable only after the whole chain
     * succeeds.
     */
    lateinit var commenter: Commenter

    /**
     * This is the last step. Its upload is added without being started here, unlike the two
     * earlier requests.
     */
    private fun downloadCommenterInfo() {
        writeLog("SignInWithHuaweiToken", "downloadCommenterInfo: ...")
        val info = CommenterTokenInfo(commenterToken)
        val task = JsonUploadTask("https://comments.example/api/commenter/self", info.toJson())
        task.onFinishSignal.addListener { handleDownloadCommenterInfoResult(task) }
        task.setHeaders(CommentoUrls.shared.originHeaders())
        add(task)
    }

    private fun downloadCommenterToken() {
        writeLog("SignInWithHuaweiToken", "downloadCommenterToken: ...")
        val task = JsonDownloadTask("https://comments.example/api//commenter/token/new")
        task.headers = CommentoUrls.shared.originHeaders()
        task.onFinishSignal.addListener { handleDownloadCommenterTokenResult(task) }
        // The token request is started right away and then added with the arguments false and
        // "successive".
        task.start()
        add(task, false, "successive")
    }

    private fun handleDownloadCommenterInfoResult(t: JsonUploadTask) {
        val responseOk = t.isSuccess
        writeLog("SignInWithHuaweiToken", "handleDownloadCommenterInfoResult: $responseOk")
        if (!responseOk) return

        val json = t.result
        if (json == null || json !is JsonObject) {
            errorFinish(RsError("error", "Error getting profile"))
            return
        }
        val response = CommenterState.parser.parse(json)
        // The profile is accepted only when the reply has success set and also contains a
        // commenter.
        val commenterOk = response.success && response.commenter != null
        if (!commenterOk) {
            errorFinish(RsError("error", "Profile missing in response"))
            return
        }
        commenter = checkNotNull(response.commenter)
    }

    private fun handleDownloadCommenterTokenResult(t: JsonDownloadTask) {
        val responseOk = t.isSuccess
        writeLog("SignInWithHuaweiToken", "handleDownloadCommenterTokenResult: $responseOk")
        if (!responseOk) return

        // The token reply is read through the json property, and anything that is not a JSON
        // object is rejected.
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
        // The token must be stored before sendHuaweiCallback runs, because that method reads the
        // property to build the callback URL.
        commenterToken = checkNotNull(response.commenterToken)
        sendHuaweiCallback()
    }

    private fun handleSendHuaweiCallbackResult(t: JsonDownloadTask) {
        val responseOk = t.isSuccess
        writeLog("SignInWithHuaweiToken", "handleSendHuaweiCallbackResult: $responseOk")
        if (!responseOk) return

        // Here the reply is read through jsonObject, so a null value is treated as a reply that is
        // not JSON.
        val json = t.jsonObject
        if (json == null) {
            errorFinish(RsError("error", "Not json response"))
            return
        }
        val response = BaseResponse.parser.parse(json)
        if (!response.success) {
            // The server's own message is used as the error text when one is present.
            errorFinish(RsError("error", response.message ?: "Error response"))
            return
        }
        downloadCommenterInfo()
    }

    private fun sendHuaweiCallback() {
        writeLog("SignInWithHuaweiToken", "sendHuaweiCallback: ...")
        // The callback URL carries both the commenter token and the Huawei ID token.
        val url = CommentoUrls.shared.huaweiCallbackUrl(commenterToken, huaweiIdToken)
        val vfsTask = JsonDownloadTask(url)
        vfsTask.start()
        vfsTask.onFinishSignal.addListener { handleSendHuaweiCallbackResult(vfsTask) }
        add(vfsTask, false, "successive")
    }

    /**
     * Only the token request is queued at init, and each later step is added by the handler before
     * it.
     */
    override fun doInit() {
        super.doInit()
        downloadCommenterToken()
    }
}
