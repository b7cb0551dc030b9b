package network

/** An observer of a stream's events. */
interface StreamObserver
