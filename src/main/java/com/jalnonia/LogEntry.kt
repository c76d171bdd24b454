package com.jalnonia

// ─── Log ────────────────────────────────────────────────────────────────────

data class LogEntry(val level: LogLevel, val message: String, val timestamp: Long = System.currentTimeMillis())
