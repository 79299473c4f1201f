/*
 * Closed set of commands: fixed objects for actions without data, and data classes carrying a
 * recipient, a local info query or other text, so a when over Command can be exhaustive.
 */
package com.galnoza.premier.core

sealed interface Command {
    data object Confirm : Command
    data object Cancel : Command
    data object Repeat : Command
    data object Help : Command
    data object Practice : Command
    data object Restart : Command
    data object OpenKakao : Command
    data object Ai : Command
    data object ComposeKakao : Command
    data class Correct(val recipient: String) : Command
    data class Call(val recipient: String) : Command
    data class Message(val recipient: String) : Command
    data class LocalInfo(val query: LocalInfoQuery) : Command
    data class Other(val value: String) : Command
}
