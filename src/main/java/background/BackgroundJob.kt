package background

import serial.SerialTaskExecutor
import java.util.concurrent.Callable

/** A [work] that runs on [taskExecutor]. */
class BackgroundJob(val taskExecutor: SerialTaskExecutor, val work: Callable<*>)
