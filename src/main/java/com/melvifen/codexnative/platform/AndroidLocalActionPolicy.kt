/*
 * Classifies a free-form French command as a local Android action: opening the phone app,
 * launching a known app, dialing a number, calling it directly, or none of these. parse tries the
 * open-app grammar first, then the direct-call patterns, then the dial patterns, each on
 * normalized text. A phone argument is read as spoken digits when possible, otherwise taken
 * literally, then validated. A blank or invalid number becomes a Reject carrying an
 * AndroidLocalActionRejection instead of NotLocalAction. The object holds no mutable state.
 */
package com.melvifen.codexnative.platform

import java.text.Normalizer

object AndroidLocalActionPolicy {
    /**
     * Bounds apply to the count of digits only, after formatting and any leading plus are
     * stripped.
     */
    private const val MIN_PHONE_DIGITS = 6
    private const val MAX_PHONE_DIGITS = 15
    /**
     * Compared against the digit-only form and checked before the length limits, so a short
     * emergency number gets EMERGENCY_NUMBER rather than NUMBER_TOO_SHORT.
     */
    private val knownEmergencyNumbers = setOf("000", "08", "110", "112", "118", "119", "911", "999", "14", "15", "17", "1021", "1055", "1548")
    /**
     * Group 1 is the optional number argument; a bare verb leaves it empty, which phoneDecision
     * turns into MISSING_NUMBER.
     */
    private val directCallPrefixes = listOf(
        Regex("^(?:appelle|appele)(?:\\s+moi)?(?:\\s+directement)?(?:\\s+(?:au|a|vers))?(?:\\s+(?:le\\s+)?numero)?(?:\\s+le)?(?:\\s+(.+))?$"),
        Regex("^(?:passe|lance)(?:\\s+moi)?\\s+(?:un|le|l)\\s+appel(?:\\s+(?:au|a|vers))?(?:\\s+(?:le\\s+)?numero)?(?:\\s+le)?(?:\\s+(.+))?$")
    )
    /**
     * Unlike compose, prepare only matches when numero follows it.
     */
    private val dialPrefixes = listOf(
        Regex("^compose(?:\\s+moi)?(?:\\s+(?:le\\s+)?numero)?(?:\\s+(.+))?$"),
        Regex("^prepare(?:\\s+moi)?\\s+(?:le\\s+)?numero(?:\\s+(.+))?$")
    )

    fun parse(value: String): AndroidLocalActionDecision {
        // An unrecognized open target returns null, so a call phrase such as lance un appel still
        // reaches the call patterns below.
        parseOpenAction(normalizedWords(value))?.let { return AndroidLocalActionDecision.Execute(it) }
        val command = normalizedCommand(value)
        // Direct-call patterns are tried before dial patterns, and the first match decides the
        // action.
        findPhoneArgument(command, directCallPrefixes)?.let { return phoneDecision(it, directCall = true) }
        findPhoneArgument(command, dialPrefixes)?.let { return phoneDecision(it, directCall = false) }
        return AndroidLocalActionDecision.NotLocalAction
    }

    private fun parseOpenAction(value: String): AndroidLocalAction? {
        val command = stripPoliteness(value)
        val target = Regex("(?:ouvre|lance|demarre)(?: moi)?(?: l application)?(?: le| du)? (.+)")
            .matchEntire(command)
            ?.groupValues
            ?.getOrNull(1)
            ?.trim()
            ?: return null
        // Only these exact target phrases are recognized; anything else yields null and parse
        // continues.
        return when (target) {
            "composeur", "le telephone", "tel", "telephone", "le composeur" -> AndroidLocalAction.OpenPhone
            "chatgpt officiel", "chatgpt", "chat gpt officiel", "chat gpt" -> AndroidLocalAction.LaunchApp(AndroidLocalApp.CHATGPT)
            "whats app", "whatsapp" -> AndroidLocalAction.LaunchApp(AndroidLocalApp.WHATSAPP)
            else -> null
        }
    }

    /**
     * Returns the trimmed capture of the first matching pattern, an empty string if it matched
     * without an argument, or null if no pattern matched.
     */
    private fun findPhoneArgument(commandValue: String, patterns: List<Regex>): String? {
        val command = stripPhonePoliteness(commandValue)
        patterns.forEach { pattern ->
            pattern.matchEntire(command)?.let { match ->
                return match.groupValues.getOrNull(1)?.trim().orEmpty()
            }
        }
        return null
    }

    private fun phoneDecision(argument: String, directCall: Boolean): AndroidLocalActionDecision {
        if (argument.isBlank()) {
            return AndroidLocalActionDecision.Reject(AndroidLocalActionRejection.MISSING_NUMBER)
        }
        val phoneNumber = spokenDigitSequence(argument)
        // An argument with no digit, spoken number or dial symbol, such as a contact name, is not
        // a phone request, so parse answers NotLocalAction instead of a rejection.
        val looksLikeNumberRequest = phoneNumber != null ||
            argument.any { it.isDigit() || it == '+' || it == '*' || it == '#' }
        if (!looksLikeNumberRequest) return AndroidLocalActionDecision.NotLocalAction
        return when (val validation = validatePhoneNumber(phoneNumber ?: argument)) {
            is PhoneNumberValidation.Valid -> AndroidLocalActionDecision.Execute(
                if (directCall) AndroidLocalAction.CallDirectly(validation.number) else AndroidLocalAction.DialNumber(validation.number)
            )
            is PhoneNumberValidation.Invalid -> AndroidLocalActionDecision.Reject(validation.reason)
        }
    }

