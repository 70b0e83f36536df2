/*
 * Shows a two-step dialog where the user picks a date and then a time, and passes the result to a
 * listener. Each show() builds a fresh dialog and seeds the pickers from the stored fields, or
 * from now plus five minutes. Next and Back swap between the date step and the time step. The
 * Cancel button and any other cancel of the dialog report onCancel, while OK copies the pickers
 * back into the fields. Unless allowPast is true, OK refuses times less than four minutes ahead
 * with an alert and keeps the dialog open; callers read the outcome through the getters after
 * onPick.
 */
package de.bravenix.noticus;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Service;
import android.content.DialogInterface;
import android.os.Build;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TimePicker;

import java.util.Calendar;

public class LSTimePicker {
    private Button cancelButton;
    private Button okButton;
    private Button nextButton;
    private Button prevButton;
    private DatePicker datePicker;
    private TimePicker timePicker;
    /**
     * When false, show() sets a minimum on the date picker and OK refuses times under four minutes
     * ahead.
     */
    private boolean allowPast = false;
    private Activity activity;
    private LSTimePickerListener listener = null;
    /**
     * Year, month and day stay 0 until a setter or OK sets them. show() treats year 0 or day 0 as
     * no date and leaves the picker at its own default. Month uses Calendar's zero-based
     * numbering, as the date picker does.
     */
    private int year = 0;
    private int month = 0;
    private int day = 0;
    /**
     * -1 marks an unset time. show() replaces it with now plus five minutes, and the getters
     * report it as 0.
     */
    private int minute = -1;
    private int hour = -1;
    /**
     * Recreated on every show(); the button handlers dismiss the latest one.
     */
    private Dialog overlay;

    public LSTimePicker(Activity activity){
        this.activity = activity;
    }

