/*
 * Talks to the comments server's JSON API through a Retrofit service that is built once in the
 * constructor. Each public method fills a request object, encodes it with JsonHelper into a JSON
 * string, sends it with a blocking execute() call and logs the status code. On a 2xx reply the
 * body is parsed into that method's response type. An empty body, a SerializationException or any
 * non-2xx reply all give null, so the return value alone does not show which of these happened.
 * Network failures from execute() are not caught and reach the caller as exceptions.
 */
package app.commento

import app.comments.BaseResponse
import app.comments.BlockedCommentersResponse
import app.comments.CommenterState
import app.comments.CommenterTokenInfo
import app.comments.CommenterTokenRequest
import app.comments.CommenterCredentials
import app.comments.CommentDraftRequest
import app.comments.CommentHexRequest
import app.comments.CommentRequest
import app.comments.CommentTokenRequest
import app.comments.CommentsResponse
import app.comments.ReplyRequest
import app.comments.ResultResponse
import app.comments.RootParentResponse
import app.comments.StateResponse
import app.comments.StatusResponse
import app.download.HttpClientHolder
import i18n.Strings
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import logging.CommentsLogger
import okhttp3.MediaType.Companion.toMediaType
import retrofit2.Retrofit
import retrofit2.converter.kotlinx.serialization.asConverterFactory
import retrofit2.converter.scalars.ScalarsConverterFactory
import rs.lib.mp.json.JsonHelper

class CommentoWebClient {
    /**
     * Created once in init and shared by every request method; the class keeps no other state
     * between calls.
     */
    private val webService: WebService

    init {
        // ignoreUnknownKeys makes the JSON converter skip fields it has no property for, and
        // isLenient lets it accept relaxed syntax such as unquoted keys.
        val json = Json {
            this.ignoreUnknownKeys = true
            this.isLenient = true
        }
        val retrofit = Retrofit.Builder()
            .client(HttpClientHolder.getClient())
            // The yo.commentsServerUrl setting points the client at another host.
            .baseUrl((System.getProperty("yo.commentsServerUrl") ?: "https://comments.example") + "/api/")
            .addConverterFactory(ScalarsConverterFactory.create())
            .addConverterFactory(json.asConverterFactory("application/json".toMediaType()))
            .build()
        // create returns a runtime proxy of the WebService interface whose calls map onto
        // endpoints relative to the base URL.
        this.webService = retrofit.create(WebService::class.java)
    }

    /**
     * Sends the commenter token with the commenter and comment ids and returns the server's
     * StatusResponse, or null on a non-2xx reply, an empty body or a parse error.
     */
    fun blockCommenter(
        token: String,
        commenterHex: String,
        commentHex: String
    ): StatusResponse? {
        val commentRequest = CommentRequest()
        commentRequest.commenterToken = token
        commentRequest.commenterHex = commenterHex
        commentRequest.commentHex = commentHex
        // encodePretty only adds whitespace, and the server reads the same JSON content either
        // way.
        val requestJson = JsonHelper.encodePretty(commentRequest.toJson())
        // execute() runs on the calling thread and waits for the reply, so this must be called
        // from a thread that may block; an IOException from the network is not caught here.
        val response = this.webService.blockCommenter(body = requestJson).execute()
        CommentsLogger.info(
            "CommentoWebClient",
            "blockCommenter: response code=" + response.code()
        )
        // isSuccessful is true only for codes 200 to 299; a 403, for example, skips parsing and
        // falls through to the error-body logging below.
        if (response.isSuccessful) {
            var statusResponse: StatusResponse? = null
            try {
                val body = response.body()
                // A 2xx reply with no body leaves the result null, the same value a failed call
                // returns.
                if (body != null) {
                    val element = JsonHelper.parseElement(body)
                    // The cast requires a top-level JSON object; only SerializationException is
                    // caught, so other exceptions thrown here reach the caller.
                    statusResponse = StatusResponse.parse(element as JsonObject)
                }
                return statusResponse
            } catch (e: SerializationException) {
                CommentsLogger.error("CommentoWebClient", "deleteComment: error parsing response")
                return null
            }
        }
        // On failure the error body is read only to log it; string() consumes the body, so it can
        // be read just once.
        val errorBody = response.errorBody()
        if (errorBody == null) {
            return null
        }
        CommentsLogger.info(
            "CommentoWebClient",
            "blockCommenter: error " + errorBody.string()
        )
        return null
    }

