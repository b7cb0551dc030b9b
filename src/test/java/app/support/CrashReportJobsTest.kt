/*
 * Checks DispatchRunnable cases and AdapterHolder calls used for crash reporting: metadata writes,
 * serial background jobs, breadcrumbs, cached settings and report sending. Files go under the
 * app's files directory, in a folder named for session s1. Work sent to pool is awaited with
 * awaitPool, which shuts the pool down, so it can be called only once per test.
 */
package app.support

import app.firestore.dispatch.*
import background.*
import core.*
import metastore.*
import org.json.*
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.*
import org.robolectric.*
import java.util.concurrent.*

@RunWith(RobolectricTestRunner::class)
class CrashReportJobsTest {
  val dir = RuntimeEnvironment.getApplication().filesDir
  val pool = Executors.newCachedThreadPool()
  val meta = usermeta.UserMetadata("s1", MetaDataStore(dir))

  // Reads every file in the session folder; a missing folder gives an empty list.
  fun s1Files() = dir.resolve("s1").listFiles().orEmpty().map { it.readText() }
  fun logCount() = org.robolectric.shadows.ShadowLog.getLogsForTag("FirebaseCrashlytics").size
  fun now() = System.currentTimeMillis()
  // Shuts the pool down and waits up to five seconds for work already sent.
  fun awaitPool() = pool.run { shutdown(); assertTrue(awaitTermination(5, TimeUnit.SECONDS)) }

  @Test fun metadataWrittenWhenMarked() {
    // One key map for each isInternal value, so both kinds get written.
    val keys = listOf(false, true).map { isInternal -> SerializableKeysMap(meta, isInternal) }
    DispatchRunnable(1, meta).run()
    for (k in keys) DispatchRunnable(2, k).run()
    // With nothing marked, no case writes a file.
    assertTrue(s1Files().isEmpty())
    meta.userId.set("u1", true)
    DispatchRunnable(1, meta).run()
    // Writing the user id clears its mark.
    assertFalse(meta.userId.isMarked)
    for (k in keys) {
      k.pendingWrite.set {}
      k.keysMap.set(KeysMap(mapOf("a" to "1", "b" to "2")), true)
      DispatchRunnable(2, k).run()
      assertNull(k.pendingWrite.get())
      assertFalse(k.keysMap.isMarked)
    }
    // Each key map writes its own file with the same content, plus one file for the user id: three
    // files in all.
    assertEquals(List(2) { """{"a":"1","b":"2"}""" } + """{"userId":"u1"}""", s1Files().sorted())
  }

  @Test fun jobsRunInOrder() {
    val executor = serial.SerialTaskExecutor(pool)
    val secondRan = CountDownLatch(1)
    val seen = ArrayList<Any>()
    // The first job waits up to a second for the second; on a serial executor the second can't
    // start yet, so false is recorded.
    DispatchRunnable(22, BackgroundJob(executor) { seen += secondRan.await(1, TimeUnit.SECONDS) }).run()
    DispatchRunnable(22, BackgroundJob(executor) { seen += Thread.currentThread(); secondRan.countDown() }).run()
    assertTrue(secondRan.await(5, TimeUnit.SECONDS))
    assertEquals(false, seen[0])
    // The jobs ran on a pool thread, not the test thread.
    assertNotEquals(Thread.currentThread(), seen[1])
  }

  @Test fun breadcrumbsLogUntilCleared() {
    // The recorder's start time lies 9000 ms back, so every logged offset is at least 9000.
    val recorder = BreadcrumbRecorder(now() - 9000, Workers(pool))
    with(AdapterHolder(0)) {
      setAnalyticsListener(BreadcrumbSink(recorder))
      logBreadcrumb(android.os.Bundle().apply { putInt("a", 1) }, "ev")
      // Once the listener is cleared, the next breadcrumb is dropped, leaving a single log entry.
      setAnalyticsListener(null)
      logBreadcrumb(null, "x")
    }
    awaitPool()
    val (ms, message) = recorder.log.single()
    assertEquals("\$A\$:{\"name\":\"ev\",\"parameters\":{\"a\":1}}", message)
    assertTrue(ms in 9000..now() - recorder.startTime)
  }

  @Test fun settingsReadAndParsed() {
    with(AdapterHolder(files.FileStore(dir))) {
      // No settings file gives null, as does a file that isn't valid JSON.
      assertNull(readCachedSettings())
      val file = dir.resolve("com.crashlytics.settings.json").apply { writeText("""{"x":1}""") }
      assertEquals(1, readCachedSettings()?.get("x"))
      file.writeText("no")
      assertNull(readCachedSettings())
    }
    with(AdapterHolder(0, tracing.SharedSupport(0))) {
      fun parse(version: Int) = parseSettings(JSONObject("{settings_version:$version,cache_duration:9}"))
      val before = now()
      // expiresAtMillis is parse time plus cache_duration of 9 s, so taking off 9000 must land
      // between before and now.
      val expiry = parse(3).expiresAtMillis - 9000
      assertTrue(expiry in before..now())
      // Version 2 ignores cache_duration and gets 3600 seconds; the two parses log once each.
      assertEquals(3600, parse(2).cacheDurationSeconds)
      assertEquals(2, logCount())
      // Missing fields make parsing throw JSONException.
      assertThrows(JSONException::class.java) { parseSettings(JSONObject()) }
    }
  }

  @Test fun settingsSendReports() {
    val controller = com.google.firebase.crashlytics.internal.common.CrashlyticsController(pool)
    with(AdapterHolder(0, calls.ControllerHolder(controller))) {
      // Null settings still give a successful task and log once.
      assertTrue(processSettings(null).isSuccessful)
      assertEquals(1, logCount())
      processSettings(settings.AppSettings(0))
    }
    awaitPool()
    assertTrue(controller.reportsHandled.isSet)
    // Reports were handled and sent exactly once, off the test thread.
    assertNotEquals(Thread.currentThread(), controller.reportSender.sent.single().second)
  }

  @Test fun streamTakenOnce() {
    val stream = "x".byteInputStream()
    with(AdapterHolder(0, stream)) {
      // The stream is handed out once; later calls give null.
      assertSame(stream, takeStream())
      assertNull(takeStream())
    }
  }
}
