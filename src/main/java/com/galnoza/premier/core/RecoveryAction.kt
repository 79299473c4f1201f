/*
 * Recovery actions from NONE through STOP, with no behaviour of their own.
 */
package com.galnoza.premier.core

enum class RecoveryAction {
    NONE, PAUSE, WAIT, RESUME, STOP
}
