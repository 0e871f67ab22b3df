/*
 * Classifies spoken French transcripts for voice control. It detects stop commands, which
 * assistants an utterance addresses, similar transcripts and likely speaker echo. Text checks run
 * on normalizedSpeech output, so the patterns are lower-case. The interrupt and response rules
 * first gate on isVoiceStopCommand, and only in duo mode consult targets.
 */
package com.melvifen.codexnative.platform

import java.text.Normalizer
import java.util.Locale
import kotlin.math.max

internal object VoiceCommandPolicy {
    /**
     * NFD splits accented letters into base plus mark, and Locale.ROOT keeps lower-casing
     * independent of the device locale.
     */
    fun normalizedSpeech(value: String): String =
        Normalizer.normalize(value, Normalizer.Form.NFD)
            .replace(Regex(""), "")
            .lowercase(Locale.ROOT)
            .replace(Regex(""), " ")
            .replace(Regex(""), " ")
            .trim()

    /**
     * True only when "codex" and a work noun both appear as whole words, e.g. "arrete la tache
     * codex"; isVoiceStopCommand rejects such phrases.
     */
    fun isCodexWorkStop(value: String): Boolean {
        val normalized = normalizedSpeech(value)
        val mentionsCodex = normalized.contains(Regex("\\bcodex\\b"))
        val mentionsWork = normalized.contains(Regex(
            "\\b(travail|tache|job|commande|operation|execution|processus)\\b",
        ))
        return mentionsCodex && mentionsWork
    }

    fun isVoiceStopCommand(value: String): Boolean {
        val normalized = normalizedSpeech(value)
        if (normalized.isBlank()) return false
        if (isCodexWorkStop(normalized)) return false
        if (normalized.split(*charArrayOf()).size > 8) return false
        // The whole string must match: an optional addressee, one stop phrase, then an optional
        // politeness suffix; e.g. "gemini arrete svp" matches but "arrete de chanter" does not.
        return Regex(
            "^(?:(?:chatgpt|chat gpt|gpt|gemini|agent x|vous deux|tous les deux|chatgpt et gemini|gemini et chatgpt|gpt et gemini|gemini et gpt) )?(?:stop|stoppe|stoppes|stoppez|constop|quon stop|qu on stop|qu on stoppe|on stop|stop maintenant|stoppe maintenant|arret|arrete|arreter|arretez|arrete toi|arrete maintenant|interromps|interrompez|pause|chut|oust|ouste|taisez vous|tais toi|silence|coupe|coupez|ca suffit|cela suffit|stop la reponse|arrete la reponse|interromps la reponse|arrete de parler|arretez de parler|ne parle plus)(?: s il te plait| svp| merci)?$",
        ).matches(normalized)
    }

    fun targets(value: String): VoiceTargets {
        val normalized = normalizedSpeech(value)
        val chatGptMentioned = Regex("\\b(chatgpt|chat gpt|gpt|agent x|openai)\\b")
            .containsMatchIn(normalized)
        val geminiMentioned = Regex("\\bgemini\\b").containsMatchIn(normalized)
        // Both is set by a pair phrase or by two separate names, e.g. "gpt puis gemini".
        val bothMentioned = Regex(
            "\\b(vous deux|tous les deux|chatgpt et gemini|gemini et chatgpt|gpt et gemini|gemini et gpt)\\b",
        ).containsMatchIn(normalized) || (chatGptMentioned && geminiMentioned)
        return VoiceTargets(
            chatGPT = bothMentioned || chatGptMentioned,
            gemini = bothMentioned || geminiMentioned,
            both = bothMentioned,
        )
    }

    fun isCountingTurn(value: String): Boolean =
        Regex("").matches(value)

    fun shouldInterruptChatGPT(value: String, duo: Boolean): Boolean {
        if (!isVoiceStopCommand(value)) return false
        if (!duo) return true
        val targets = targets(value)
        // In duo mode an untargeted stop interrupts both assistants, while "gemini stop" leaves
        // ChatGPT speaking.
        return targets.chatGPT || (!targets.chatGPT && !targets.gemini)
    }

    fun shouldInterruptGemini(value: String, duo: Boolean): Boolean {
        if (!isVoiceStopCommand(value)) return false
        if (!duo) return true
        val targets = targets(value)
        // Mirrors the ChatGPT rule: untargeted or Gemini-targeted stops interrupt Gemini.
        return targets.gemini || (!targets.chatGPT && !targets.gemini)
    }

    fun shouldCreateChatGPTResponse(value: String, duo: Boolean): Boolean {
        if (isVoiceStopCommand(value)) return false
        if (!duo) return true
        val targets = targets(value)
        // Skips ChatGPT only when Gemini alone is named, e.g. "gemini explique" gives false and
        // "gemini et gpt explique" gives true.
        return !targets.gemini || targets.chatGPT
    }

    fun speechLooksSimilar(leftValue: String, rightValue: String): Boolean {
        val leftNormalized = normalizedSpeech(leftValue)
        val rightNormalized = normalizedSpeech(rightValue)
        // Normalized texts under 4 characters never count as similar, and containment needs the
        // contained side to reach 8.
        if (leftNormalized.length < 4 || rightNormalized.length < 4) return false
        if (leftNormalized == rightNormalized) return true
        if (leftNormalized.length >= 8 && rightNormalized.contains(leftNormalized)) return true
        if (rightNormalized.length >= 8 && leftNormalized.contains(rightNormalized)) return true
        val leftTokens = leftNormalized.split(*charArrayOf()).filter(String::isNotBlank).toSet()
        val rightTokens = rightNormalized.split(*charArrayOf()).filter(String::isNotBlank).toSet()
        if (leftTokens.isEmpty() || rightTokens.isEmpty()) return false
        // Overlap divides shared tokens by the larger set, so sets of 4 and 3 sharing 3 tokens
        // give 0.75 and count as similar.
        val overlap = leftTokens.intersect(rightTokens).size.toDouble() /
            max(leftTokens.size, rightTokens.size).toDouble()
        return overlap >= 0.75
    }

    fun probableSpeakerEcho(
        captureRms: Double,
        modelOutputRms: Double,
        modelSpeaking: Boolean,
    ): Boolean {
        if (!modelSpeaking) return false
        // The ceiling is 35% of output clamped to 0.018..0.055; output 0.1 gives 0.035, so capture
        // 0.03 counts as echo.
        val echoCeiling = (modelOutputRms * 0.35).coerceAtLeast(0.018).coerceAtMost(0.055)
        return captureRms < echoCeiling
    }
}
