package com.handscore.model;

/**
 * A line received from the exam socket.
 */
public class SocketResult {
    public String CommandType; // Received, Refresh, ExecuteWebFailed, ExecuteWebException
    public String CommandBody;
}
