/*
 * Shows a dialog where the user picks a date and a granularity, whose SeekBar progress 0, 1 or 2
 * means one day, one month or one year. Moving the SeekBar stores the progress in mGranularity and
 * hides the picker's day and month fields by reflection to match. OK writes the progress and date
 * to the "CustomTimeperiod" preferences, which the next onCreateDialog reads back. It then gives
 * the host a "beginMillis/endMillis" range and a display label.
 */
package com.drabedex.whatstat;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.DatePicker;
import android.widget.SeekBar;

import java.lang.reflect.Field;

import org.joda.time.DateMidnight;
import org.joda.time.DateTime;

public class CustomTimeperiodDialogFragment extends DialogFragment {
    DatePicker mDatePicker;
    SeekBar seekBar;
    View view;
    /**
     * Read by getTimeperiod and getTimeperiodName; values other than 0, 1 and 2 match no case in
     * either switch.
     */
    int mGranularity = 0;

    // Use this instance of the interface to deliver action events
    CustomTimeperiodDialogListener mListener;

    /* The activity that creates an instance of this dialog fragment must
     * implement this interface in order to receive event callbacks. */
    public interface CustomTimeperiodDialogListener {
        public void onDialogPositiveClick(String timePeriod, String timePeriodName);
    }

    // Override the Fragment.onAttach() method to instantiate the CustomTimeperiodDialogListener
    @Override
    public void onAttach(Activity activity) {
        // Resolving the listener here makes a host without the interface fail at attach time, not
        // when OK is pressed.
        super.onAttach(activity);
        // Verify that the host activity implements the callback interface
        try {
            // Instantiate the CustomTimeperiodDialogListener so we can send events to the host
            mListener = (CustomTimeperiodDialogListener) activity;
        } catch (ClassCastException e) {
            // The activity doesn't implement the interface, throw exception
            throw new ClassCastException(activity.toString()
                    + " must implement NoticeDialogListener");
        }
    }

    /**
     * Shows or hides one inner picker field: view 0 is the day, 1 the month. It scans the fields
     * declared by the picker's runtime class for the picker-style or spinner-style name, makes
     * each match accessible and sets it VISIBLE or GONE. getDeclaredFields skips inherited fields,
     * so if no name matches nothing changes; reflection errors are only logged.
     */
    private void enableView(DatePicker datePicker, int view, boolean value) {
        try {
            String viewStringName = "";
            String viewStringSpinnerId = "";

            // Any other view value leaves both names empty, which no field name equals.
            switch (view) {
                case 0: {
                    viewStringName = "mDayPicker";
                    viewStringSpinnerId = "mDaySpinner";
                }
                break;
                case 1: {
                    viewStringName = "mMonthPicker";
                    viewStringSpinnerId = "mMonthSpinner";
                }
                break;
            }

            Field[] f = datePicker.getClass().getDeclaredFields();

            for (Field field : f) {
                if (field.getName().equals(viewStringName) || field.getName().equals(viewStringSpinnerId)) {
                    field.setAccessible(true);
                    Object datePickerInternal = field.get(datePicker);
                    if (value) {
                        ((View) datePickerInternal).setVisibility(View.VISIBLE);
                    } else {
                        ((View) datePickerInternal).setVisibility(View.GONE);
                    }
                }
            }
        } catch (SecurityException e) {
            Log.d("ERROR", e.getMessage());
        } catch (IllegalArgumentException e) {
            Log.d("ERROR", e.getMessage());
        } catch (IllegalAccessException e) {
            Log.d("ERROR", e.getMessage());
        }
    }

    /**
     * Both ends are inclusive: begin is the midnight that starts the period and end is one second
     * before the next period starts, in the default time zone.
     */
    public String getTimeperiod() {
        String begin = null;
        String end = null;

        // Only the midnight time and zone of today are kept; year, month and day are replaced
        // below.
        DateTime date = new DateMidnight().toDateTime();
        int day = mDatePicker.getDayOfMonth();
        // DatePicker months run 0 to 11, hence the +1 for Joda.
        int month = mDatePicker.getMonth();
        int year = mDatePicker.getYear();

        switch (mGranularity) {
            case 0:
                // Month is set before day so a picked 31 is never applied to today's shorter
                // month, which Joda rejects, while withMonthOfYear clamps instead. Example: month
                // index 2, day 15 gives midnight of 15 March.
                begin = String.valueOf(date.withYear(year).withMonthOfYear(month + 1).withDayOfMonth(day).getMillis());
                // One day ahead minus one second is 23:59:59 of the picked day.
                end = String.valueOf(date.withYear(year).withMonthOfYear(month + 1).withDayOfMonth(day).plusDays(1).minusSeconds(1).getMillis());
                break;
            case 1:
                begin = String.valueOf(date.withYear(year).withMonthOfYear(month + 1).withDayOfMonth(1).getMillis());
                // Next month's first day minus one second is the picked month's last second
                // whatever its length; month index 1 gives the end of February in any year.
                end = String.valueOf(date.withYear(year).withMonthOfYear(month + 1).plusMonths(1).withDayOfMonth(1).minusSeconds(1).getMillis());
                break;
            case 2:
                begin = String.valueOf(date.withYear(year).withMonthOfYear(1).withDayOfMonth(1).getMillis());
                // First of January of the next year minus one second: the last second of 31
                // December.
                end = String.valueOf(date.withYear(year).plusYears(1).withMonthOfYear(1).withDayOfMonth(1).minusSeconds(1).getMillis());
                break;
        }

        // If mGranularity is outside 0..2, both parts stay null and the result is "null/null".
        return begin + "/" + end;
    }

