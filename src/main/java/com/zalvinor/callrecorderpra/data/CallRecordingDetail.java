package com.zalvinor.callrecorderpra.data;

public class CallRecordingDetail {
    /**
     * Static, so one counter is shared by every instance; MyCallRecordingService moves it past the
     * saved indexes before it numbers a new recording.
     */
    public static int increment=0;
    public String dateTime;
    public String photoURI;
    public String name;
    public String phoneNumber;
    public String path;
    public String dateTime2;
    public String time;
    public boolean isFav;
    public int index;
    public boolean isIncoming;
}
