/*
 * Bundles unrelated adapters into one class: each instance gets a numeric `kind` and one `target`
 * from its constructor, and each method casts `target` to the type it needs. Calling a method on
 * an instance built around a different target fails with ClassCastException. The companion holds
 * the AES-GCM helpers: keys live in the Android keystore under a "_CM_" alias prefix, encrypt
 * writes the IV ahead of the ciphertext, and decrypt checks that prefix against the cipher. Other
 * methods read and parse cached settings, turn analytics events into breadcrumbs or measurement
 * events, send a one-way binder call, start a gRPC stream and route log calls to a backend.
 * `target` is the only mutable state, and takeStream and setAnalyticsListener rewrite it.
 */
package app.support

import analytics.AnalyticsBridgeImpl

import backend.BackendLogger

import calls.CallConfig
import calls.CallTarget
import calls.ControllerHolder
import calls.RemoteCall

import client.RequestData

import clientstream.ClientStreamSink
import clientstream.StreamStarter

import core.BreadcrumbSink
import core.IoUtils
import core.LogTask

import crypto.BytesMessage
import crypto.CryptoLog
import crypto.EncryptedData
import crypto.KeyMessage

import defaults.DefaultSettingsTransform

import encoding.Base64Codec

import eventfilters.EventRules
import eventfilters.MeasurementListener

import events.EventLogger
import events.EventReceiver

import files.FileStore

import handlers.BreadcrumbProvider

import keys.EncryptMessage
import keys.KeySpecConfigurer

import measure.ClientErrorLogger
import measure.ConsentCodes
import measure.HostComponent
import measure.LogChannel
import measure.MeasurementHost

import service.ServiceClientImpl
import service.ServiceProxy

import settings.AppSettings
import settings.SettingsTransform

import streams.StreamCallbacks

import strings.StringConcat

import tasks.PendingTask
import tasks.TaskContinuation
import tasks.TaskResultSource

import taskutil.TaskFactory

import tracing.SharedSupport
import tracing.TraceMarks

import transport.Headers

import android.os.BadParcelableException
import android.os.Bundle
import android.os.IBinder
import android.os.NetworkOnMainThreadException
import android.os.Parcel
import android.os.RemoteException
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.text.TextUtils
import android.util.Log
import android.util.Pair

import com.google.android.gms.internal.measurement.ListenerWrapper
import com.google.android.gms.internal.measurement.LogEventTask
import com.google.android.gms.internal.measurement.MeasurementClient
import com.google.android.gms.internal.measurement.RegisterListenerTask
import com.google.android.gms.measurement.internal.zzjh

import io.github.oshai.kotlinlogging.KLoggingEventBuilder
import io.github.oshai.kotlinlogging.Level
import io.github.oshai.kotlinlogging.KLoggerDefaults

import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStream
import java.nio.charset.Charset
import java.security.GeneralSecurityException
import java.security.InvalidAlgorithmParameterException
import java.security.KeyStore
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.NoSuchProviderException
import java.security.UnrecoverableKeyException
import java.security.cert.CertificateException
import java.util.Arrays
import java.util.HashSet
import java.util.logging.Logger

import javax.crypto.BadPaddingException
import javax.crypto.Cipher
import javax.crypto.IllegalBlockSizeException
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.ShortBufferException

import org.json.JSONException
import org.json.JSONObject

