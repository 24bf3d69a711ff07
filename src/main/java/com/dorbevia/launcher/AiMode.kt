package com.dorbevia.launcher

/** How PermissionGate treats an AI permission; its name is what the gate stores. */
enum class AiMode { ASK, ALLOW_ALWAYS, DENIED }
