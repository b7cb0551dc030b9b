package binder

object ParcelCodec {
  /** Marks the codec's parcels. */
  @JvmField
  val marker = Any()
}
