/*
 * Reasons a phone request is refused rather than executed or ignored.
 */
package com.melvifen.codexnative.platform

enum class AndroidLocalActionRejection {
    MISSING_NUMBER,
    INVALID_NUMBER_FORMAT,
    NUMBER_TOO_SHORT,
    NUMBER_TOO_LONG,
    USSD_OR_MMI_CODE,
    EMERGENCY_NUMBER
}