    /**
     * A day uses MiddleDate in the current year and LongDate otherwise, a month uses LongMonth, a
     * year is its number; other granularities give "".
     */
    public String getTimeperiodName() {
        int day = mDatePicker.getDayOfMonth();
        int month = mDatePicker.getMonth();
        int year = mDatePicker.getYear();

        DateTime date = new DateTime(year, month + 1, day, 0, 0);
        String result = "";

        switch (mGranularity) {
            case 0:
                // is the year the current year? No: display date with long year
                result = new DateTime().getYear() == year ? date.toString(getResources().getString(R.string.MiddleDate)) : date.toString(getResources().getString(R.string.LongDate));
                break;
            case 1:
                result = date.toString(getResources().getString(R.string.LongMonth));
                break;
            case 2:
                result = String.valueOf(year);
                break;
        }

        return result;
    }

    /**
     * The TargetApi annotation covers setMinDate and setMaxDate, which run only behind the SDK
     * check.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        // Inflated without a parent, so wrap_content params are set by hand.
        View view = inflater.inflate(R.layout.dialog_custom_timeperiod1, null);
        view.setLayoutParams(new android.view.ViewGroup.LayoutParams(android.view.ViewGroup.LayoutParams.WRAP_CONTENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT));

        // Must be set before the SeekBar listener first runs, since it reads mDatePicker.
        mDatePicker = (DatePicker) view.findViewById(R.id.datePicker);
        seekBar = (SeekBar) view.findViewById(R.id.seekBar);

        // These setters exist from Honeycomb on; a maximum of now keeps future dates out.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            mDatePicker.setMinDate(1313712000000L);
            mDatePicker.setMaxDate(System.currentTimeMillis());
        }

        // Progress 0 shows day and month, 1 hides the day, 2 hides both so only the year remains.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // fromUser is ignored, so the programmatic setProgress below also passes here.
                mGranularity = progress;

                switch (mGranularity) {
                    case 0:
                        enableView(mDatePicker, 0, true);
                        enableView(mDatePicker, 1, true);
                        break;
                    case 1:
                        enableView(mDatePicker, 0, false);
                        enableView(mDatePicker, 1, true);
                        break;
                    case 2:
                        enableView(mDatePicker, 0, false);
                        enableView(mDatePicker, 1, false);
                        break;
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        SharedPreferences prefs = getActivity().getSharedPreferences("CustomTimeperiod", android.content.Context.MODE_PRIVATE);
        // Set after the listener is attached, so a changed value also updates mGranularity and
        // the widgets.
        // The default 1 selects month mode.
        seekBar.setProgress(prefs.getInt("progress", 1));

        // OK writes day, month and year together, so "day" implies the others and the defaults of
        // 1 go unused; the stored month is 0-based, as updateDate expects.
        if (prefs.contains("day")) {
            mDatePicker.updateDate(prefs.getInt("year", 1),
                    prefs.getInt("month", 1),
                    prefs.getInt("day", 1));
        }

        builder.setView(view);

        // Add action buttons
        builder.setTitle(R.string.hdrCustom);

        builder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // Save to Sharedpreferences
                        SharedPreferences prefs = getActivity().getSharedPreferences("CustomTimeperiod", android.content.Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putInt("progress", seekBar.getProgress());
                        editor.putInt("day", mDatePicker.getDayOfMonth());
                        editor.putInt("month", mDatePicker.getMonth());
                        editor.putInt("year", mDatePicker.getYear());
                        // commit is synchronous, so the values are stored before the host is
                        // notified.
                        editor.commit();
                        // Send the positive button event back to the host activity
                        mListener.onDialogPositiveClick(getTimeperiod(), getTimeperiodName());
                    }
                }
        )
                .setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Cancel saves nothing and skips the listener.
                        CustomTimeperiodDialogFragment.this.getDialog().cancel();
                    }
                });

        return builder.create();
    }
}
