// Stand-in of the Flutter engine's channels: the sink and result that the caller hands in.
package io.flutter.plugin.common

class EventChannel {
  /**
   * Unlike Flutter's EventSink, this has no error or endOfStream method.
   */
  interface EventSink {
    fun success(event: Any?)
  }
}

class MethodChannel {
  interface Result {
    fun notImplemented()
  }
}
