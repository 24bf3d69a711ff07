/*
 * Lists the four capability kinds that a permission decision can be recorded for.
 */
package com.dorbevia.launcher.model

enum class Capability { COMMUNICATION, FILESYSTEM, NETWORK, INTEROP }
