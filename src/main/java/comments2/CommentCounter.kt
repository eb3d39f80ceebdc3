package comments2

/**
 * The comment count of the open thread as the server reports it, and whether the signed-in
 * commenter moderates it.
 */
class CommentCounter {
    var count = 0
    var isModerator = false

    fun canModerate(): Boolean = isModerator
}
