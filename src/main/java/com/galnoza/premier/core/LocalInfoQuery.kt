/*
 * Kinds of phone information that localInfoText can answer.
 */
package com.galnoza.premier.core

enum class LocalInfoQuery { TIME, DATE, BATTERY }
