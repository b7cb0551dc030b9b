/*
 * StreamStarter.start records headers and path in a StreamState, then sets started;
 * ClientStreamSink pairs a method's full name with that state and a usedGet flag.
 */
package clientstream

import transport.Headers

class StreamMethod(@JvmField val fullName: String)

class StreamState {
  @JvmField val lock = Any()
  @JvmField var headers: Headers? = null
  @JvmField var path: String? = null
  @JvmField var started = false
}

class ClientStreamSink(@JvmField val method: StreamMethod, @JvmField val state: StreamState) {
  @JvmField var usedGet = false
}

object StreamStarter {
  @JvmStatic
  fun start(state: StreamState, headers: Headers, path: String) {
    state.headers = headers
    state.path = path
    state.started = true
  }
}
