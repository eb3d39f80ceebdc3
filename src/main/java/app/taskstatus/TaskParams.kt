/*
 * Pairs a file id with a task id and prints them as "f=…, t=…".
 */
package app.taskstatus

class TaskParams(val fileId:String, val taskId:Long) {

    override fun toString(): String {
        return "f=$fileId, t=$taskId"
    }
}