    /**
     * Sends only the commenter token and returns the parsed BlockedCommentersResponse, or null on
     * a non-2xx reply, an empty body or a parse error.
     */
    fun blockedCommenters(token: String): BlockedCommentersResponse? {
        val commenterTokenRequest = CommenterTokenRequest()
        commenterTokenRequest.commenterToken = token
        val requestJson = JsonHelper.encodePretty(commenterTokenRequest.toJson())
        val response = this.webService.blockedCommenters(body = requestJson).execute()
        CommentsLogger.info(
            "CommentoWebClient",
            "blockedCommenters: response code=" + response.code()
        )
        if (response.isSuccessful) {
            var blockedCommentersResponse: BlockedCommentersResponse? = null
            try {
                val body = response.body()
                if (body != null) {
                    val element = JsonHelper.parseElement(body)
                    blockedCommentersResponse = BlockedCommentersResponse.parse(element as JsonObject)
                }
                return blockedCommentersResponse
            } catch (e: SerializationException) {
                CommentsLogger.error("CommentoWebClient", "deleteComment: error parsing response")
                return null
            }
        }
        val errorBody = response.errorBody()
        if (errorBody == null) {
            return null
        }
        CommentsLogger.info(
            "CommentoWebClient",
            "blockedCommenters: error " + errorBody.string()
        )
        return null
    }

    /**
     * Sends the token and the comment id; a non-null ResultResponse means only that the reply was
     * 2xx and parsed into that model.
     */
    fun deleteComment(
        token: String,
        commentHex: String
    ): ResultResponse? {
        val commentTokenRequest = CommentTokenRequest()
        commentTokenRequest.commenterToken = token
        commentTokenRequest.commentHex = commentHex
        val requestJson = JsonHelper.encodePretty(commentTokenRequest.toJson())
        val response = this.webService.deleteComment(body = requestJson).execute()
        CommentsLogger.info(
            "CommentoWebClient",
            "deleteComment: response code=" + response.code()
        )
        if (response.isSuccessful) {
            var resultResponse: ResultResponse? = null
            try {
                val body = response.body()
                if (body != null) {
                    val element = JsonHelper.parseElement(body)
                    resultResponse = ResultResponse.parse(element as JsonObject)
                }
                return resultResponse
            } catch (e: SerializationException) {
                CommentsLogger.error("CommentoWebClient", "deleteComment: error parsing response")
                return null
            }
        }
        val errorBody = response.errorBody()
        if (errorBody == null) {
            return null
        }
        CommentsLogger.info(
            "CommentoWebClient",
            "deleteComment: error " + errorBody.string()
        )
        return null
    }

    /**
     * Posts comment as the markdown field of a new draft under path, attached to parentCommentHex,
     * with a language taken from the current app locale.
     */
    fun postComment(
        token: String,
        path: String,
        comment: String,
        parentCommentHex: String
    ): StateResponse? {
        val commentDraftRequest = CommentDraftRequest()
        val locale = Strings.getLocale()
        // A null locale throws IllegalStateException here, before any request is built or sent.
        checkNotNull(locale)
        // Strings.getLanguage turns the locale into the value of the draft's lang field, so the
        // app's current language decides what is sent.
        commentDraftRequest.lang = Strings.getLanguage(locale)
        commentDraftRequest.commenterToken = token
        commentDraftRequest.path = path
        commentDraftRequest.markdown = comment
        commentDraftRequest.parentHex = parentCommentHex
        val requestJson = JsonHelper.encodePretty(commentDraftRequest.toJson())
        val response = this.webService.newComment(body = requestJson).execute()
        CommentsLogger.info(
            "CommentoWebClient",
            "self: response code=" + response.code()
        )
        if (response.isSuccessful) {
            var stateResponse: StateResponse? = null
            try {
                val body = response.body()
                if (body != null) {
                    val element = JsonHelper.parseElement(body)
                    stateResponse = StateResponse.parse(element as JsonObject)
                }
                return stateResponse
            } catch (e: SerializationException) {
                CommentsLogger.error("CommentoWebClient", "postComment: error parsing response")
                return null
            }
        }
        val errorBody = response.errorBody()
        if (errorBody == null) {
            return null
        }
        CommentsLogger.info(
            "CommentoWebClient",
            "self: error " + errorBody.string()
        )
        return null
    }

