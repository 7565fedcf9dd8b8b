// Stand-in for the cloud client library's ProcessTrigger annotation, which can't be had; it only
// lets TriggerFile.kt compile and marks the module the trigger belongs to.
annotation class ProcessTrigger(val module: Module)

enum class Module { STORE }
