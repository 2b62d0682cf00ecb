/*
 * Stand-in for the Easemob chat SDK's EaseMobException (not served by Maven Central): thrown for
 * a missing message attribute, an unknown group, or a request made while signed out.
 */
package com.easemob.exceptions;

public class EaseMobException extends Exception {

    public EaseMobException(String message) {
        super(message);
    }
}
