/*
 * Runs one deferred action, chosen by an integer case id, against an untyped target, so one
 * Runnable class can stand in for many small callbacks posted to executors, handlers and async
 * queues. run builds a Runnable lambda for the matching case, casts target to the type that case
 * expects, and runs it at once on the calling thread. If caseId and the target's type do not
 * match, the cast throws a ClassCastException. Cases 12 and 13 enqueue a new DispatchRunnable with
 * the same id and target, so they repeat on a timer, while several other cases hand work to an
 * executor through BoundRunnable, BoundCall or BoundPairCall wrappers.
 */
package app.firestore.dispatch

import android.app.Activity
import android.os.Build

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ProcessLifecycleOwner

import auth.User

import backfill.BackfillScheduler

import background.BackgroundJob

import callback.BoundRunnable

import com.google.firebase.firestore.core.OnlineState
import com.google.firebase.firestore.remote.Stream
import com.google.firebase.firestore.remote.AbstractStream
import com.google.firebase.firestore.util.AsyncQueue.TimerId

import controller.ControllerListener
import controller.DeferredTask
import controller.PendingCallback

import dev.fluttercommunity.plus.connectivity.ConnectivityBroadcastReceiver

import functions.BoundCall
import functions.BoundPairCall

import gc.GcScheduler

import host.DrawnExecutor
import host.HostActivity

import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.platform.PlatformViewsController
import io.flutter.plugins.firebase.firestore.streamhandler.SnapshotsInSyncStreamHandler

import io.grpc.okhttp.internal.DelayedTask

import jobs.DocumentsView

import local.GcResults
import local.IndexBackfiller
import local.LocalStore
import local.RowConsumer

import metastore.SerializableKeysMap

import migration.OverlayMigration

import network.OnlineStateTracker
import network.StreamObserver
import network.StreamTask

import recreate.ActivityRecreator
import recreate.RecreationCallbacks

import state.OwnerState

import support.Diagnostics

import tasks.BoundPairRunnable

import transaction.TransactionAttempt
import transaction.TransactionRunner

import usermeta.UserMetadata

import java.util.Collections
import java.util.HashMap
import java.util.HashSet
import java.util.Locale

/**
 * Runs one of several deferred actions, selected by [caseId], against [target].
 */
class DispatchRunnable(val caseId: Int, val target: Any?) : Runnable {

