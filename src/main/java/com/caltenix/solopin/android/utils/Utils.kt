/*
 * Stateless helpers that clean and format phone numbers, format money and rates in the default
 * locale's currency, format and parse dates, and mask card numbers. Each call builds its own
 * formatter, so nothing is shared between calls.
 */
package com.caltenix.solopin.android.utils

import android.os.Build
import android.telephony.PhoneNumberUtils
import java.text.NumberFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

class Utils {
  companion object {
    /**
     * Keeps digits plus optional + and #, then strips a leading country code: with countryCode 1
     * and includePlus false, "+1 (555) 123-4567" becomes "15551234567" then "5551234567"; with the
     * plus kept, the ^1 match fails on the leading +.
     */
    fun depuratePhoneNumber(phoneNumber: String, countryCode: Int? = null, includePlus: Boolean = true, includeCharp: Boolean = true): String? {
      var allowedCharsPattern = "0-9"
      if (includePlus) {
        allowedCharsPattern += "\\+"
      }
      if (includeCharp) {
        allowedCharsPattern += "\\#"
      }
      val pattern = String.format("[^%s]", allowedCharsPattern)
      var result = Regex(pattern).replace(phoneNumber, "")
      if (countryCode != null) {
        result = Regex(String.format("^%d", countryCode)).replace(result, "")
      }
      return result
    }

    fun formatMoney(amount: Int): String {
      return formatMoney(amount.toDouble())
    }

    fun formatMoney(amount: Double): String {
      return NumberFormat.getCurrencyInstance().format(amount)
    }

    fun formatPhoneNumber(phoneNumber: String?): String? {
      // The two-argument formatNumber needs API 21 and formats for the default locale's region;
      // older devices fall back to the one-argument form.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        val regionCode = Locale.getDefault().country
        return PhoneNumberUtils.formatNumber(phoneNumber, regionCode)
      }
      return PhoneNumberUtils.formatNumber(phoneNumber)
    }

    fun formatRate(amount: Double): String {
      var nfmt = NumberFormat.getCurrencyInstance()
      // Raising the minimum to 3 also lifts the maximum, so 0.1234 formats to three decimals, e.g.
      // $0.123 in a US locale.
      nfmt.minimumFractionDigits = 3

      return nfmt.format(amount)
    }

    fun getFormattedDateWithMonthNameAndTime(date: Date = Date(), timezone: TimeZone? = null): String {
      val simpFormat = SimpleDateFormat("MMMM, dd HH:mm:ss", Locale.getDefault())
      // A null timezone leaves the formatter on the device's default zone.
      timezone?.let { simpFormat.setTimeZone(timezone) }

      return simpFormat.format(date)
    }

    fun getFormattedDateWithMonthNameAndYear(date: Date = Date(), timezone: TimeZone? = null): String {
      val simpFormat = SimpleDateFormat("MMMM yyyy", Locale.getDefault())
      timezone?.let { simpFormat.setTimeZone(timezone) }

      return simpFormat.format(date)
    }

    fun maskCard(cardNumber: String, cardType: String? = null): String {
      // A null or empty cardType adds no suffix: "1234" gives XXXX-1234, and with "VISA" it gives
      // XXXX-1234 (VISA).
      return String.format("XXXX-%s%s", cardNumber, if (cardType?.isNotEmpty() == true) " (%s)".format(cardType) else "")
    }

    fun parseDate(date: String?): Date? {
      var sdf: SimpleDateFormat?
      try {
        // HH is the 24-hour field: the pattern has no AM/PM marker.
        sdf = SimpleDateFormat("MM/dd/yyyy HH:mm:ss", Locale.getDefault())
      } catch (e: Exception) {
        sdf = null
      }
      if (sdf != null) {
        try {
          // Null input or text not matching the 24-hour pattern makes parse throw, which this
          // turns into a null result.
          return sdf.parse(date)
        } catch (e: Exception) {
          return null
        }
      }
      return null
    }
  }
}