    public void show(){
        // Views are looked up again on each call, so the button and picker fields always refer to
        // the latest dialog.
        overlay = new Dialog(activity);

        LayoutInflater inflater = (LayoutInflater)activity.getSystemService(Service.LAYOUT_INFLATER_SERVICE);
        LinearLayout container = new LinearLayout(activity);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        container.setLayoutParams(params);
        // The container only supplies layout parameters to the inflater. With attachToRoot false
        // the inflated view is not added to it; it becomes the dialog content further down.
        LinearLayout ll = (LinearLayout)inflater.inflate(R.layout.time_picker_dialog, container, false);

        cancelButton = (Button)ll.findViewById(R.id.buttonCancel);
        okButton = (Button)ll.findViewById(R.id.buttonDone);
        nextButton = (Button)ll.findViewById(R.id.buttonNext);
        prevButton = (Button)ll.findViewById(R.id.buttonBack);
        timePicker = (TimePicker)ll.findViewById(R.id.timePicker);
        datePicker = (DatePicker)ll.findViewById(R.id.datePicker);

        // month is zero-based, so only year and day tell whether a date was set
        if(year != 0 && day != 0){
            datePicker.updateDate(year, month, day);
        }

        // The default time is five minutes ahead, so it passes the OK check below, which demands
        // four: a default taken at 10:00:30 is 10:05.
        Calendar minDate = Calendar.getInstance();
        minDate.add(Calendar.MINUTE, 5);
        if(!allowPast){
            // Limits the date step to the day of now plus five minutes or later, so at 23:57 today
            // is already excluded. The time itself is only checked on OK.
            datePicker.setMinDate(minDate.getTimeInMillis());
        }

        // If either part is unset, both come from the default. Setting only the hour to 14 while
        // the minute is still -1 yields the default hour and minute, not 14.
        if(hour == -1 || minute == -1) {
            hour = minDate.get(Calendar.HOUR_OF_DAY);
            minute = minDate.get(Calendar.MINUTE);
        }

        // setHour and setMinute exist only from API 23 (M), so older versions need setCurrentHour
        // and setCurrentMinute.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            timePicker.setCurrentHour(hour);
            timePicker.setCurrentMinute(minute);
        }else{
            timePicker.setHour(hour);
            timePicker.setMinute(minute);
        }
        // Follows the device's 12 or 24 hour setting.
        timePicker.setIs24HourView(DateFormat.is24HourFormat(activity));

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                configureTimePickStep();
            }
        });

        prevButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                configureDatePickStep();
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // dismiss() does not fire the dialog's cancel listener, so onCancel is reported
                // once, here.
                overlay.dismiss();
                if(listener != null) {
                    listener.onCancel();
                }
            }
        });

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picked values are stored before the check, so a refused attempt still
                // overwrites the fields.
                year = datePicker.getYear();
                month = datePicker.getMonth();
                day = datePicker.getDayOfMonth();

                if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    hour =  timePicker.getCurrentHour();
                    minute = timePicker.getCurrentMinute();
                }else{
                    hour = timePicker.getHour();
                    minute = timePicker.getMinute();
                }

                if(!allowPast) {
                    // Starts from the current instant, so fields not set here keep their current
                    // values. Seconds are cleared so the picked minute starts at :00.
                    Calendar test = Calendar.getInstance();
                    test.set(Calendar.YEAR, year);
                    test.set(Calendar.MONTH, month);
                    test.set(Calendar.DAY_OF_MONTH, day);
                    test.set(Calendar.HOUR_OF_DAY, hour);
                    test.set(Calendar.MINUTE, minute);
                    test.set(Calendar.SECOND, 0);
                    // At 10:00:30 the limit is 10:04:30, so a pick of 10:04 (10:04:00) is refused
                    // and 10:05 passes.
                    if (test.getTimeInMillis() < System.currentTimeMillis() + 4 * 60 * 1000) {
                        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
                        alertDialogBuilder.setTitle(activity.getResources().getString(R.string.app_name));
                        alertDialogBuilder.setMessage(activity.getResources().getString(R.string.reminderIsInPast));
                        alertDialogBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        });
                        alertDialogBuilder.show();
                        // Returns without dismissing, so the user stays on the time step to
                        // correct the choice.
                        return;
                    }
                }

                overlay.dismiss();
                if(listener != null) {
                    // The listener receives this picker and reads the new values through the
                    // getters.
                    listener.onPick(LSTimePicker.this);
                }
            }
        });


        // Covers cancelling the dialog without the Cancel button, such as with the back key.
        overlay.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if(listener != null) {
                    listener.onCancel();
                }
            }
        });

        // Android requires window features to be requested before setContentView.
        overlay.requestWindowFeature(Window.FEATURE_NO_TITLE);
        overlay.setContentView(ll);
        overlay.getWindow().setLayout(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.WRAP_CONTENT);

        // The dialog always opens on the date step.
        configureDatePickStep();

        overlay.show();
    }

    /**
     * Date step: only Cancel and Next are offered, so OK cannot be pressed before the time picker
     * is shown.
     */
    private void configureDatePickStep(){
            timePicker.setVisibility(View.GONE);
            datePicker.setVisibility(View.VISIBLE);
            cancelButton.setVisibility(View.VISIBLE);
            prevButton.setVisibility(View.GONE);
            nextButton.setVisibility(View.VISIBLE);
            okButton.setVisibility(View.GONE);
    }

    /**
     * Time step: Back and OK replace Cancel and Next.
     */
    private void configureTimePickStep(){
        timePicker.setVisibility(View.VISIBLE);
        datePicker.setVisibility(View.GONE);
        cancelButton.setVisibility(View.GONE);
        prevButton.setVisibility(View.VISIBLE);
        nextButton.setVisibility(View.GONE);
        okButton.setVisibility(View.VISIBLE);
    }

    public LSTimePickerListener getListener() {
        return listener;
    }

    public void setListener(LSTimePickerListener listener) {
        this.listener = listener;
    }

    public int getYear() {
        return year;
    }

    public void setYear(int year) {
        this.year = year;
    }

    public int getMonth() {
        return month;
    }

    public void setMonth(int month) {
        this.month = month;
    }

    public int getDay() {
        return day;
    }

    public void setDay(int day) {
        this.day = day;
    }

    /**
     * An unset value (-1) reads as 0, so callers cannot tell an unset minute from minute 0;
     * getHour does the same.
     */
    public int getMinute() {
        return minute == -1 ? 0 : minute;
    }

    public void setMinute(int minute) {
        this.minute = minute;
    }

    public int getHour() {
        return hour == -1 ? 0 : hour;
    }

    public void setHour(int hour) {
        this.hour = hour;
    }
}
