/*
 * A TaskResult whose value may be any type, including null.
 */
package tasks

typealias PendingTask = TaskResult<Any?>
