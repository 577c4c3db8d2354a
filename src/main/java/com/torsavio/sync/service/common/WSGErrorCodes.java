/*
 * Holds integer error codes for WSG-related failures, kept apart from the general ErrorCodes set.
 * Values fall in separate ranges (4xx, 41xx and 10000 to 10009) and are not declared in numeric
 * order, so check that a value is free before adding one.
 */
package com.torsavio.sync.service.common;

/**
 * WSGErrorCodes interface allow standardization of error code to be
 * generated from WSG related exceptions
 * 
 *
 */
public interface WSGErrorCodes {
    public final static int ENDPOINT_CANT_ACCESS_RESOURCE = 10002;
    public final static int PASSWORD_NOT_PROVIDED = 10005;
    public final static int TOKEN_NOT_VALID = 10008;
    public final static int PASSWORD_NOT_VALID = 10003;
    public final static int INVALID_DEVICE_PASSWORD = 10004;
    public final static int ACCOUNT_NOT_ACTIVE = 10007;
    public final static int ACCOUNT_LOCKED = 10009;
    
    public final static int DEVICE_LINK_LIMIT_REACHED = 4175;
    public final static int DEVICE_LINK_NOT_ALLOWED = 4174;
    public final static int TOKEN_EXPIRED = 10006;
    public final static int USER_NOT_FOUND = 10001;
    /**
     * Distinct from ErrorCodes.ACCOUNT_NOT_EXISTS, which is 303.
     */
    public final static int ACCOUNT_NOT_EXISTS = 404;
    public final static int ENDPOINT_ID_ALREADY_EXISTS = 4158;
    public final static int UNKNOWN_ERROR = 10000;
    public final static int UNPROCESSABLE_ENTITY = 422;
}
