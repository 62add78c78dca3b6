/*
 * Drives one or two DatePickerDialogs from a text field and writes the chosen dates back into it.
 * show reads any dates already in the field as starting values and opens the first picker.
 * pickDate builds each picker, and its date callback goes to datePicked, which either chains the
 * end-date picker or formats and stores the result. The start and end dates are kept in fields for
 * the getters. The optional runnables run from the confirm, cancel and clear paths, and cancelable
 * is read each time a picker is built.
 */
package app.ui;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Date picking for a text field, with the platform DatePickerDialog.
 * <ul>
 * <li>(Context, EditText): period mode. show() asks the start and then the end date and writes
 * "dd/MM/yyyy até dd/MM/yyyy" into the field; with range disabled only one date is asked and
 * written.</li>
 * <li>(Context, EditText, yearsBack): one date of a form field. Tapping the field opens the
 * picker, which starts yearsBack years before today while the field is empty, and writes
 * "dd/MM/yyyy". The field may be null when only {@link #isValidDate(String)} is needed.</li>
 * </ul>
 * The picker's "Limpar" button empties the field and the dates and runs the onCleared action;
 * cancelling runs the onCancel action.
 */
public class DatePeriodDialog {

    private static final String SEPARATOR = " até ";

    private final Context context;
    private final EditText field;
    /**
     * Years subtracted from today for an empty field's first picker. It is 0 in period mode, so
     * that picker starts at today.
     */
    private final int yearsBack;
    /**
     * True in period mode. The single-date constructor turns it off, and setRangeEnabled can
     * change it in either mode.
     */
    private boolean rangeEnabled = true;
    private boolean cancelable = true;
    private Runnable onConfirm;
    private Runnable onCancel;
    private Runnable onCleared;
    /**
     * Both stay null until a date is confirmed and become null again after Limpar; in single-date
     * mode they hold the same day.
     */
    private Date startDate;
    private Date endDate;

    public DatePeriodDialog(Context context, EditText field) {
        this.context = context;
        this.field = field;
        this.yearsBack = 0;
    }

    public DatePeriodDialog(Context context, EditText field, int yearsBack) {
        this.context = context;
        this.field = field;
        this.yearsBack = yearsBack;
        this.rangeEnabled = false;
        if (field != null) {
            // Not focusable, so a tap opens the picker instead of the keyboard.
            field.setFocusable(false);
            field.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    show();
                }
            });
        }
    }

    public void setRangeEnabled(boolean rangeEnabled) {
        this.rangeEnabled = rangeEnabled;
    }

    /** Dates only: the time of day is never asked. */
    public void setTimeEnabled(boolean timeEnabled) {
    }

    public void setCancelable(boolean cancelable) {
        this.cancelable = cancelable;
    }

    public void setOnConfirm(Runnable onConfirm) {
        this.onConfirm = onConfirm;
    }

    public void setOnCancel(Runnable onCancel) {
        this.onCancel = onCancel;
    }

    public void setOnCleared(Runnable onCleared) {
        this.onCleared = onCleared;
    }

    public Date getStartDate() {
        return startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    /** Opens the picker, starting from the dates already in the field when it holds them. */
    public void show() {
        Calendar start = Calendar.getInstance();
        Calendar end = Calendar.getInstance();
        // field must be non-null here; the null-field form supports only isValidDate.
        String text = field.getText().toString().trim();
        if (text.isEmpty()) {
            // For example, yearsBack 18 opens the picker on today's day and month, 18 years back.
            start.add(Calendar.YEAR, -yearsBack);
        } else {
            // Splitting on the separator gives one part for a single date and two for a period. A
            // part that does not parse leaves that picker at today.
            String[] parts = text.split(SEPARATOR);
            Date first = parse(parts[0]);
            if (first != null) {
                start.setTime(first);
            }
            Date last = parts.length > 1 ? parse(parts[1]) : null;
            if (last != null) {
                end.setTime(last);
            }
        }
        // The end calendar is carried along as the start value of the later end picker; this first
        // picker has no minimum.
        pickDate("Data inicial", start, null, end);
    }

    /**
     * True if text is a real date, as "dd/MM/yyyy" or "yyyy-MM-dd", from 1900 up to today. Otherwise
     * shows "Data inválida" as a toast (and on the field, if any) and returns false.
     */
    public boolean isValidDate(String text) {
        Date date = parse(text);
        Calendar min = Calendar.getInstance();
        min.set(1900, Calendar.JANUARY, 1);
        // Today passes because a date without a time parses as midnight, which is not after now;
        // tomorrow fails. The lower bound keeps the current time of day, so 02/01/1900 passes
        // while 01/01/1900 normally does not.
        if (date != null && !date.after(new Date()) && !date.before(min.getTime())) {
            return true;
        }
        String message = "Data inválida";
        if (field != null) {
            field.setError(message);
        }
        ToastUtils.show(context, message);
        return false;
    }

    private static Date parse(String text) {
        if (text == null) {
            return null;
        }
        text = text.trim();
        // A slash means day first and anything else means year first. Text longer than 10
        // characters adds minutes, so "05/03/2020 14:30" parses with its time.
        String pattern = text.contains("/") ? "dd/MM/yyyy" : "yyyy-MM-dd";
        if (text.length() > 10) {
            pattern += " HH:mm";
        }
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.getDefault());
        // Strict parsing rejects dates such as 31/02/2020 instead of rolling them into March.
        format.setLenient(false);
        try {
            return format.parse(text);
        } catch (ParseException e) {
            // Unparseable text yields null, which every caller treats as no date.
            return null;
        }
    }

    // first is null while the start date is being picked, else the chosen start; next holds the
    // initial value of the end picker.
    private void pickDate(String title, final Calendar initial, final Calendar first, final Calendar next) {
        final DatePickerDialog dialog = new DatePickerDialog(context, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                Calendar picked = Calendar.getInstance();
                // clear() drops the current time of day, so the stored dates are midnight of the
                // chosen day.
                picked.clear();
                picked.set(year, month, dayOfMonth);
                datePicked(picked, first, next);
            }
        }, initial.get(Calendar.YEAR), initial.get(Calendar.MONTH), initial.get(Calendar.DAY_OF_MONTH));
        dialog.setTitle(title);
        if (first != null) {
            // The end picker cannot go earlier than the chosen start.
            dialog.getDatePicker().setMinDate(first.getTimeInMillis());
        }
        prepare(dialog);
        dialog.show();
    }

    private void datePicked(Calendar picked, Calendar first, Calendar next) {
        if (rangeEnabled && first == null) {
            // If the suggested end is before the start just picked, the end picker opens on the
            // start instead. For example, a start of 10/05 with a field end of 01/05 opens on
            // 10/05.
            if (next.before(picked)) {
                next = picked;
            }
            // Passing picked as first marks the second stage, so the next callback skips this
            // branch and finishes below.
            pickDate("Data final", next, picked, null);
            return;
        }
        // In single mode first is null, so start and end are both the picked day.
        Calendar begin = first != null ? first : picked;
        startDate = begin.getTime();
        endDate = picked.getTime();
        SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
        String text = format.format(startDate);
        if (rangeEnabled) {
            text += SEPARATOR + format.format(endDate);
        }
        // Clears any error left by isValidDate before writing the new text.
        field.setError(null);
        field.setText(text);
        // Runs only after the field and the dates are written, so the action can read both.
        if (onConfirm != null) {
            onConfirm.run();
        }
    }

    private void prepare(AlertDialog dialog) {
        dialog.setCancelable(cancelable);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface d) {
                if (onCancel != null) {
                    onCancel.run();
                }
            }
        });
        // Limpar does not run onCancel; only cancelling the dialog does.
        dialog.setButton(DialogInterface.BUTTON_NEUTRAL, "Limpar", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface d, int which) {
                startDate = null;
                endDate = null;
                field.setText("");
                if (onCleared != null) {
                    onCleared.run();
                }
            }
        });
    }
}
