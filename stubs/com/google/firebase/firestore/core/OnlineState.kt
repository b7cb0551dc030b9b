// Replacement for an outside class: whether the backend is reachable.
package com.google.firebase.firestore.core

enum class OnlineState { UNKNOWN, ONLINE, OFFLINE }
