package comments

/**
 * The comment editor under the name its hosts use.
 */
typealias CommentEditFragment = CommentFragment
