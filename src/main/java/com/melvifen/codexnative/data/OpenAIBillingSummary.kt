/*
 * Billing state for the OpenAI account, defaulting to unconfigured, unavailable, usage-based, with
 * empty periods, no credit figure and no error.
 */
package com.melvifen.codexnative.data

data class OpenAIBillingSummary(
    val configured: Boolean = false,
    val available: Boolean = false,
    val billingMode: String = "usage-based",
    val month: BillingPeriod = BillingPeriod(),
    val today: BillingPeriod = BillingPeriod(),
    val creditAvailable: Double? = null,
    val creditStatus: String = "not_exposed_by_api",
    val updatedAt: String = "",
    val error: String? = null,
)
