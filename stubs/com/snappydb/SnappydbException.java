// Stands in for com.snappydb.SnappydbException of the SnappyDB key-value library, whose served build
// needs its native Android libraries: the checked error of every store operation; a missing key
// gives a message containing "NotFound".
package com.snappydb;

public class SnappydbException extends Exception {

    public SnappydbException(String message) {
        super(message);
    }

    public SnappydbException(String message, Throwable cause) {
        super(message, cause);
    }
}
