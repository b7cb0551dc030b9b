/*
 * Checks AdapterHolder calls that feed the measurement classes: app exception events, client
 * errors, listener registration, consent decoding, log messages and binder calls. Each test builds
 * these objects and inspects what they recorded, along with Robolectric's captured logs under tag
 * FA.
 */
package app.support

import analytics.*
import android.os.*
import android.util.Log.*
import client.*
import com.google.android.gms.internal.measurement.*
import com.google.android.gms.measurement.internal.*
import eventfilters.*
import measure.*
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.*
import org.robolectric.*
import org.robolectric.shadows.ShadowLog.getLogsForTag
import service.*
import tasks.*

@RunWith(RobolectricTestRunner::class)
class MeasurementJobsTest {
  val bundle = Bundle().apply { putInt("x", 1) }

  @Test fun appExceptionEventUnlessReserved() {
    val client = MeasurementClient(null)
    with(AdapterHolder(0, AnalyticsBridgeImpl(MeasurementSdk(client)))) {
      logAppExceptionEvent(Bundle().apply { putInt("_o", 1) })
      // A bundle holding _o is skipped; only the other is queued as an event.
      logAppExceptionEvent(bundle)
    }
    val event = client.queued.single() as LogEventTask
    assertEquals(listOf("clx", "_ae", bundle), listOf(event.origin, event.name, event.bundle))
    // The sent bundle gets _r set to 1 as a Long.
    assertEquals(1L, bundle.get("_r"))
  }

  @Test fun clientErrorOnlyWithoutOrigin() {
    val logger = MeasurementLogger()
    val start = System.currentTimeMillis()
    with(AdapterHolder(0, logger)) {
      logClientError(null, "n", bundle)
      // With an origin given, logClientError throws and logs nothing.
      assertThrows(IllegalStateException::class.java) { logClientError("o", "n", bundle) }
    }
    val event = logger.events.single()
    // Logged with origin auto and name _err; slot 5 is a time no earlier than start.
    assertEquals(listOf("auto", "_err", bundle), event.take(3))
    assertTrue(event[5] as Long >= start)
  }

  @Test fun registerListenerOnceOrQueued() {
    val listener = object : MeasurementListener {
      override fun onEvent(origin: String?, name: String?, params: Bundle?, time: Long) {}
    }
    val service = MeasurementService()
    val failing = object : MeasurementService() {
      override fun registerOnMeasurementEventListener(wrapper: ListenerWrapper) = throw RemoteException()
    }
    val clients = listOf(MeasurementClient(service), MeasurementClient(null), MeasurementClient(failing))
    // Each client is asked twice.
    for (client in clients) repeat(2) { AdapterHolder(0, client).registerListener(listener) }
    // The listener is kept once per client, however often it was registered and however
    // registration ended.
    for (client in clients) assertSame(listener, client.listeners.single().first)
    assertEquals(listOf(clients[0].listeners.single().second), service.listeners)
    // No service or a failing one leaves one queued task; a working service queues nothing.
    assertEquals(listOf(0, 1, 1), clients.map { it.queued.size })
    assertEquals(4, getLogsForTag("FA").size) // 3 repeats, 1 failed call
  }

  @Test fun forConsentDecodesOneCharacter() {
    // Only one-character strings are decoded; empty and longer ones give UNINITIALIZED.
    val decoded = listOf("0", "1", "", "ab").map { AdapterHolder.forConsent(it).target }
    assertEquals(listOf(zzjh.DENIED, zzjh.GRANTED, zzjh.UNINITIALIZED, zzjh.UNINITIALIZED), decoded)
  }

  @Test fun logMessageWritesToItsChannel() {
    val holder = AdapterHolder(0, HostComponent(MeasurementHost(HostLog())))
    // level n gets n arguments; level 2 is service-only
    for (level in 0..6) holder.logMessage(level, "m", List(level) { it }, level == 2, true)
    // Each level writes at its own priority, with its arguments after the message and a colon.
    val expected = listOf(
      INFO to "m", DEBUG to "m: 0", ERROR to "m: 0, 1", INFO to "m: 0, 1, 2", VERBOSE to "m", WARN to "m", INFO to "m"
    )
    assertEquals(expected, getLogsForTag("FA").map { it.type to it.msg })
  }

  @Test fun acceptSendsOneWayCallAndSetsResult() {
    val sent = mutableListOf<List<Any?>>()
    val binder = object : Binder() {
      override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int) = true.also {
        data.enforceInterface("D")
        // Records the code, flags, a presence int and the name.
        sent += listOf(code, flags, data.readInt(), data.readString())
      }
    }
    for (request in listOf(RequestData("n", null), null)) {
      val result = TaskResultSource()
      AdapterHolder(0, request).accept(ServiceClientImpl(ServiceProxy("D", binder)), result)
      // The result completes both for a request and for a null one.
      assertTrue(result.task.isComplete)
    }
    // code, one-way flag, presence flag, name
    assertEquals(listOf(listOf(1, 1, 1, "n"), listOf(1, 1, 0, null)), sent)
  }
}
