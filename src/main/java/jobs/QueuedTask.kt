/*
 * Wraps one Runnable as an entry of a TaskQueue.
 */
package jobs

class QueuedTask(val runnable: Runnable)
