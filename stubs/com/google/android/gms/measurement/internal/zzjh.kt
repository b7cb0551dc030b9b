// Stand-in of the analytics service: the consent values.
package com.google.android.gms.measurement.internal

enum class zzjh { UNINITIALIZED, DENIED, GRANTED }
