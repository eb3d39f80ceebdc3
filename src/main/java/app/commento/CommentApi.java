package app.commento;

import f5.b_2;

import h5.a_2;
import h5.i_2;
import h5.o_2;

public interface CommentApi {

    /**
     * Default Origin header, used when bit 0 of flags is set in Defaults.
     */
    String YW_API_RO = "http://landscape.example";

    /**
     * Each call posts the given body to its path with the caller's Origin header; the response
     * arrives as a String.
     */
    @o_2("comment/subtreelist")
    b_2<String> subTreeCommentList(@i_2("Origin") String origin, @a_2 String comment);

    @o_2("commenter/blockedCommenters")
    b_2<String> blockedCommenters(@i_2("Origin") String origin, @a_2 String comment);

    @o_2("commenter/self")
    b_2<String> self(@i_2("Origin") String origin, @a_2 String comment);

    @o_2("comment/new")
    b_2<String> newComment(@i_2("Origin") String origin, @a_2 String comment);

    @o_2("commenter/block")
    b_2<String> blockCommenter(@i_2("Origin") String origin, @a_2 String comment);

    @o_2("commenter/unblock")
    b_2<String> unblockCommenter(@i_2("Origin") String origin, @a_2 String comment);

    @o_2("comment/context")
    b_2<String> context(@i_2("Origin") String origin, @a_2 String comment);

    @o_2("comment/delete")
    b_2<String> deleteComment(@i_2("Origin") String origin, @a_2 String comment);


    /**
     * Default-argument helpers: a set bit 0 in the flags replaces the origin with YW_API_RO, and a
     * non-null last argument is rejected.
     */
    final class Defaults {
        public static b_2 subTreeCommentList(CommentApi commentApi, String origin, String data, int flags, Object obj) {
            // A non-null obj marks a super call, which these helpers do not support.
            if (obj != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: subTreeCommentList");
            } else {
                String originArg;
                // Example: flags 1 uses YW_API_RO; flags 0 keeps the passed origin, even when it
                // is null.
                originArg = (flags & 1) != 0 ? CommentApi.YW_API_RO : origin;
                return commentApi.subTreeCommentList(originArg, data);
            }
        }

        public static b_2 blockedCommenters(CommentApi commentApi, String str, String str2, int i, Object obj) {
            if (obj != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: blockedCommenters");
            } else {
                // Same bit rule as subTreeCommentList: only bit 0 is checked, other bits are
                // ignored.
                if ((i & 1) != 0) {
                    str = CommentApi.YW_API_RO;
                }
                return commentApi.blockedCommenters(str, str2);
            }
        }

        public static b_2 self(CommentApi commentApi, String str, String str2, int i, Object obj) {
            if (obj != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: self");
            } else {
                if ((i & 1) != 0) {
                    str = CommentApi.YW_API_RO;
                }
                return commentApi.self(str, str2);
            }
        }

        public static b_2 newComment(CommentApi commentApi, String str, String str2, int i, Object obj) {
            if (obj != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: newComment");
            } else {
                if ((i & 1) != 0) {
                    str = CommentApi.YW_API_RO;
                }
                return commentApi.newComment(str, str2);
            }
        }

        public static b_2 blockCommenter(CommentApi commentApi, String str, String str2, int i, Object obj) {
            // Fails the same way as every other helper here, naming the function in the message.
            if (obj != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: blockCommenter");
            } else {
                if ((i & 1) != 0) {
                    str = CommentApi.YW_API_RO;
                }
                return commentApi.blockCommenter(str, str2);
            }
        }

        public static b_2 unblockCommenter(CommentApi commentApi, String str, String str2, int i, Object obj) {
            if (obj != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: unblockCommenter");
            } else {
                if ((i & 1) != 0) {
                    str = CommentApi.YW_API_RO;
                }
                return commentApi.unblockCommenter(str, str2);
            }
        }

        public static b_2 context(CommentApi commentApi, String str, String str2, int i, Object obj) {
            if (obj != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: context");
            } else {
                if ((i & 1) != 0) {
                    str = CommentApi.YW_API_RO;
                }
                return commentApi.context(str, str2);
            }
        }

        public static b_2 deleteComment(CommentApi commentApi, String str, String str2, int i, Object obj) {
            if (obj != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: deleteComment");
            } else {
                if ((i & 1) != 0) {
                    str = CommentApi.YW_API_RO;
                }
                return commentApi.deleteComment(str, str2);
            }
        }
    }
}
