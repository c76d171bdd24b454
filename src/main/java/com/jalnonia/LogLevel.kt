/*
 * Three severity levels, INFO through ERROR, carried by each LogEntry.
 */
package com.jalnonia

enum class LogLevel { INFO, WARN, ERROR }
