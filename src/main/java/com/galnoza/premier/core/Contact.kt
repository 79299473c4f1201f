/*
 * Strips spaces, parentheses and hyphens from the number, then judges callability and last digits
 * on that form.
 */
package com.galnoza.premier.core

data class Contact(
    val id: String,
    val name: String,
    val number: String,
    val aliases: Set<String> = emptySet(),
) {
    val dialNumber: String
        get() = number.replace(Regex("[ ()-]"), "")

    /**
     * For example, "+1 (555) 123-4567" becomes "+15551234567", which has eleven digits and is
     * callable.
     */
    val isCallable: Boolean
        get() = dialNumber.matches(Regex("\\+?[0-9]{7,15}"))

    val lastDigits: String
        get() = dialNumber.takeLast(4)
}
