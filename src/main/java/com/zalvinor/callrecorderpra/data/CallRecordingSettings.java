/*
 * Holds one public boolean recording flag, which Java sets to false in each new instance until
 * assigned.
 */
package com.zalvinor.callrecorderpra.data;

public class CallRecordingSettings {
    public boolean recordingFlag;
}
