package app.annotations

import storage.LockingStorageManager

/** What resolving a module's Java code shares: its storage manager and the module's name. */
class ModuleContext(val storageManager: LockingStorageManager, val module: String)
