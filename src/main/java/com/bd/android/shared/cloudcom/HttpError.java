package com.bd.android.shared.cloudcom;

/**
 * Holds 200 for success and negative codes for failures on the client side, so these never clash
 * with real HTTP status codes.
 */
public class HttpError {

    public final static int HTTP_OK                         =  200;
    /**
     * The negative codes stand for local failures in which no usable HTTP status was received.
     */
    public final static int E_UNKNOWN_COMMUNICATION_PROBLEM = -101;

    public final static int E_HTTP_UNKNOWN_HOST_EXCEPTION   = -102;
    public final static int E_SOCKET_TIMEOUT                = -103;
    public final static int E_CONNECTION_TIMEOUT            = -104;
    public final static int E_SSL_HANDSHAKE_EXCEPTION       = -105;
    public final static int E_INTERNAL_PROGRAMMING_ERROR    = -106;
    public final static int E_READING_RESPONSE_BODY         = -107;
    public final static int E_MALFORMED_SERVER_RESPONSE     = -108;
    public final static int E_NO_HTTP_RESPONSE_EXCEPTION    = -109;

    /*
    HTTP codes:
    400 - Bad Request
    401 - Unauthorized
    402 - Payment Required
    403 - Forbidden
    404 - Not Found
    405 - Method Not Allowed
    406 - Not Acceptable
    407 - Proxy Authentication Required
    408 - Request Timeout
    409 - Conflict
    410 - Gone
    411 - Length Required
    412 - Precondition Failed
    413 - Request Entity Too large
    414 - Request-URL Too Long
    415 - Unsupported Media Type
    416 - Requested Range Not Satisfiable
    417 - Expectation Failed
    423 - Locked
    500 - Internal Server Error
    501 - Not Implemented
    502 - Bad Gateway
    503 - Service Unavailable
    504 - Gateway Timeout
    505 - HTTP Version Not Supported
     */
}
