/*
 * Builds and shows at once a dialog where the user picks a delivery date, from today through six
 * days ahead, and a half-hour slot within that weekday's working hours. The constructor does all
 * of the wiring. displayedTime maps each offered hour to its allowed minutes. setHourInterval
 * rebuilds it whenever the date changes, and the checkout button reads it back through the
 * spinners' indexes. setMinuteInterval refills the minute spinner when the hour changes. Checkout
 * writes the chosen moment into the order and opens PaymentMethodDialog. forcedDismiss tells a
 * checkout dismissal apart from a user closing the dialog; only the latter calls
 * setUpCarrinhoCompras.
 */
package pt.aldalor.talhodaesquina.lists.small_rows_list

import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.content.res.Resources
import android.util.DisplayMetrics
import android.view.View
import android.widget.Button
import android.widget.DatePicker
import android.widget.ImageView
import android.widget.NumberPicker
import android.widget.TextView
import android.widget.TimePicker
import android.widget.Toast

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.HashMap

import pt.aldalor.backend.database.tables.Order
import pt.aldalor.backend.database.tables.WorkingHours
import pt.aldalor.talhodaesquina.App
import pt.aldalor.talhodaesquina.R
import pt.aldalor.talhodaesquina.payments.PaymentMethodDialog

/**
 * workingHours is indexed by Calendar.DAY_OF_WEEK - 1, so it needs seven entries from Sunday
 * (index 0) to Saturday (index 6). A picked weekday with no entry throws
 * IndexOutOfBoundsException.
 */
