/*
 * A holder whose only state is one CrashlyticsController, fixed at construction.
 */
package calls

import com.google.firebase.crashlytics.internal.common.CrashlyticsController

class ControllerHolder(val controller: CrashlyticsController)
