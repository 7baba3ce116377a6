/*
 * Declares an empty public class with no fields or methods.
 */
package com.lorvotro.theo2.HTTPClient;

public class Verification {
}
