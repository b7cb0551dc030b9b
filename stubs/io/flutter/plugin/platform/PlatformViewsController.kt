// Stand-in of the Flutter engine's PlatformViewsController: it counts the calls it receives.
package io.flutter.plugin.platform

class PlatformViewsController {
  var calls = 0
    private set

  companion object {
    @JvmStatic
    fun b(controller: PlatformViewsController?) {
      controller!!.calls++
    }
  }
}
