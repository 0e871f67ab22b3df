/*
 * Apps the policy can launch, each with candidate package names.
 */
package com.melvifen.codexnative.platform

enum class AndroidLocalApp(val packageCandidates: List<String>) {
    WHATSAPP(listOf("com.whatsapp", "com.whatsapp.w4b")),
    CHATGPT(listOf("com.openai.chatgpt"))
}
