// Replacement for an outside class: a stream to the backend and its states.
package com.google.firebase.firestore.remote

interface Stream {
  /**
   * Lacks Firestore's Starting, Error and Backoff states.
   */
  enum class State { Initial, Open, Healthy }
}
