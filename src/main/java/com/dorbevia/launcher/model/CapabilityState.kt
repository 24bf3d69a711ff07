package com.dorbevia.launcher.model

/** Permission state per capability. */
data class CapabilityState(
    val capability: Capability,
    val decision: PermissionDecision = PermissionDecision.DENIED,
    val updatedAt: Long = System.currentTimeMillis()
)
