/*
 * Event listener run when a task ends. On success with a current user, it picks a display name and
 * passes it to onErrorCallback. Otherwise it clears the sending and signed-in flags, shows a
 * translated error and signs the repository out.
 */
package app.comments.viewmodel

import app.state3.MessageInfo
import rs.lib.mp.event.Event
import rs.lib.mp.task.Task2
import i18n.Strings

class LoadCommentsCallback(private val task: Task2, private val vm: CommentsViewModel) :
    (Event) -> Unit {
    override fun invoke(event: Event) {
        if (task.isSuccess() && vm.repository.currentUser != null) {
            val name = vm.repository.customName ?: ""
            var userName = name
            val user = vm.repository.currentUser
            // The user's own name replaces customName unless it is empty or exactly "anonymous".
            // For example, name "anonymous" with customName null yields "".
            if (user != null && user.name.isNotEmpty() && user.name != "anonymous") {
                userName = user.name
            }
            // A missing callback throws IllegalStateException here instead of being skipped
            // silently by the safe call.
            checkNotNull(vm.onErrorCallback)
            vm.onErrorCallback?.invoke(userName)
        } else {
            vm.sending.setValue(false)
            vm.messageListener?.invoke(MessageInfo(message = Strings.translate("Error"), false))
            vm.signedIn.setValue(false)
            vm.repository.signOut()
        }
    }

}