class DateTimerPickerDialog
    (val order: Order,
     val progressDialog: Dialog,
     val workingHours: List<WorkingHours>) {

    // Assigned only at the end of init, so dismissAlert is usable only after construction
    // finishes.
    private lateinit var datetimeAlert: Dialog
    // Set only by dismissAlert. While false, any dismissal counts as the user closing the dialog,
    // and the cart view is restored.
    private var forcedDismiss: Boolean = false

    // Assigned only for open days. setMinuteInterval's listener reads it, so it must be set before
    // minute changes arrive.
    private lateinit var hour: NumberPicker

    // Keys are hours of the day as decimal strings ("9", "14"), and values are the minute labels
    // "00" and/or "30". HashMap keeps no order, so every reader sorts the keys numerically; that
    // keeps spinner index N pointing at the same hour everywhere.
    private val displayedTime = HashMap<String, List<String>>()


    init {
        val inflater = App.instance.mainActivity.layoutInflater
        val alertView = inflater.inflate(R.layout.datetimerpicker_layout, null)
        val alertBuilder = AlertDialog.Builder(App.instance.mainActivity)
        alertBuilder.setView(alertView)
        val alert = alertBuilder.create()

        // Closing here leaves forcedDismiss false, so the dismiss listener restores the cart view.
        alertView.findViewById<ImageView>(R.id.close_btn).setOnClickListener(CloseClickListener(alert))

        val datePicker: DatePicker = alertView.findViewById(R.id.date_picker)
        val timerPicker: TimePicker = alertView.findViewById(R.id.time_picker)
        val checkoutBtn: Button = alertView.findViewById(R.id.checkout_btn)

        // Both calendars start at the current moment and are trimmed to midnight below.
        val minimalRangeCalendar = Calendar.getInstance()
        val maximumRangeCalendar = Calendar.getInstance()

        // The change listener runs only on later date changes, not for this initial date. That is
        // why today's slots are set up explicitly after minDate and maxDate.
        datePicker.init(
            minimalRangeCalendar[Calendar.YEAR],
            minimalRangeCalendar[Calendar.MONTH],
            minimalRangeCalendar[Calendar.DAY_OF_MONTH]
        ) { view, year, monthOfYear, dayOfMonth ->
            val calendar = Calendar.getInstance()
            calendar[Calendar.YEAR] = year
            calendar[Calendar.MONTH] = monthOfYear
            calendar[Calendar.DAY_OF_MONTH] = dayOfMonth

            // Example: Calendar.SUNDAY is 1, giving index 0; SATURDAY is 7, giving index 6.
            val workHours = workingHours[calendar[Calendar.DAY_OF_WEEK] - 1]

            setHourInterval(
                timerPicker,
                workHours,
                alertView
            )
        }

        // Midnight lets minDate cover the whole current day.
        minimalRangeCalendar[Calendar.HOUR_OF_DAY] = 0
        minimalRangeCalendar[Calendar.MINUTE] = 0
        minimalRangeCalendar[Calendar.SECOND] = 0
        minimalRangeCalendar[Calendar.MILLISECOND] = 0

        datePicker.minDate = minimalRangeCalendar.timeInMillis

        // The last selectable day is six days after today. For a Monday that is the following
        // Sunday, a seven-day window.
        maximumRangeCalendar.add(Calendar.DATE, 6)
        maximumRangeCalendar[Calendar.HOUR_OF_DAY] = 0
        maximumRangeCalendar[Calendar.MINUTE] = 0
        maximumRangeCalendar[Calendar.SECOND] = 0
        maximumRangeCalendar[Calendar.MILLISECOND] = 0

        datePicker.maxDate = maximumRangeCalendar.timeInMillis

        // Only the time fields of minimalRangeCalendar were changed, so this is still today's
        // weekday.
        val workHours = workingHours[minimalRangeCalendar[Calendar.DAY_OF_WEEK] - 1]

        setHourInterval(
            timerPicker,
            workHours,
            alertView
        )

        // Works out the chosen slot only when the day has slots. Otherwise it shows a toast and
        // the dialog stays open.
        checkoutBtn.setOnClickListener(object: View.OnClickListener{
            override fun onClick(v: View?) {
                // The progress dialog is dismissed again on both branches before any further work.
                progressDialog.show()
                val closedLabel: TextView = alertView.findViewById<TextView>(R.id.closed)
                // The closed label is visible both for a closed day and for an open day whose
                // slots have all passed.
                if (closedLabel.visibility == View.VISIBLE) {
                    Toast.makeText(
                        App.instance.mainActivity,
                        App.instance.mainActivity.resources.getString(R.string.closed_facilities),
                        Toast.LENGTH_SHORT
                    ).show()
                    progressDialog.dismiss()
                } else {
                    progressDialog.dismiss()

                    // Sorted in the same numeric order as the hour spinner's displayedValues, so
                    // hourPicker.value indexes the same hour key here.
                    val keys = displayedTime.keys.sortedWith(SortedHourComparator).toTypedArray()

                    // The TimePicker's inner spinners are looked up by their framework ids
                    // "minute" and "hour". The !! below throws if either lookup returns null.
                    val minutePicker = timerPicker.findViewById<NumberPicker>(
                        Resources.getSystem().getIdentifier("minute", "id", "android")
                    )

                    val hourPicker = timerPicker.findViewById<NumberPicker>(
                        Resources.getSystem().getIdentifier("hour", "id", "android")
                    )

                    // set() below replaces year through minute, so seconds and milliseconds stay
                    // those of the current moment.
                    val calendar = Calendar.getInstance()

                    // Example: keys ["18","19","20"] with hourPicker.value 1 gives 19. If
                    // displayedTime["19"] is ["00","30"], minutePicker.value 1 gives 30.
                    val hourToUse = keys[hourPicker!!.value].toInt()
                    val minuteToUse = displayedTime.get(keys[hourPicker.value])!!.get(minutePicker!!.value).toInt()

                    calendar.set(
                        datePicker.year,
                        datePicker.month,
                        datePicker.dayOfMonth,
                        hourToUse,
                        minuteToUse
                    )

                    // 'T' and 'Z' are quoted, so both are literal characters. The fields are
                    // formatted in the device's default time zone.
                    val dateTimeISO8601 = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"
                    val dateFormat =
                        SimpleDateFormat(dateTimeISO8601)
                    order.deliveryDateTime = dateFormat.format(calendar.time)
                    // Dismissing through dismissAlert sets forcedDismiss first, so the cart view
                    // is not restored on the way to payment.
                    dismissAlert()
                    PaymentMethodDialog(order, alert)
                }
            }
        })

        // Sizes the dialog to 90% of the screen in each direction. Example: a 1080 px wide screen
        // gives 972 px.
        val displayMetrics = DisplayMetrics()
        val windowManager = App.instance.mainActivity.windowManager
        windowManager.defaultDisplay.getMetrics(displayMetrics)
        val width = (displayMetrics.widthPixels * 0.90).toInt()
        val height = (displayMetrics.heightPixels * 0.90).toInt()
        alert.window!!.setLayout(width, height)
        // Runs for every dismissal, whether from the close icon, back/outside, or dismissAlert.
        // Only the flag separates them.
        alert.setOnDismissListener(object : DialogInterface.OnDismissListener{
            override fun onDismiss(p0: DialogInterface?) {
                if (!forcedDismiss) {
                    App.instance.mainActivity.setUpCarrinhoCompras()
                }
            }
        })

        datetimeAlert = alert
        alert.show()
    }

    // Fills displayedTime from one day's hours, dropping the slots of the day shown before, and
    // rebuilds the hour and minute pickers. A closed day, or a day with no slots, shows the
    // closed label instead.
    private fun setHourInterval(timepicker: TimePicker, workingHours: WorkingHours, alertView: View) {
        // Hour keys are 0–23 values, so the spinner shows them in 24-hour form.
        timepicker.setIs24HourView(true)
        displayedTime.clear()

        val closed = workingHours.closed

        // A closed day returns with displayedTime empty and the hour spinner untouched.
        if (closed) {
            alertView.findViewById<TextView>(R.id.closed).visibility = View.VISIBLE
            alertView.findViewById<TimePicker>(R.id.time_picker).visibility = View.GONE
        } else {
            alertView.findViewById<TextView>(R.id.closed).visibility = View.GONE
            alertView.findViewById<TimePicker>(R.id.time_picker).visibility = View.VISIBLE

            // This throws if this TimePicker has no hour spinner.
            hour = timepicker.findViewById<NumberPicker>(
                Resources.getSystem().getIdentifier("hour", "id", "android")
            )

            // The stored hours are full timestamps. Only the hours and minutes fields of the
            // parsed Date are read, and those deprecated getters use the default time zone.
            val sdf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")

            var morningOpeningHoursDate: Date? = null
            var morningClosingHoursDate: Date? = null
            var eveningOpeningHoursDate: Date? = null
            var eveningClosingHoursDate: Date? = null

            // Minutes above 50 round up to the next full hour. Example: 8:55 becomes 9:00, while
            // 8:50 stays as it is.
            if (workingHours.morningOpeningHours != null) {
                morningOpeningHoursDate = sdf.parse(workingHours.morningOpeningHours)
                if (morningOpeningHoursDate != null && morningOpeningHoursDate.minutes > 50) {
                    morningOpeningHoursDate.hours = morningOpeningHoursDate.hours + 1
                    morningOpeningHoursDate.minutes = 0
                }
            }
            if (workingHours.morningClosingHours != null) {
                morningClosingHoursDate = sdf.parse(workingHours.morningClosingHours)
                if (morningClosingHoursDate != null && morningClosingHoursDate.minutes > 50) {
                    morningClosingHoursDate.hours = morningClosingHoursDate.hours + 1
                    morningClosingHoursDate.minutes = 0
                }
            }
            if (workingHours.eveningOpeningHours != null) {
                eveningOpeningHoursDate = sdf.parse(workingHours.eveningOpeningHours)
                if (eveningOpeningHoursDate != null) {
                    eveningOpeningHoursDate.hours = eveningOpeningHoursDate.hours
                    if (eveningOpeningHoursDate.minutes > 50) {
                        eveningOpeningHoursDate.hours = eveningOpeningHoursDate.hours + 1
                        eveningOpeningHoursDate.minutes = 0
                    }
                }
            }
            if (workingHours.eveningClosingHours != null) {
                eveningClosingHoursDate = sdf.parse(workingHours.eveningClosingHours)
                if (eveningClosingHoursDate != null) {
                    eveningClosingHoursDate.hours = eveningClosingHoursDate.hours
                    if (eveningClosingHoursDate.minutes > 50) {
                        eveningClosingHoursDate.hours = eveningClosingHoursDate.hours + 1
                        eveningClosingHoursDate.minutes = 0
                    }
                }
            }

            // Used both to tell whether the picked day is today and to drop slots that have
            // already passed.
            val today = Calendar.getInstance()

            // The earliest hour offered today is the next full hour. Example: at 14:20, hourToUse
            // is 15.
            val hourToUse = today.get(Calendar.HOUR_OF_DAY) + 1
            val minuteToUse = today.get(Calendar.MINUTE)

            // This branch is for a morning shift with both ends set.
            if (morningOpeningHoursDate != null && morningClosingHoursDate != null) {

                // The trimmed range applies only when the picked weekday equals today's index and
                // the next hour is past opening. dayOfWeek is therefore zero-based with Sunday as
                // 0. Any other day gets the full range from opening.
                if (today.get(Calendar.DAY_OF_WEEK) - 1 == workingHours.dayOfWeek &&
                    hourToUse > morningOpeningHoursDate.hours
                ) {
                    // Example: at 10:10, key "11" gets only ["30"]; at 10:40 it gets ["00","30"].
                    // The range stops before the closing hour.
                    for (i in hourToUse until morningClosingHoursDate.hours) {
                        if (i == hourToUse) {
                            val value = if (minuteToUse in 0..29)
                                listOf("30")
                            else listOf(
                                "00",
                                "30"
                            )
                            displayedTime.put(i.toString(), value)
                        } else {
                            displayedTime.put(i.toString(), listOf("00", "30"))
                        }
                    }
                    // A closing time of :30 or later adds its own hour with only "00". Example:
                    // closing at 13:30 adds "13" → ["00"]. Closing at 13:00 leaves 12:30 as the
                    // last slot.
                    if (hourToUse < morningClosingHoursDate.hours && morningClosingHoursDate.minutes >= 30) {
                        displayedTime.put(morningClosingHoursDate.hours.toString(), listOf("00"))
                    }
                } else {
                    for (i in morningOpeningHoursDate.hours until morningClosingHoursDate.hours) {
                        displayedTime.put(i.toString(), listOf("00", "30"))
                    }
                    if (morningClosingHoursDate.minutes >= 30) {
                        displayedTime.put(morningClosingHoursDate.hours.toString(), listOf("00"))
                    }
                }
            } else if (morningOpeningHoursDate != null) {
                if (today.get(Calendar.DAY_OF_WEEK) - 1 == workingHours.dayOfWeek && hourToUse > morningOpeningHoursDate.hours
                ) {
                    for (i in hourToUse until eveningClosingHoursDate!!.hours) {
                        if (i == hourToUse) {
                            val value = if (minuteToUse in 0..29)
                                listOf("30")
                            else listOf(
                                "00",
                                "30"
                            )
                            displayedTime.put(i.toString(), value)
                        } else {
                            displayedTime.put(i.toString(), listOf("00", "30"))
                        }
                    }
                    if (hourToUse < eveningClosingHoursDate.hours && eveningClosingHoursDate.minutes >= 30) {
                        displayedTime.put(eveningClosingHoursDate.hours.toString(), listOf("00"))
                    }
                } else {
                    for (i in morningOpeningHoursDate.hours until eveningClosingHoursDate!!.hours) {
                        displayedTime.put(i.toString(), listOf("00", "30"))
                    }
                    if (eveningClosingHoursDate.minutes >= 30) {
                        displayedTime.put(eveningClosingHoursDate.hours.toString(), listOf("00"))
                    }
                }
            }

            // Evening slots are added on top of the morning ones, and a repeated hour key is
            // overwritten by the later put. Example: morning 9–13 and evening 15–19 give keys 9–12
            // and 15–18.
            if (eveningOpeningHoursDate != null) {
                if (today.get(Calendar.DAY_OF_WEEK) - 1 == workingHours.dayOfWeek
                    && hourToUse > eveningOpeningHoursDate.hours
                ) {
                    for (i in hourToUse until eveningClosingHoursDate!!.hours) {
                        if (i == hourToUse) {
                            val value = if (minuteToUse in 0..29)
                                listOf("30")
                            else listOf(
                                "00",
                                "30"
                            )
                            displayedTime.put(i.toString(), value)
                        } else {
                            displayedTime.put(i.toString(), listOf("00", "30"))
                        }
                    }
                    if (hourToUse < eveningClosingHoursDate.hours && eveningClosingHoursDate.minutes >= 30) {
                        displayedTime.put(eveningClosingHoursDate.hours.toString(), listOf("00"))
                    }
                } else {
                    // An evening opening requires an evening closing, or the !! throws.
                    for (i in eveningOpeningHoursDate.hours until eveningClosingHoursDate!!.hours) {
                        displayedTime.put(i.toString(), listOf("00", "30"))
                    }
                    if (eveningClosingHoursDate.minutes >= 30) {
                        displayedTime.put(eveningClosingHoursDate.hours.toString(), listOf("00"))
                    }
                }
            }

            // Empty happens, for example, when the picked day is today and the current hour is
            // already past closing, so every loop range is empty.
            if (displayedTime.isEmpty()) {
                alertView.findViewById<TextView>(R.id.closed).visibility = View.VISIBLE
                alertView.findViewById<TimePicker>(R.id.time_picker).visibility = View.GONE
            } else {
                alertView.findViewById<TextView>(R.id.closed).visibility = View.GONE
                alertView.findViewById<TimePicker>(R.id.time_picker).visibility = View.VISIBLE

                // The range collapses to a single value before displayedValues is swapped. This
                // keeps the old range from exceeding the new array's length.
                hour.minValue = 0
                hour.maxValue = 0
                val hours = displayedTime.keys.sortedWith(HourSortComparator).toTypedArray()
                hour.displayedValues = hours
                hour.minValue = 0
                hour.maxValue = hours.size - 1
                // The first hour is preselected, and the minute spinner is filled with that hour's
                // list to match.
                hour.value = 0

                setMinuteInterval(timepicker, displayedTime.get(hours[0])!!)

                hour.setOnValueChangedListener(object : NumberPicker.OnValueChangeListener {
                    override fun onValueChange(picker: NumberPicker?, oldVal: Int, newVal: Int) {
                        // newVal is an index into the sorted hours array, the same order the
                        // checkout button uses.
                        val displayedMinutes = displayedTime.get(hours[newVal])!!
                        setMinuteInterval(timepicker, displayedMinutes)
                    }
                })
            }
        }
    }

    // Replaces the minute spinner's labels with the given list, using the same range collapse as
    // the hour spinner. If the spinner is not found, nothing changes.
    private fun setMinuteInterval(timepicker: TimePicker, minutes: List<String>) {

        val minuteobj = timepicker.findViewById<NumberPicker>(
            Resources.getSystem().getIdentifier("minute", "id", "android")
        )

        if (minuteobj != null) {
            minuteobj.minValue = 0
            minuteobj.maxValue = 0
            minuteobj.displayedValues = minutes.toTypedArray()
            minuteobj.minValue = 0
            minuteobj.maxValue = minutes.size - 1
            minuteobj.value = 0

            minuteobj.setOnValueChangedListener { picker, oldVal, newVal ->
                hour.value = hour.value
            }
        }
    }

    // The flag is set before dismiss() because the dismiss listener reads it during that call.
    fun dismissAlert() {
        forcedDismiss = true
        datetimeAlert.dismiss()
    }
}
