/*
 * Phone line states fed to CallRecovery.observe to choose an action.
 */
package com.galnoza.premier.core

enum class CallSignal { IDLE, BUSY, UNAVAILABLE }