    /**
     * Each branch yields a Runnable that is run immediately, so a return@Runnable inside a branch
     * only leaves that lambda.
     */
    override fun run() {
        when (caseId) {
            0 -> Runnable {
                val queue = target as TaskQueue
                // Drains tasks in FIFO order until the list empties or a blocker appears. The head
                // is run before it is removed, so a task that sets blocker stops the loop with the
                // next task still at index 0, and a task that throws stays at the head.
                while (queue.pendingTasks.isNotEmpty() && queue.blocker == null) {
                    queue.pendingTasks[0].runnable.run()
                    queue.pendingTasks.removeAt(0)
                }
            }
            1 -> Runnable {
                val userMetadata = target as UserMetadata
                var changed = false
                var str: String? = null
                // The mark on userId flags an unsaved change. Reading and clearing it under the
                // lock means only one run can take a given change, while the store write happens
                // after the lock is released.
                synchronized(userMetadata.userId) {
                    if (userMetadata.userId.isMarked) {
                        changed = true
                        str = userMetadata.userId.reference
                        userMetadata.userId.set(str, false)
                    }
                }
                if (changed) {
                    userMetadata.metaDataStore.writeUserId(userMetadata.sessionId, str)
                }
            }

            2 -> Runnable {
                val keysState = target as SerializableKeysMap
                var unmodifiableMap: Map<String, String>? = null
                keysState.pendingWrite.set(null)
                synchronized(keysState) {
                    if (keysState.keysMap.isMarked) {
                        val currentKeys = keysState.keysMap.reference
                        // The keys are copied under the map's own lock into a new HashMap wrapped
                        // as unmodifiable, so the write below uses a snapshot that later edits to
                        // currentKeys cannot change.
                        synchronized(currentKeys) { unmodifiableMap = Collections.unmodifiableMap(HashMap(currentKeys.keys)) }
                        val keysRef = keysState.keysMap
                        // Keeps the same reference but clears the mark, so a later run writes
                        // nothing until the mark is set again.
                        keysRef.set(keysRef.reference, false)
                    }
                }
                // unmodifiableMap is still null when nothing was marked, and then no write is
                // issued.
                if (unmodifiableMap != null) {
                    val metadata = keysState.metadata
                    metadata.metaDataStore.writeKeyData(metadata.sessionId, unmodifiableMap!!, keysState.isInternal)
                }
            }

            3 -> Runnable {
                val pendingCallback = target as PendingCallback
                val callback = pendingCallback.callback
                if (callback != null) {
                    val ownerState = callback.owner as OwnerState
                    // The callback fires only while its owner is neither released nor closed.
                    // pending is cleared in every case that reaches the end, including when
                    // callback is null.
                    if (!ownerState.released && !ownerState.closed) {
                        callback.fire()
                    }
                }
                pendingCallback.pending = null
            }

            4 -> Runnable {
                (target as DeferredTask).execute()
            }

            5 -> Runnable {
                val controller = (target as ControllerListener).controller
                // The controller is not run on this thread; BoundRunnable case 16 is submitted to
                // the controller's own executor.
                controller.executor.execute(BoundRunnable(16, controller))
            }

            6 -> Runnable {
                val owner = target as ProcessLifecycleOwner
                val registry = owner.registry
                // ON_PAUSE is sent only when no activity is resumed. ON_STOP also needs no started
                // activity and a pause already sent, so it never comes before the pause. For
                // example, resumedCounter 0 with startedCounter 1 dispatches only ON_PAUSE.
                if (owner.resumedCounter == 0) {
                    owner.pauseSent = true
                    registry.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE)
                }
                if (owner.startedCounter == 0 && owner.pauseSent) {
                    registry.handleLifecycleEvent(Lifecycle.Event.ON_STOP)
                    owner.stopSent = true
                }
            }

            7 -> Runnable {
                val executor = target as DrawnExecutor
                // If currentRunnable throws, the field is left set; otherwise it is cleared after
                // running, even when it was already null.
                executor.currentRunnable?.run()
                executor.currentRunnable = null
            }

            8 -> Runnable {
                HostActivity.runPending(target as HostActivity?)
            }

            9 -> Runnable {
                (target as MethodChannel.Result).notImplemented()
            }

            10 -> Runnable {
                val runner = target as TransactionRunner
                val remoteStore = runner.remoteStore
                // Each attempt gets a fresh TransactionAttempt on the remote datastore. Its
                // completion is handled on the async queue's executor by BoundPairCall case 2,
                // which receives both the runner and this attempt.
                val transaction = TransactionAttempt(remoteStore.datastore)
                runner.updateFunction.apply(transaction).addCompletionListener(runner.asyncQueue.executor, BoundPairCall(2, runner, transaction))
            }

            11 -> Runnable {
                ConnectivityBroadcastReceiver.a(target as ConnectivityBroadcastReceiver?)
            }

            12 -> Runnable {
                val scheduler = target as BackfillScheduler
                val backfiller = scheduler.backfiller
                // The backfill runs inside a persistence transaction whose result is cast to Int
                // as the count of documents written. If the transaction throws, the reschedule
                // below is never reached.
                val documentsWritten = backfiller.persistence.runTransaction("Backfill Indexes", BoundCall(
                    15,
                    backfiller
                )) as Int
                Diagnostics.debug("IndexBackfiller", "Documents written: %s", documentsWritten)
                // Re-enqueues this same case and scheduler after rescheduleDelayMs and keeps the
                // handle in scheduledTask, so backfill repeats for as long as each run completes.
                scheduler.scheduledTask = scheduler.asyncQueue.enqueueAfterDelay(
                    TimerId.INDEX_BACKFILL,
                    IndexBackfiller.rescheduleDelayMs,
                    DispatchRunnable(12, scheduler)
                )
            }

            13 -> Runnable {
                val garbageCollectionScheduler = target as GcScheduler
                val garbageCollector = garbageCollectionScheduler.collector
                val localStore = garbageCollectionScheduler.localStore
                // Follows the same self-rescheduling pattern as case 12. Collection runs in a
                // transaction, hasRun is set, and the handle for the next delayed run is stored in
                // gcTask.
                val collectGarbageResult = garbageCollector.persistence.runTransaction("Collect garbage", BoundPairCall(4, garbageCollector, localStore)) as GcResults
                garbageCollectionScheduler.hasRun = true
                garbageCollectionScheduler.gcTask = garbageCollectionScheduler.asyncQueue.enqueueAfterDelay(
                    TimerId.GARBAGE_COLLECTION,
                    LocalStore.gcDelayMs,
                    DispatchRunnable(13, garbageCollectionScheduler)
                )
            }

            14 -> Runnable {
                // Rebuilds overlays for every user with queued mutations, then removes the migration marker
                val migration = target as OverlayMigration
                // A one-element array is used so RowConsumer case 1 can report back from the row
                // loop. The migration body runs only when hasMarker[0] ends up true.
                val hasMarker = arrayOf(false)
                val persistence = migration.persistence
                persistence.query("SELECT migration_name FROM data_migrations").forEachRow(RowConsumer(1, hasMarker))
                if (hasMarker[0]) {
                    val uids = HashSet<String>()
                    val cursor = persistence.query("SELECT DISTINCT uid FROM mutation_queues").openCursor()
                    // On error the cursor is closed and any close failure is attached as
                    // suppressed before the original is rethrown. On success the cursor is closed
                    // after the loop.
                    try {
                        while (cursor.moveToNext()) {
                            uids.add(cursor.getString(0))
                        }
                    } catch (th: Throwable) {
                        try {
                            cursor.close()
                        } catch (closeError: Throwable) {
                            th.addSuppressed(closeError)
                        }
                        throw th
                    }
                    cursor.close()
                    val remoteDocumentCache = persistence.remoteDocumentCache
                    for (uid in uids) {
                        val user = User(uid)
                        val mutationQueue = persistence.mutationQueue(user, persistence.indexManager(user))
                        // Keys from all of a user's batches are merged into a set, so a document
                        // touched by several batches is fetched and overlaid once.
                        val keys = HashSet<Any?>()
                        for (batch in mutationQueue.allBatches()) {
                            keys.addAll(batch.keys())
                        }
                        val overlayCache = persistence.overlayCache(user)
                        DocumentsView(11, remoteDocumentCache, mutationQueue, overlayCache, persistence.indexManager(user)).saveOverlays(remoteDocumentCache.getAll(keys))
                    }
                    // The marker row is deleted only after every user's overlays are saved, so a
                    // failure partway leaves it in place for a later run of this case.
                    persistence.execute("DELETE FROM data_migrations WHERE migration_name = ?", "BUILD_OVERLAYS")
                }
            }

            15 -> Runnable { PlatformViewsController.b(target as PlatformViewsController?) }

            16 -> Runnable { SnapshotsInSyncStreamHandler.a(target as EventChannel.EventSink?) }

            17 -> Runnable {
                val stream = (target as StreamOpenTask).stream
                Diagnostics.debug(stream.javaClass.simpleName, "(%x) Stream is open", System.identityHashCode(stream))
                // The state is set to Open before listener.onOpen is called, so the listener
                // already sees the open state.
                stream.state = Stream.State.Open
                stream.listener.onOpen()
                // A health check is scheduled only if none is pending, so repeated opens do not
                // stack timers. StreamTask case 1 runs after HEALTH_CHECK_TIMEOUT_MS.
                if (stream.healthCheck == null) {
                    stream.healthCheck = stream.workerQueue.enqueueAfterDelay(TimerId.HEALTH_CHECK_TIMEOUT, AbstractStream.HEALTH_CHECK_TIMEOUT_MS, StreamTask(stream, 1))
                }
            }

            18 -> Runnable {
                val tracker = target as OnlineStateTracker
                // timer is cleared first because this run is that timer firing. The assert
                // requires the state to still be UNKNOWN, and then a warning is logged and OFFLINE
                // is broadcast.
                tracker.timer = null
                Diagnostics.hardAssert("Timer should be canceled if we transitioned to a different state.", tracker.onlineState == OnlineState.UNKNOWN)
                val format = String.format(Locale.ENGLISH, "Backend didn't respond within 10 seconds\n")
                tracker.logOfflineWarning(format)
                tracker.broadcastState(OnlineState.OFFLINE)
            }

            19 -> Runnable {
                // Always throws. An OutOfMemoryError is rethrown as a new OutOfMemoryError that
                // carries guidance and the original as its cause, so it stays an Error. Anything
                // else, null included, is wrapped in a RuntimeException.
                val th = target as Throwable?
                when (th) {
                    is OutOfMemoryError -> {
                        val outOfMemoryError = OutOfMemoryError("Firestore (25.1.4) ran out of memory. Check your queries to make sure they are not loading an excessive amount of data.")
                        outOfMemoryError.initCause(th)
                        throw outOfMemoryError
                    }

                    else -> {
                        throw RuntimeException("Internal error in Cloud Firestore (25.1.4).", th)
                    }
                }
            }

            20 -> Runnable {
                val delayedTask = target as DelayedTask
                // The run must be on the queue's thread. The task runs only while future is
                // non-null, and markDone is called before it runs.
                delayedTask.queue.assertOnQueueThread()
                if (delayedTask.future != null) {
                    delayedTask.markDone()
                    delayedTask.task.run()
                }
            }

            21 -> Runnable {
                val activity = target as Activity
                if (!activity.isFinishing) {
                    val handler = ActivityRecreator.mainHandler
                    val method = ActivityRecreator.relaunchMethod
                    val sdkInt = Build.VERSION.SDK_INT
                    // API 28 and above call recreate directly. On API 26 and 27 the reflective
                    // path is tried only if relaunchMethod was found; otherwise a plain recreate
                    // follows. On older levels the reflective path is always considered.
                    if (sdkInt >= Build.VERSION_CODES.P) {
                        activity.recreate()
                    } else if (sdkInt != Build.VERSION_CODES.O && sdkInt != Build.VERSION_CODES.O_MR1 || method != null) {
                        // The reflective path needs at least one stop method plus non-null token
                        // and main-thread values. If any is missing, or anything throws, control
                        // falls through to the plain recreate below.
                        if (ActivityRecreator.stopTwoParams != null || ActivityRecreator.stopThreeParams != null) {
                            try {
                                val token = ActivityRecreator.tokenField[activity]
                                if (token != null) {
                                    val mainThread = ActivityRecreator.mainThreadField[activity]
                                    if (mainThread != null) {
                                        var relaunchDirectly = false
                                        val application = activity.application
                                        val callbacks = RecreationCallbacks(activity)
                                        // The callbacks are registered before the relaunch. Their
                                        // removal, through BoundPairRunnable case 4, is posted in
                                        // the finally block, so it is queued even if the relaunch
                                        // throws.
                                        application.registerActivityLifecycleCallbacks(callbacks)
                                        // BoundPairRunnable case 3, holding the callbacks and the
                                        // activity token, is posted to the main handler, so it
                                        // runs after this code returns to the looper.
                                        handler.post(BoundPairRunnable(3, callbacks, token))
                                        // Only on API 26 and 27 does the relaunch call
                                        // relaunchMethod reflectively with fixed arguments; all
                                        // other levels use recreate.
                                        if (sdkInt == Build.VERSION_CODES.O || sdkInt == Build.VERSION_CODES.O_MR1) {
                                            relaunchDirectly = true
                                        }
                                        try {
                                            if (relaunchDirectly) {
                                                method!!.invoke(mainThread, token, null, null, 0, false, null, null, false, false)
                                            } else {
                                                activity.recreate()
                                            }
                                        } finally {
                                            handler.post(BoundPairRunnable(4, application, callbacks))
                                        }
                                        // Leaves the lambda after a successful relaunch so the
                                        // fallback recreate below is skipped.
                                        return@Runnable
                                    }
                                }
                            } catch (th: Throwable) {
                                // Any failure falls back to a plain recreate below
                            }
                        }
                        activity.recreate()
                    } else {
                        activity.recreate()
                    }
                }
            }

            22 -> Runnable {
                val job = target as BackgroundJob
                // The job is not run here; BoundCall case 27 wrapping it is submitted to its task
                // executor.
                job.taskExecutor.executeTask(BoundCall(27, job))
            }

            else -> Runnable {
                target as StreamObserver
            }
        }.run()
    }
}
