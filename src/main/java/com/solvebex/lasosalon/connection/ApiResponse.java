/*
 * Carries the HTTP status code and the parsed response body that HttpConnector returns.
 */
package com.solvebex.lasosalon.connection;

public class ApiResponse {
    public int code;
    public Object data;
}
