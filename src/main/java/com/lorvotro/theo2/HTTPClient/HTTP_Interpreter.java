/*
 * Callback for reply lines that HTTP_Response cannot parse; the reader lets it consume the lines
 * that follow.
 */
package com.lorvotro.theo2.HTTPClient;

import java.io.BufferedReader;

public interface HTTP_Interpreter {
	public void interpret(String line, BufferedReader reader);
}
