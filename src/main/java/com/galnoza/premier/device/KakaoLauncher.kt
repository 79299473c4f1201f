/*
 * Starts a launch with an optional body and returns the resulting outcome.
 */
package com.galnoza.premier.device

interface KakaoLauncher {
    fun open(body: String?): KakaoLaunch
}
