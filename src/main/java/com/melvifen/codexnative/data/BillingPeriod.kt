/*
 * A billed amount in a currency, defaulting to zero in usd, with start and end strings that
 * default to empty.
 */
package com.melvifen.codexnative.data

data class BillingPeriod(
    val amount: Double = 0.0,
    val currency: String = "usd",
    val start: String = "",
    val end: String = ""
)
