/*
 * Three permission outcomes; CapabilityState starts each capability at DENIED by default.
 */
package com.dorbevia.launcher.model

enum class PermissionDecision { DENIED, ALLOW_ONCE, ALLOW_ALWAYS }
