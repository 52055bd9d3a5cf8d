/*
 * Decides whether a clock time written as "HH:mm" lies inside a period written as "HH:mm-HH:mm".
 * All three times are parsed with the same pattern and compared in milliseconds. If the end is
 * earlier than the start, the period counts as running past midnight.
 */
package com.welmelin.aromatherapy.task;

import android.app.Application;

import androidx.lifecycle.AndroidViewModel;

import java.text.ParseException;
import java.text.SimpleDateFormat;

public class TaskViewModel extends AndroidViewModel {
    public TaskViewModel(Application application) {
        super(application);
    }

    boolean isInTime(String period, String arg) {
        //判断参数是否为空或格式是否正确
        if (period == null || !period.contains("-") || !period.contains(":")) {
            throw new IllegalArgumentException("Illegal Argument arg:" + period);
        }
        //判断参数是否为空或是否含有":"
        if (arg == null || !arg.contains(":")) {
            throw new IllegalArgumentException("Illegal Argument arg:" + arg);
        }

        String startTime, endTime;
        startTime = period.split("-")[0];
        endTime = period.split("-")[1];

        SimpleDateFormat df = new SimpleDateFormat("HH:mm");
        java.util.Date startDate = null;
        java.util.Date endDate = null;
        try {
            startDate = df.parse(startTime);
            endDate = df.parse(endTime);
            long argTime = df.parse(arg).getTime();
            long startTime_ = df.parse(startTime).getTime();
            long endTime_ = df.parse(endTime).getTime();

            if (endTime.equals("00:00")) {
                endTime = "24:00";
            }

            // Wrapping case, e.g. "22:00-06:00": 23:30 and 05:00 are inside, 12:00 is not. In both
            // branches the start counts as inside and the end does not.
            if (endDate.getTime() < startDate.getTime()) {
                if (argTime < endTime_ || argTime >= startTime_) {
                    return true;
                } else {
                    return false;
                }
            } else {
                //startTime_==endTime_认为inTime为false
                if (argTime >= startTime_ && argTime < endTime_) {
                    return true;
                } else {
                    return false;
                }
            }
        } catch (ParseException e) {
            // After a parse failure the stack trace is printed and control reaches the
            // IllegalArgumentException below.
            e.printStackTrace();
        }
        throw new IllegalArgumentException("Illegal Argument arg:" + period);
    }
}
