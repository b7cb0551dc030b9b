package analytics

import com.google.android.gms.internal.measurement.n0_2

class AnalyticsBridgeImpl(@JvmField val sdk: MeasurementSdk)

class MeasurementSdk(@JvmField val client: n0_2)
