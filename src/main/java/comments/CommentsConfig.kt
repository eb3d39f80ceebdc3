package comments

/**
 * Switches for the comments screens: demo mode shows sample data in place of the server's, and
 * the banned-accounts settings entry is offered where moderators unban users.
 */
object CommentsConfig {
    @JvmField
    var demoMode = false

    @JvmField
    var bannedAccountsEnabled = true
}
