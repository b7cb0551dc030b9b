package state

/** A released or closed owner gets no callbacks. */
class OwnerState(val released: Boolean, val closed: Boolean)
