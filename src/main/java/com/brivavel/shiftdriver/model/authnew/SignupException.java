/*
 * Checked exception with no fields or constructors of its own beyond the default one.
 */
package com.brivavel.shiftdriver.model.authnew;

public class SignupException extends Exception {
}
