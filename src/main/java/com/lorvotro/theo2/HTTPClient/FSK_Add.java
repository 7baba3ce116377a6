/*
 * Runs a synchronisation that carries the given license classes: connect stores the list in the
 * inherited licenseclasses field before starting, and respond adds any server message to obj.
 */
package com.lorvotro.theo2.HTTPClient;

import android.os.Handler;
import android.os.Message;

import com.lorvotro.theo2.Core.LicenseClass;

import java.util.List;

public class FSK_Add extends Synchronisation {

	public void connect(Handler handler, List<LicenseClass> fsk_list){
		licenseclasses = fsk_list;
		super.connect(handler);			
	}
	@Override
	protected boolean respond(Message message) {
		boolean result = super.respond(message);
		if (http_response.get_message() != null) message.obj = http_response.get_message();
		return result;					
	}
	

}
