// Replacement for an outside class: a transport's in-use tracking.
package io.grpc.internal

class InUseAggregator {
  @JvmField val inUse = HashSet<Any?>()

  fun l(obj: Any?, inUse: Boolean) {
    if (inUse) this.inUse.add(obj) else this.inUse.remove(obj)
  }
}

class g_2(@JvmField val H: Any) {
  @JvmField val d0 = InUseAggregator()
}
