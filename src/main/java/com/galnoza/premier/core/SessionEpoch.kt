/*
 * Counter where each next() starts a new generation, so every earlier value fails isCurrent.
 */
package com.galnoza.premier.core

class SessionEpoch {
    private var generation = 0L

    fun next(): Long {
        generation += 1
        return generation
    }

    fun isCurrent(value: Long): Boolean = value == generation
}