    /**
     * Unlike the other methods, this one sends no commenter token: the request carries only the
     * comment id, and the reply parses into RootParentResponse.
     */
    fun requestContext(commentHex: String): RootParentResponse? {
        val commentHexRequest = CommentHexRequest()
        commentHexRequest.commentHex = commentHex
        val requestJson = JsonHelper.encodePretty(commentHexRequest.toJson())
        val response = this.webService.context(body = requestJson).execute()
        CommentsLogger.info(
            "CommentoWebClient",
            "requestContext: response code=" + response.code()
        )
        if (response.isSuccessful) {
            var rootParentResponse: RootParentResponse? = null
            try {
                val body = response.body()
                if (body != null) {
                    val element = JsonHelper.parseElement(body)
                    rootParentResponse = RootParentResponse.parse(element as JsonObject)
                }
                return rootParentResponse
            } catch (e: SerializationException) {
                CommentsLogger.error("CommentoWebClient", "requestContext: error parsing response")
                return null
            }
        }
        val errorBody = response.errorBody()
        if (errorBody == null) {
            return null
        }
        CommentsLogger.info(
            "CommentoWebClient",
            "requestContext: error " + errorBody.string()
        )
        return null
    }

    fun self(token: String): CommenterState? {
        // The request is built through the CommenterTokenInfo constructor rather than through
        // setters; the reply parses into CommenterState.
        val requestJson = JsonHelper.encodePretty(CommenterTokenInfo(token).toJson())
        val response = this.webService.self(body = requestJson).execute()
        CommentsLogger.info(
            "CommentoWebClient",
            "self: response code=" + response.code()
        )
        if (response.isSuccessful) {
            var commenterState: CommenterState? = null
            try {
                val body = response.body()
                if (body != null) {
                    val element = JsonHelper.parseElement(body)
                    commenterState = CommenterState.parse(element as JsonObject)
                }
                return commenterState
            } catch (e: SerializationException) {
                CommentsLogger.error("CommentoWebClient", "self: error parsing response")
                return null
            }
        }
        val errorBody = response.errorBody()
        if (errorBody == null) {
            return null
        }
        CommentsLogger.info(
            "CommentoWebClient",
            "self: error " + errorBody.string()
        )
        return null
    }

    /**
     * Sends token, path and parentHex together and returns the parsed CommentsResponse, or null on
     * a non-2xx reply, an empty body or a parse error.
     */
    fun subTreeCommentList(
        token: String,
        path: String,
        parentHex: String
    ): CommentsResponse? {
        val replyRequest = ReplyRequest()
        replyRequest.commenterToken = token
        replyRequest.path = path
        replyRequest.parentHex = parentHex
        val requestJson = JsonHelper.encodePretty(replyRequest.toJson())
        val response = this.webService.subTreeCommentList(body = requestJson).execute()
        CommentsLogger.info(
            "CommentoWebClient",
            "subTreeCommentList: response code=" + response.code()
        )
        if (response.isSuccessful) {
            var commentsResponse: CommentsResponse? = null
            try {
                val body = response.body()
                if (body != null) {
                    val element = JsonHelper.parseElement(body)
                    commentsResponse = CommentsResponse.parse(element as JsonObject)
                }
                return commentsResponse
            } catch (e: SerializationException) {
                CommentsLogger.error("CommentoWebClient", "subTreeCommentList: error parsing response")
                return null
            }
        }
        val errorBody = response.errorBody()
        if (errorBody == null) {
            return null
        }
        CommentsLogger.info(
            "CommentoWebClient",
            "subTreeCommentList: error " + errorBody.string()
        )
        return null
    }

    /**
     * Sends the token and the commenter id; unlike blockCommenter it needs no comment id, and the
     * reply parses into the plain BaseResponse.
     */
    fun unblockCommenter(
        token: String,
        commenterHex: String
    ): BaseResponse? {
        val commenterCredentials = CommenterCredentials()
        commenterCredentials.commenterToken = token
        commenterCredentials.commenterHex = commenterHex
        val requestJson = JsonHelper.encodePretty(commenterCredentials.toJson())
        val response = this.webService.unblockCommenter(body = requestJson).execute()
        CommentsLogger.info(
            "CommentoWebClient",
            "unblockCommenter: response code=" + response.code()
        )
        if (response.isSuccessful) {
            var baseResponse: BaseResponse? = null
            try {
                val body = response.body()
                if (body != null) {
                    val element = JsonHelper.parseElement(body)
                    baseResponse = BaseResponse.parse(element as JsonObject)
                }
                return baseResponse
            } catch (e: SerializationException) {
                CommentsLogger.error("CommentoWebClient", "deleteComment: error parsing response")
                return null
            }
        }
        val errorBody = response.errorBody()
        if (errorBody == null) {
            return null
        }
        CommentsLogger.info(
            "CommentoWebClient",
            "unblockCommenter: error " + errorBody.string()
        )
        return null
    }
}
