/*
 * Possible results of the SMS readiness check, from SmsAccess.
 */
package com.galnoza.premier.device

enum class SmsPreparation { UNSUPPORTED, ASSISTANT, PERMISSION, SIM, READY, UNAVAILABLE }
