package com.norletec.overtime;

// Sends hours of free time taken.
public class SendFreeTime extends SendOverTime {

    public SendFreeTime() {
        hoursName = "ft";
    }
}
