/*
 * Declares Retrofit HTTP endpoints for comment and commenter operations, plus a nested Defaults
 * helper. Each endpoint is a POST whose request body is a String and whose response comes back as
 * Call<String>. Every endpoint takes the Origin header value as its first argument. Defaults wraps
 * each endpoint with an int flag word. When bit 0 of that word is set, the caller's origin is
 * replaced by the YW_API_RO constant before the interface method is called. A non-null trailing
 * argument makes the helper throw instead of calling anything.
 */
package app.commento;

import retrofit2.Call;

import retrofit2.http.Body;
import retrofit2.http.Header;
import retrofit2.http.POST;

public interface CommentApi {

    /**
     * This is the Origin value the Defaults helpers substitute when bit 0 of their flags is set;
     * as an interface field it is implicitly public static final.
     */
    String YW_API_RO = "http://landscape.example";

    /**
     * The paths have no leading slash, so Retrofit resolves them against the base URL of the
     * Retrofit instance that created the implementation.
     */
    @POST("comment/subtreelist")
    Call<String> subTreeCommentList(@Header("Origin") String origin, @Body String comment);

    @POST("commenter/blockedCommenters")
    Call<String> blockedCommenters(@Header("Origin") String origin, @Body String comment);

    @POST("commenter/self")
    Call<String> self(@Header("Origin") String origin, @Body String comment);

    @POST("comment/new")
    Call<String> newComment(@Header("Origin") String origin, @Body String comment);

    @POST("commenter/block")
    Call<String> blockCommenter(@Header("Origin") String origin, @Body String comment);

    @POST("commenter/unblock")
    Call<String> unblockCommenter(@Header("Origin") String origin, @Body String comment);

    @POST("comment/context")
    Call<String> context(@Header("Origin") String origin, @Body String comment);

    @POST("comment/delete")
    Call<String> deleteComment(@Header("Origin") String origin, @Body String comment);


    /**
     * Holds static wrappers, one per endpoint, that take the interface instance explicitly and
     * fill in a default Origin; they return the raw Call type.
     */
    final class Defaults {
        /**
         * Bit 0 of flags chooses the origin: flags=1 sends YW_API_RO and flags=0 sends the given
         * origin, while other bits are ignored. obj must be null; otherwise
         * UnsupportedOperationException is thrown and no request is built.
         */
        public static Call subTreeCommentList(CommentApi commentApi, String origin, String data, int flags, Object obj) {
            if (obj != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: subTreeCommentList");
            } else {
                String originArg;
                originArg = (flags & 1) != 0 ? CommentApi.YW_API_RO : origin;
                return commentApi.subTreeCommentList(originArg, data);
            }
        }

        /**
         * Follows the same rule as subTreeCommentList, but writes the default back into the origin
         * parameter. For example, flags=3 still has bit 0 set and so sends YW_API_RO.
         */
        public static Call blockedCommenters(CommentApi commentApi, String origin, String data, int flags, Object obj) {
            if (obj != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: blockedCommenters");
            } else {
                if ((flags & 1) != 0) {
                    origin = CommentApi.YW_API_RO;
                }
                return commentApi.blockedCommenters(origin, data);
            }
        }

        public static Call self(CommentApi commentApi, String origin, String data, int flags, Object obj) {
            if (obj != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: self");
            } else {
                if ((flags & 1) != 0) {
                    origin = CommentApi.YW_API_RO;
                }
                return commentApi.self(origin, data);
            }
        }

        public static Call newComment(CommentApi commentApi, String origin, String data, int flags, Object obj) {
            if (obj != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: newComment");
            } else {
                if ((flags & 1) != 0) {
                    origin = CommentApi.YW_API_RO;
                }
                return commentApi.newComment(origin, data);
            }
        }

        public static Call blockCommenter(CommentApi commentApi, String origin, String data, int flags, Object obj) {
            if (obj != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: blockCommenter");
            } else {
                if ((flags & 1) != 0) {
                    origin = CommentApi.YW_API_RO;
                }
                return commentApi.blockCommenter(origin, data);
            }
        }

        public static Call unblockCommenter(CommentApi commentApi, String origin, String data, int flags, Object obj) {
            if (obj != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: unblockCommenter");
            } else {
                if ((flags & 1) != 0) {
                    origin = CommentApi.YW_API_RO;
                }
                return commentApi.unblockCommenter(origin, data);
            }
        }

        public static Call context(CommentApi commentApi, String origin, String data, int flags, Object obj) {
            if (obj != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: context");
            } else {
                if ((flags & 1) != 0) {
                    origin = CommentApi.YW_API_RO;
                }
                return commentApi.context(origin, data);
            }
        }

        public static Call deleteComment(CommentApi commentApi, String origin, String data, int flags, Object obj) {
            if (obj != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: deleteComment");
            } else {
                if ((flags & 1) != 0) {
                    origin = CommentApi.YW_API_RO;
                }
                return commentApi.deleteComment(origin, data);
            }
        }
    }
}
