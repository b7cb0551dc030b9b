/*
 * Wraps a MeasurementClient in MeasurementSdk, which AnalyticsBridgeImpl holds.
 */
package analytics

import com.google.android.gms.internal.measurement.MeasurementClient

class AnalyticsBridgeImpl(@JvmField val sdk: MeasurementSdk)

class MeasurementSdk(@JvmField val client: MeasurementClient)
