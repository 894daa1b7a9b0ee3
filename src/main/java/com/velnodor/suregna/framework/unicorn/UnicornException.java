/*
 * A checked error for customer-service setup, carrying one of three numeric reason codes.
 */
package com.velnodor.suregna.framework.unicorn;

public class UnicornException extends Exception {


    public static final int CODE_NO_SERVICE = 1;
    public static final int CODE_NOT_LOGIN = 2;
    public static final int CODE_REBIND = 3;
    /**
     * The no-argument constructor leaves code at 0, which matches none of the constants.
     */
    private int code;
    public UnicornException()
    {
        super();
    }
    public UnicornException(String message, int code) {
        super(message);
        this.code = code;
    }
}
