/*
 * Closed set of effect values, some carrying an id, a spoken text, a contact or a message body;
 * because the interface is sealed, a `when` over VoiceEffect can cover every case without an else
 * branch.
 */
package com.galnoza.premier.core

sealed interface VoiceEffect {
    data object Listen : VoiceEffect
    /**
     * listenAfter defaults to true unless the caller passes false.
     */
    data class Say(val id: Long, val text: String, val listenAfter: Boolean = true) : VoiceEffect
    data object StartAi : VoiceEffect
    data class AskAi(val query: String) : VoiceEffect
    data object StartPractice : VoiceEffect
    data class PlaceCall(val id: Long, val contact: Contact) : VoiceEffect
    data class SendSms(val id: Long, val contact: Contact, val body: String) : VoiceEffect
    /**
     * The body is optional and null by default.
     */
    data class OpenKakao(val body: String? = null) : VoiceEffect
    data class LoadContacts(val id: Long) : VoiceEffect
    data object End : VoiceEffect
}
