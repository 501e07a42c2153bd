/*
 * Built by ServerClient.sendRequest from error bodies ending in ')'; getStatusCode exposes the
 * parsed code.
 */
package com.talratia.services;

// Error reported by the server, with the status code parsed from a trailing " (nnn)"
public class ServerException extends Exception {
    private final int statusCode;

    public ServerException(String message, int statusCode) {
        super(message);
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public static ServerException parse(String errorMessage) {
        // matches needs the whole string, and '.' skips line breaks, so a multi-line message gets
        // -1.
        if (errorMessage.matches(".* \\(\\d{3}\\)")) {
            int pos = errorMessage.length();
            // For "Not found (404)", of length 15, the message is the first 9 characters and the
            // code is characters 11 to 13, giving 404.
            return new ServerException(errorMessage.substring(0, pos-6),
                    Integer.parseInt(errorMessage.substring(pos-4, pos-1)));
        } else {
            return new ServerException(errorMessage, -1);
        }
    }
}
