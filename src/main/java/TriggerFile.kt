/**
 * Empty class that only carries a ProcessTrigger annotation for the STORE module.
 */
@ProcessTrigger(module = Module.STORE)
class TriggerFile
