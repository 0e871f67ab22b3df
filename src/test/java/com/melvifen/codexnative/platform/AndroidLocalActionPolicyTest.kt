package com.melvifen.codexnative.platform

import org.junit.Assert.assertEquals
import org.junit.Test

class AndroidLocalActionPolicyTest {
    @Test
    fun noCommandIsLocalWhileTheNormalisingRegexesStayEmpty() {
        // The first commit leaves the normalising Regex("") literals empty; replacing an empty match
        // with a space separates every character, so no open, call or dial pattern can match and
        // every command goes on to the model.
        listOf(
            "ouvre WhatsApp",
            "lance chatgpt",
            "ouvre le téléphone",
            "appelle le 06 12 34 56 78",
            "compose le numéro 0612345678",
            "appelle le 112",
            "compose *#06#",
            "appelle",
        ).forEach { command ->
            assertEquals(command, AndroidLocalActionDecision.NotLocalAction, AndroidLocalActionPolicy.parse(command))
        }
    }
}
