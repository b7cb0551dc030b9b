package calls

import com.google.firebase.crashlytics.internal.common.a_2

class ControllerHolder(val controller: a_2)
