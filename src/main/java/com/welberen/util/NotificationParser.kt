/*
 * Classifies notifications by package name and text, and pulls a money amount out of notification
 * text. isRelevantNotification accepts ride-hailing packages outright, accepts messaging packages
 * only when the text mentions a fare, payment or currency word, and rejects every other package.
 * extractAmountFromText makes two regex passes, first currency-tagged amounts and then amounts
 * after a payment keyword, and returns the first value between 0.01 and 1,000,000.
 */
package com.welberen.util

object NotificationParser {

    private val RIDE_HAILING_PACKAGES = setOf(
        "com.pickme.passenger",
        "com.pickme.driver",
        "com.ubercab",
        "com.ubercab.driver",
        "com.bolt.driver",
        "com.bolt.passenger",
        "com.yango.driver",
        "me.lyft.android"
    )

    private val SMS_PACKAGES = setOf(
        "com.google.android.apps.messaging",
        "com.samsung.android.messaging",
        "com.android.mms"
    )

    /**
     * Lowercases the name, then accepts an exact set entry or any name containing one of the brand
     * words, so unlisted packages with such a word also count.
     */
    fun isRideHailingApp(packageName: String): Boolean {
        val pkg = packageName.lowercase()
        return RIDE_HAILING_PACKAGES.contains(pkg) || pkg.contains("pickme") || pkg.contains("ubercab") || pkg.contains("bolt") || pkg.contains("yango") || pkg.contains("lyft")
    }

    fun isRelevantNotification(packageName: String, contentText: String): Boolean {
        val pkg = packageName.lowercase()
        if (isRideHailingApp(pkg)) {
            return true
        }
        // A package counts as messaging if it is in the set or its name contains "messaging",
        // "mms" or "sms".
        if (SMS_PACKAGES.contains(pkg) || pkg.contains("messaging") || pkg.contains("mms") || pkg.contains("sms")) {
            val text = contentText.lowercase()
            // Lowercasing makes every keyword case-insensitive, so "Rs 500 PAID" matches on "rs "
            // as well as "paid".
            return text.contains("pickme") || 
                   text.contains("uber") || 
                   text.contains("lkr") || 
                   text.contains("rs.") || 
                   text.contains("rs ") ||
                   text.contains("paid") ||
                   text.contains("earned") ||
                   text.contains("credited") ||
                   text.contains("fare") ||
                   text.contains("trip")
        }
        return false
    }

    fun extractAmountFromText(text: String): Double? {
        if (text.isBlank()) return null
        
        // The first currency-tagged amount in range wins; the tag starts a word, so "hours 25" has
        // none. Grouped amounts need full groups of three digits and up to two decimals, so
        // "Paid LKR 1,250.50" gives 1250.5.
        val mainCurrencyRegex = Regex("(?<![A-Za-z])(?:LKR\\.?|RS\\.?|Rs\\.?|USD|\\$)\\s*[:\\-]?\\s*([0-9]{1,3}(?:,[0-9]{3})+(?:\\.[0-9]{1,2})?|[0-9]+(?:\\.[0-9]{1,2})?)(?!\\d)", RegexOption.IGNORE_CASE)
        
        // An out-of-range match is skipped and the next one tried, so "Rs 0 ... Rs 450" gives
        // 450.0.
        for (match in mainCurrencyRegex.findAll(text)) {
            val rawAmount = match.groupValues[1].replace(",", "")
            val parsed = rawAmount.toDoubleOrNull()
            if (parsed != null && parsed >= 0.01 && parsed <= 1000000.0) {
                return parsed
            }
        }

        // Runs only when no tagged amount qualified. It wants a keyword, an optional ":" or "-"
        // and an optional currency tag before the number, so "Fare: 320" gives 320.0.
        val contextRegex = Regex("(?:fare|amount|paid|total|price|cost|credited|debited|val|value|collect|cash|earned|received)\\s*[:\\-]?\\s*(?:LKR\\.?|RS\\.?|Rs\\.?|USD|\\$)?\\s*([0-9]{1,3}(?:,[0-9]{3})+(?:\\.[0-9]{1,2})?|[0-9]+(?:\\.[0-9]{1,2})?)(?!\\d)", RegexOption.IGNORE_CASE)
        for (match in contextRegex.findAll(text)) {
            val rawAmount = match.groupValues[1].replace(",", "")
            val parsed = rawAmount.toDoubleOrNull()
            if (parsed != null && parsed >= 0.01 && parsed <= 1000000.0) {
                return parsed
            }
        }

        // Reached when neither pass finds a number in range.
        return null
    }
}
