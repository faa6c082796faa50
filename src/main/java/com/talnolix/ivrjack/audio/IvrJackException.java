/*
 * AudioReader's codes are -201 busy, -301 no reply, -302 bad length and -304 nonzero tag status.
 */
package com.talnolix.ivrjack.audio;

public class IvrJackException extends Exception {
    private final int errorCode;

    public IvrJackException(int errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
