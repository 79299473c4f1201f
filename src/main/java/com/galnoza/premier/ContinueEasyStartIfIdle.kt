/*
 * Continues the activity's easy start only when not busy; when busy it does nothing.
 */
package com.galnoza.premier

private fun continueEasyStartIfIdle(
    busy: Boolean,
    activity: MainActivity,
) {
    if (busy) return
    activity.continueEasyStart()
}