    private fun validatePhoneNumber(rawValue: String): PhoneNumberValidation {
        val value = rawValue.trim().trimEnd(*charArrayOf()).trim()
        // Any star or hash fails first, so a code such as *#06# reports USSD_OR_MMI_CODE rather
        // than a length or format error.
        if (value.any { it == '*' || it == '#' }) return PhoneNumberValidation.Invalid(AndroidLocalActionRejection.USSD_OR_MMI_CODE)
        if (!parenthesesAreBalanced(value) || !Regex("").matches(value) || Regex("").containsMatchIn(value)) {
            return PhoneNumberValidation.Invalid(AndroidLocalActionRejection.INVALID_NUMBER_FORMAT)
        }
        val digits = value.filter { it in '0'..'9' }
        if (digits in knownEmergencyNumbers) return PhoneNumberValidation.Invalid(AndroidLocalActionRejection.EMERGENCY_NUMBER)
        if (digits.length < MIN_PHONE_DIGITS) return PhoneNumberValidation.Invalid(AndroidLocalActionRejection.NUMBER_TOO_SHORT)
        if (digits.length > MAX_PHONE_DIGITS) return PhoneNumberValidation.Invalid(AndroidLocalActionRejection.NUMBER_TOO_LONG)
        // A leading plus followed by a trunk zero, e.g. +0612345678, is a format error.
        if (value.startsWith('+') && digits.startsWith('0')) return PhoneNumberValidation.Invalid(AndroidLocalActionRejection.INVALID_NUMBER_FORMAT)
        // Only digits are kept, with a plus in front if the input had one: digits 33612345678 with
        // a leading plus give +33612345678.
        return PhoneNumberValidation.Valid((if (value.startsWith('+')) "+" else "") + digits)
    }

    // Parentheses must be closed and may not be nested.
    private fun parenthesesAreBalanced(value: String): Boolean {
        var depth = 0
        value.forEach {
            if (it == '(') {
                depth += 1
                if (depth > 1) return false
            } else if (it == ')') {
                depth -= 1
                if (depth < 0) return false
            }
        }
        // Fails both for an unclosed opener, as in (06, and for a closer with no opener, as in
        // 06).
        return depth == 0
    }

    // Turns a spoken number ("plus", "double", digit words) into digits, or null if it is not one.
    private fun spokenDigitSequence(value: String): String? {
        val spoken = value.trim().trimEnd(*charArrayOf()).trim()
        if (spoken.any { !(it.isLetterOrDigit() || it.isWhitespace() || it == '+') }) return null
        val words = normalizedWords(spoken).split(*charArrayOf()).filter(String::isNotBlank)
        if (words.isEmpty()) return null
        val tokenDigits = mapOf(
            "zero" to '0', "" to '0', "" to '1', "" to '1', "deux" to '2', "trois" to '3', "quatre" to '4',
            "cinq" to '5', "" to '6', "sept" to '7', "huit" to '8', "" to '9'
        )
        val result = StringBuilder()
        // A one-shot multiplier set by double and consumed by the next digit; a second double
        // resets it to 2, not 4.
        var repeat = 1
        var hasDigit = false
        words.forEach { word ->
            if (word == "plus" && result.isEmpty()) {
                result.append('+')
                hasDigit = true
            } else if (word == "double") {
                repeat = 2
                hasDigit = true
            } else {
                val digitToken = tokenDigits[word]
                if (digitToken != null) {
                    repeat(repeat) { result.append(digitToken) }
                    hasDigit = true
                } else if (word.all { it.isDigit() }) {
                    // After double, a numeric word must be one digit: double 7 gives 77, but
                    // double 12 is rejected.
                    if (repeat > 1 && word.length != 1) return null
                    repeat(repeat) { result.append(word) }
                } else return null
                repeat = 1
            }
        }
        // A trailing double with nothing after it leaves repeat at 2 and yields null.
        return if (repeat == 1 && hasDigit) result.toString() else null
    }

    private fun normalizedWords(value: String): String {
        return removeAccents(value).replace(Regex(""), " ").replace(Regex(""), " ").trim()
    }

    /**
     * Straight and typographic apostrophes and hyphens become spaces, so l'appel reads as l appel
     * and matches the l article in the call patterns.
     */
    private fun normalizedCommand(value: String): String {
        return removeAccents(value)
            .replace('\u2019', ' ')
            .replace('\'', ' ')
            .replace('-', ' ')
            .replace(Regex(""), " ")
            .trim()
    }

    private fun removeAccents(value: String): String {
        // NFD splits accented letters into a base letter and a combining mark; lowercasing lets
        // the lowercase patterns match any casing.
        return Normalizer.normalize(value, Normalizer.Form.NFD).replace(Regex(""), "").lowercase()
    }

    private fun stripPoliteness(value: String): String {
        // Only trailing politeness is removed, e.g. ouvre whatsapp svp becomes ouvre whatsapp.
        return value.replace(Regex("(?: s il te plait| svp| merci)$"), "").trim()
    }

    private fun stripPhonePoliteness(value: String): String {
        return value.replace(Regex(""), "").trim()
    }

    /**
     * Result of validatePhoneNumber: Valid holds the normalized number, and Invalid holds the
     * reason that phoneDecision passes on in a Reject.
     */
    private sealed interface PhoneNumberValidation {
        data class Valid(val number: String) : PhoneNumberValidation
        data class Invalid(val reason: AndroidLocalActionRejection) : PhoneNumberValidation
    }
}
