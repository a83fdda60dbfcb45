/*
 * Parses and formats date strings and reports whether the current time lies inside a configured
 * start and end window. Parsing tries a fixed list of patterns in order. Formatting uses two
 * reusable formatters: one in the device zone with a zone label and one fixed to Pacific time.
 * Each formatter falls back to a Calendar-built string when formatting throws.
 */
package com.telvator.bfglib.bfgutils

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.GregorianCalendar
import java.util.Locale
import java.util.TimeZone

class DateUtils {

    companion object {
        val tag = "DateUtils"
    }

    private val dateFormatter = SimpleDateFormat("yyyy-MM-dd HH:mm:ss z", Locale.US)
    private val pacificTimeDateFormatter = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)

    constructor () {
        pacificTimeDateFormatter.timeZone = TimeZone.getTimeZone("America/Los_Angeles")
    }

    /**
     * Returns true only when now is strictly after the start and strictly before the end, so an
     * instant equal to either bound counts as outside.
     */
    fun isDateEnabled(startupSettingsStartDate: String?, startupSettingsEndDate: String?) : Boolean {
        // Missing dates fall back to a range that is always open
        val startDateStr: String = if (startupSettingsStartDate.isNullOrEmpty()) "2000-01-01 00:00:00 PST" else startupSettingsStartDate
        val endDateStr: String = if (startupSettingsEndDate.isNullOrEmpty()) "2200-01-01 00:00:00 PST" else startupSettingsEndDate

        val start = standardizedDateFromTimestamp(startDateStr)
        val end = standardizedDateFromTimestamp(endDateStr)
        val now = Date()
        return now.after(start) && now.before(end)
    }

    /**
     * Patterns run from most to least detailed because parse accepts a matching prefix, so trying
     * "yyyy-MM-dd" first would silently drop the time from "2020-05-01 10:00:00". Patterns without
     * a zone read the string in the device's default zone.
     */
    fun standardizedDateFromTimestamp(dateString: String) : Date? {
        val formats = arrayOf(
            "yyyy-MM-dd'T'HH:mm:ssZ",
            "yyyy-MM-dd HH:mm:ss z",
            "yyyy-MM-dd HH:mm:ss",
            "yyyy-MM-dd z",
            "yyyy-MM-dd"
        )

        for (format in formats) {
            val formatter = SimpleDateFormat(format, Locale.US)
            formatter.run {
                try {
                    val parsed: Date? = parse(dateString)
                    if (parsed != null) {
                        return parsed
                    }
                } catch (e: ParseException) {
                    //This an expected case since we are testing each format until we find one that works
                }
            }
        }

        bfgLog.e(tag, "Couldn't Parse dateString: $dateString")
        return null
    }

    /**
     * Returns the raw zone offset, which ignores daylight saving, as an HHMM-style integer. For
     * +5:30, 19800000 ms gives 500 from whole hours and 550 from offset/36000, and
     * (550-500)/100*60 adds 30, giving 530. For -8:00 the result is -800.
     */
    fun getCurrentGMTOffset(): Int {
        val now = GregorianCalendar()
        val offset = now.timeZone.rawOffset
        val realOffset = offset / 3600000 * 100
        return realOffset + ((offset / 36000 - realOffset) / 100.0 * 60.0).toInt()
    }

    fun formatDateInCurrentZone(date: Date): String {
        return try {
            dateFormatter.format(date)
        } catch (e: AssertionError) {
            bfgLog.e(tag, "Assertion error while formatting date: $date")
            simulateDateFormatter(date) + " PST"
        } catch (e: Exception) {
            bfgLog.e(tag, "Exception error while formatting date: $date", e)
            simulateDateFormatter(date) + " PST"
        }
    }

    fun formatDateInPacificZone(date: Date): String {
        var formattedDate = ""
        try {
            formattedDate = pacificTimeDateFormatter.format(date)
        } catch (e: Exception) {
            bfgLog.e(tag, "Unexpected exception while formatting date: $date")
            formattedDate = simulateDateFormatter(date)
        }
        return formattedDate
    }

    //Fallback solution in case we have a problem with the formatters
    fun simulateDateFormatter(date: Date): String {
        // Calendar.getInstance works in the default zone, and MONTH is zero-based, hence the +1
        // below.
        val calendar = Calendar.getInstance()
        calendar.time = date
        return String.format("%04d-%02d-%02d %02d:%02d:%02d",
            calendar.get(Calendar.YEAR),
            calendar.get(Calendar.MONTH) + 1,
            calendar.get(Calendar.DAY_OF_MONTH),
            calendar.get(Calendar.HOUR_OF_DAY),
            calendar.get(Calendar.MINUTE),
            calendar.get(Calendar.SECOND)
        )
    }

    fun getCurrentYear() : Int {
        return Calendar.getInstance().get(Calendar.YEAR)
    }
}