/** Unified holder: many small support classes that each delegate to one target. */
class AdapterHolder : RemoteCall, EventReceiver, BreadcrumbProvider, EventLogger, TaskContinuation, StreamCallbacks,
    ClientErrorLogger {
  /**
   * Tag set by every constructor. Only logWithLevel reads it: 14 selects java.util.logging, and
   * any other value selects BackendLogger.
   */
  @JvmField
  val kind: Int
  /**
   * The single delegate. Its runtime type must match whatever the called method casts it to.
   */
  @JvmField
  var target: Any? = null

  constructor(kind: Int) { this.kind = kind }
  constructor(kind: Int, target: Any?) { this.kind = kind; this.target = target }

  constructor(callTarget: CallTarget?, config: CallConfig?) { kind = 2; target = callTarget }
  constructor(underlyingLogger: BackendLogger) { kind = 15; target = underlyingLogger }
  constructor(underlyingLogger: Logger) { kind = 14; target = underlyingLogger }
  /**
   * kind 0 starts with an empty HashSet as its target.
   */
  constructor() { kind = 0; target = HashSet<Any?>() }
  /**
   * Points at the settings cache file under the store's root directory, which readCachedSettings
   * opens later.
   */
  constructor(store: FileStore) { kind = 16; target = File(store.rootDir, "com.crashlytics.settings.json") }

  companion object {
    @JvmField
    @Volatile
    var instance: AdapterHolder? = null

    /**
     * Precondition: ciphertext has the layout encrypt produces, and cipher is already set up to
     * decrypt with the same 12-byte IV. If the prefix differs, IllegalStateException is thrown;
     * input shorter than 12 bytes fails inside sliceArray. Example: a 33-byte input decrypts bytes
     * 12..32, and once the 16-byte tag is checked and stripped, 5 plaintext bytes remain.
     */
    @JvmStatic
    fun decrypt(ciphertext: ByteArray, cipher: Cipher): String {
      CryptoLog.logger.logDebug(BytesMessage(ciphertext, 1))
      // IntRange is inclusive, so this takes bytes 0 through 11, which is 12 bytes.
      val ivPrefix = ciphertext.sliceArray(IntRange(0, 11))
      val iv = cipher.iv

      if (!Arrays.equals(ivPrefix, iv)) {
        throw IllegalStateException("expected first bytes of ciphertext to equal cipher iv.")
      }
      // Offset 12 skips the stored IV, so only ciphertext and tag reach doFinal.
      val plain = cipher.doFinal(ciphertext, 12, ciphertext.size - 12)
      return String(plain, Charset.forName("UTF-8"))
    }

    @JvmStatic
    fun deleteKey(keyName: String) {
      val keyStore = KeyStore.getInstance("AndroidKeyStore")
      keyStore.load(null)
      try {
        keyStore.deleteEntry("_CM_" + keyName)
      } catch (e: KeyStoreException) {
        CryptoLog.logger.logException(e, KeyMessage(keyName, 1))
      }
    }

    // Output layout: 12-byte IV, then ciphertext with its 16-byte tag.
    @JvmStatic
    @Throws(BadPaddingException::class, IllegalBlockSizeException::class, ShortBufferException::class)
    fun encrypt(plaintext: String, cipher: Cipher): EncryptedData {
      val bytes = plaintext.toByteArray(Charsets.UTF_8)
      // Example: 5 UTF-8 bytes give a 33-byte array, made of 12 IV bytes, 5 ciphertext bytes and a
      // 16-byte tag.
      val output = ByteArray(bytes.size + 28)
      // Ciphertext is written from offset 12 onward, so the first 12 bytes stay free for the IV.
      cipher.doFinal(bytes, 0, bytes.size, output, 12)
      val iv = cipher.iv
      // copyInto writes from index 0, filling exactly the 12 bytes that doFinal left free.
      iv.copyInto(output)

      CryptoLog.logger.logDebug(EncryptMessage(2, bytes, output))
      return EncryptedData(output)
    }

    @JvmStatic
    @Throws(JSONException::class)
    fun buildEventJson(bundle: Bundle?, name: String?): String {
      val event = JSONObject()
      val parameters = JSONObject()
      bundle!!.keySet().forEach { key -> parameters.put(key, bundle.get(key)) }

      event.put("name", name)
      event.put("parameters", parameters)

      return event.toString()
    }

    @JvmStatic
    fun toJavaLevel(level: Level): java.util.logging.Level {
      return when (level) {
        Level.TRACE -> java.util.logging.Level.FINEST
        Level.DEBUG -> java.util.logging.Level.FINE
        Level.INFO -> java.util.logging.Level.INFO
        Level.WARN -> java.util.logging.Level.WARNING
        Level.ERROR -> java.util.logging.Level.SEVERE
        Level.OFF -> java.util.logging.Level.OFF
      }
    }

    // Only a single-character consent string is decoded.
    @JvmStatic
    fun forConsent(value: String?): AdapterHolder {
      val consent = if (!TextUtils.isEmpty(value) && value!!.length <= 1) ConsentCodes.fromChar(value[0]) else zzjh.UNINITIALIZED
      return AdapterHolder(25, consent)
    }
  }

  constructor(configure: KeySpecConfigurer) { kind = 9; target = configure }

  @Throws(
    IOException::class, InvalidAlgorithmParameterException::class, KeyStoreException::class,
    NoSuchAlgorithmException::class, NoSuchProviderException::class, UnrecoverableKeyException::class,
    CertificateException::class
  )
  /**
   * Returns the stored key for "_CM_" + name if one exists. Otherwise it builds a 256-bit AES,
   * GCM, NoPadding spec that requires user authentication and generates the key. Once a key
   * exists, later calls return it and never run the configurer again.
   */
  fun getOrCreateSecretKey(name: String?): SecretKey {
    val alias = StringConcat.concat("_CM_", name)
    val keyStore = KeyStore.getInstance("AndroidKeyStore")
    keyStore.load(null)
    // getKey returns null when the alias is absent. The cast assumes any stored entry is a secret
    // key.
    keyStore.getKey(alias, null)?.let { return it as SecretKey }

    val purposes = KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
    val builder = KeyGenParameterSpec.Builder(alias, purposes)
    builder.setBlockModes("GCM")
    builder.setEncryptionPaddings("NoPadding")
    builder.setKeySize(256)
    builder.setUserAuthenticationRequired(true)
    val configure: KeySpecConfigurer = target as KeySpecConfigurer
    // Runs after the defaults are set, so anything the configurer sets overrides them.
    configure.invoke(builder)
    val keyGenSpec = builder.build()
    val keyGenerator = KeyGenerator.getInstance("AES", "AndroidKeyStore")
    keyGenerator.init(keyGenSpec)
    return keyGenerator.generateKey()
  }

  /**
   * t must be a ServiceClientImpl, u a TaskResultSource, and target an optional RequestData. The
   * parcel carries the interface token, then a 0 when there is no request, or a 1 followed by the
   * request's own parcel form. The flag tells the receiver whether a request follows.
   */
  override fun accept(t: Any?, u: Any?) {
    val client = t as ServiceClientImpl
    val resultSource = u as TaskResultSource
    val proxy = client.getService() as ServiceProxy
    val request = target as RequestData?
    val parcel = Parcel.obtain()
    parcel.writeInterfaceToken(proxy.descriptor)
    if (request == null) {
      parcel.writeInt(0)
    } else {
      parcel.writeInt(1)
      request.writeToParcel(parcel, 0)
    }
    try {
      // A one-way call has no reply parcel. The result below only means the call was sent,
      // not handled. A transact exception skips setResult, but the parcel is still recycled.
      proxy.remote.transact(1, parcel, null, IBinder.FLAG_ONEWAY)
    } finally {
      parcel.recycle()
    }
    // Reached only when transact returned normally.
    resultSource.setResult(null)
  }

  /**
   * Replaces any earlier listener. Passing null makes logBreadcrumb return without doing anything.
   */
  override fun setAnalyticsListener(androidListener: BreadcrumbSink?) {
    target = androidListener
    Log.isLoggable("FirebaseCrashlytics", Log.DEBUG)
  }

  /**
   * The breadcrumb is "$A$:" followed by the event JSON, stamped relative to recorder.startTime.
   * Example: start 1000 ms, now 1500 ms, stamp 500. The write is submitted to the recorder's
   * common worker rather than done on the calling thread.
   */
  override fun logBreadcrumb(bundle: Bundle?, name: String?) {
    val androidCallback = target as BreadcrumbSink? ?: return
    try {
      val json = buildEventJson(bundle, name)
      val crumb = "\$A\$:" + json
      val recorder = androidCallback.recorder
      val elapsed = System.currentTimeMillis() - recorder.startTime
      recorder.workers.common.submit(LogTask(recorder, elapsed, crumb, 1))
    } catch (e: JSONException) {
      // A serialization failure drops this one breadcrumb with only a warning.
      Log.w("FirebaseCrashlytics", "Unable to serialize Firebase Analytics event to breadcrumb.", null)
    }
  }

  /**
   * The event is dropped if origin "clx" or event "_ae" is blocked, or if the bundle holds any
   * reserved parameter. Otherwise "_r" = 1 is added and a LogEventTask is queued on the
   * measurement client.
   */
  override fun logAppExceptionEvent(bundle: Bundle) {
    val connector = target as AnalyticsBridgeImpl
    if (!EventRules.blockedOrigins.contains("clx") && !EventRules.blockedEvents.contains("_ae")) {
      val reservedParams = EventRules.reservedParams
      val size = reservedParams.size
      for (index in 0 until size) {
        // A reserved parameter in the bundle suppresses the event.
        if (bundle.containsKey(reservedParams[index])) {
          return
        }
      }
      // This writes into the caller's bundle, so the caller sees the added key.
      bundle.putLong("_r", 1L)
      val measurement = connector.sdk.client
      measurement.enqueue(LogEventTask(measurement, "clx", "_ae", bundle, true))
    }
  }

  /**
   * Only a null or empty origin is accepted; any other origin throws. The bundle is logged as an
   * "_err" event with origin "auto" and the current wall-clock time.
   */
  override fun logClientError(origin: String?, name: String?, bundle: Bundle?) {
    val logger = target as com.google.android.gms.measurement.internal.MeasurementLogger
    if (!TextUtils.isEmpty(origin)) {
      throw IllegalStateException("Unexpected call on client side")
    }
    logger.logEvent("auto", "_err", bundle, true, true, System.currentTimeMillis())
  }

  /**
   * Null settings produce a warning and an already-completed task holding null. Otherwise holder
   * must be non-null, and the steps run in order: CrashlyticsController.a, sending reports on the
   * common executor, then completing reportsHandled.
   */
  override fun processSettings(result: Any?): PendingTask {
    val appSettings = result as AppSettings?
    val holder = target as ControllerHolder?
    if (appSettings == null) {
      Log.w("FirebaseCrashlytics", "Received null app settings at app startup. Cannot send cached reports", null)
      return TaskFactory.forResult(null)
    }
    val controller = holder!!.controller
    com.google.firebase.crashlytics.internal.common.CrashlyticsController.a(controller)
    controller.reportSender.sendReports(controller.executors.common, null)
    controller.reportsHandled.set(null)
    return TaskFactory.forResult(null)
  }

  /**
   * Each helper passes this holder to KLoggerDefaults along with a lazy message.
   */
  fun logWarning(e: Throwable?, message: Function0<*>) {
    return KLoggerDefaults.warn(this, e, message)
  }

  fun logDebug(message: Function0<*>) = KLoggerDefaults.debug(this, message)
  fun logInfo(message: Function0<*>) = KLoggerDefaults.info(this, message)
  fun logError(message: Function0<*>) = KLoggerDefaults.error(this, message)
  fun logException(e: GeneralSecurityException?, message: Function0<*>) = KLoggerDefaults.error(this, e, message)

  /**
   * A one-time hand-off: the first call returns the stream and clears target, and any later call
   * returns null. The caller must close what it receives.
   */
  fun takeStream(): InputStream? {
    val inputStream = target as InputStream?
    target = null
    return inputStream
  }

  @Throws(JSONException::class)
  fun parseSettings(json: JSONObject): AppSettings {
    val version = json.getInt("settings_version")
    val transform: SettingsTransform
    if (version != 3) {
      Log.e(
        "FirebaseCrashlytics",
        "Could not determine SettingsJsonTransform for settings version " + version +
          ". Using default settings values.", null
      )
      transform = DefaultSettingsTransform(4)
    } else {
      transform = SharedSupport(5)
    }
    return transform.parse(target as SharedSupport?, json)
  }

  /**
   * Returns null both when the file is missing and on any read or parse error, which is logged.
   * The finally block runs on every path, including the early return where stream is still null.
   */
  fun readCachedSettings(): JSONObject? {
    Log.isLoggable("FirebaseCrashlytics", Log.DEBUG)
    var stream: FileInputStream? = null
    try {
      val file = target as File
      if (!file.exists()) {
        Log.isLoggable("FirebaseCrashlytics", Log.VERBOSE)
        return null
      }
      stream = FileInputStream(file)
      return JSONObject(IoUtils.streamToString(stream))
    } catch (e: Exception) {
      Log.e("FirebaseCrashlytics", "Failed to fetch cached settings", e)
      return null
    } finally {
      IoUtils.closeOrLog(stream, "Error while closing settings cache file.")
    }
  }

  /**
   * Under the list's lock, a listener already present is detected by equality with each pair's
   * first element, warned about and ignored. Otherwise its wrapper is created and added.
   * Registration is then tried on the service directly. The exception types listed fall back to a
   * queued RegisterListenerTask, other exceptions are rethrown, and a null service goes straight
   * to the queue.
   */
  fun registerListener(listener: MeasurementListener) {
    val measurement = target as MeasurementClient
    val listeners = measurement.listeners
    val wrapper = synchronized(listeners) {
      for (index in 0 until listeners.size) {
        if (listener == listeners[index].first) {
          Log.w("FA", "OnEventListener already registered.")
          return
        }
      }
      val created = ListenerWrapper(listener)
      listeners.add(Pair(listener, created))
      created
    }
    if (measurement.service != null) {
      try {
        measurement.service.registerOnMeasurementEventListener(wrapper)
        // On success this returns early, so no queued registration is added.
        return
      } catch (e: Exception) {
        if (e !is RemoteException && e !is BadParcelableException && e !is IllegalArgumentException &&
          e !is IllegalStateException && e !is NetworkOnMainThreadException && e !is NullPointerException &&
          e !is SecurityException && e !is UnsupportedOperationException
        ) {
          throw e
        }
        Log.w("FA", "Failed to register event listener on calling thread. Trying again on the dynamite thread.")
      }
    }
    measurement.enqueue(RegisterListenerTask(measurement, wrapper, 3))
  }

  /**
   * Forwards the flag, with the transport's stream as the object whose in-use state changes.
   */
  fun setInUse(inUse: Boolean) {
    val transport = target as io.grpc.internal.StreamTransport
    transport.inUseState.updateObjectInUse(transport.stream, inUse)
  }

  /**
   * The path is "/" plus the method's full name. A non-null payload marks the stream as GET and is
   * appended after "?" in base64. Starting happens under the stream state's lock so it does not
   * interleave with other code holding that lock.
   */
  fun writeHeaders(headers: Headers, payload: ByteArray?) {
    TraceMarks.begin()
    val stream = target as ClientStreamSink
    var path = "/" + stream.method.fullName
    if (payload != null) {
      // The payload travels in the query string of a GET request.
      stream.usedGet = true
      path = path + "?" + Base64Codec.DEFAULT.encode(payload)
    }
    synchronized(stream.state.lock) {
      StreamStarter.start(stream.state, headers, path)
    }
  }

  /**
   * block runs only when the level is enabled, so building the message is skipped otherwise. kind
   * 14 uses java.util.logging; every other kind casts target to BackendLogger, where OFF never
   * logs.
   */
  fun logWithLevel(level: Level, block: (KLoggingEventBuilder) -> Unit) {
    when (kind) {
      14 -> {
        val logger = target as Logger
        if (logger.isLoggable(toJavaLevel(level))) {
          val builder = KLoggingEventBuilder()
          block(builder)
          logger.log(toJavaLevel(level), builder.message, builder.cause)
        }
      }
      else -> {
        val logger = target as BackendLogger
        val logEnabled = when (level) {
          Level.TRACE -> logger.isTraceEnabled(null)
          Level.DEBUG -> logger.isDebugEnabled(null)
          Level.INFO -> logger.isInfoEnabled(null)
          Level.WARN -> logger.isWarnEnabled(null)
          Level.ERROR -> logger.isErrorEnabled(null)
          Level.OFF -> false
        }
        if (logEnabled) {
          val builder = KLoggingEventBuilder()
          block(builder)
          val msg = builder.message
          val cause = builder.cause
          when (level) {
            Level.TRACE -> logger.trace(null, msg, cause)
            Level.DEBUG -> logger.debug(null, msg, cause)
            Level.INFO -> logger.info(null, msg, cause)
            Level.WARN -> logger.warn(null, msg, cause)
            Level.ERROR -> logger.error(null, msg, cause)
            Level.OFF -> {}
          }
        }
      }
    }
  }

  /**
   * The level is mapped through level - 1: 1 goes to debug, 2 to an error channel, 4 to verbose, 5
   * to a warning channel, and anything else, including 3, to info. Error and warning check
   * serviceOnly first, then monitored. Example: level 5, serviceOnly false, monitored false
   * selects warningNotMonitored.
   */
  fun logMessage(level: Int, message: String?, args: List<*>, serviceOnly: Boolean, monitored: Boolean) {
    val component = target as HostComponent
    val channels = component.owner.log
    // The owner must be initialized before its channels are read.
    MeasurementHost.checkInitialized(channels)
    val channel: LogChannel = when (level - 1) {
      0 -> channels.debug
      1 -> if (serviceOnly) {
        channels.errorServiceOnly
      } else if (!monitored) {
        channels.errorNotMonitored
      } else {
        channels.error
      }
      3 -> channels.verbose
      4 -> if (serviceOnly) {
        channels.warningServiceOnly
      } else if (!monitored) {
        channels.warningNotMonitored
      } else {
        channels.warning
      }
      else -> channels.info
    }

    // One to three args are forwarded; zero or more than three log only the message and drop the
    // args. The three-argument call puts the message first.
    when (args.size) {
      1 -> channel.logOne(args[0], message)
      2 -> channel.logTwo(args[0], args[1], message)
      3 -> channel.logThree(message, args[0], args[1], args[2])
      else -> channel.log(message)
    }
  }
}
