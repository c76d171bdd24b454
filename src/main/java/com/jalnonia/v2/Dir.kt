/*
 * Direction values for four-way movement: up, down, left, right.
 */
package com.jalnonia.v2

enum class Dir { UP, DOWN, LEFT, RIGHT }
