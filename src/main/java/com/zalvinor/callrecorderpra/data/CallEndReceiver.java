/*
 * Declares one no-argument callback, onCallEnd, which implementers fill in to react when a call
 * ends.
 */
package com.zalvinor.callrecorderpra.data;

public interface CallEndReceiver {
    public void onCallEnd();
}
