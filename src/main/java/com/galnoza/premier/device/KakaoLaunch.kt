/*
 * Outcomes a launch request can report, from requested to failed.
 */
package com.galnoza.premier.device

enum class KakaoLaunch { REQUESTED, LOCKED, MISSING, FOREGROUND_REQUIRED, FAILED }
