/*
 * Forwards each message to every registered SyncListener in registration order. register does not
 * check for duplicates, so a listener added twice receives each message twice.
 */
package com.lorvotro.theo2.presentation.main;

import android.os.Handler;
import android.os.Message;

import java.util.ArrayList;
import java.util.List;

public class SyncHandler extends Handler
{
    private List<SyncListener> listenerList = new ArrayList<SyncListener>();

    @Override
    public void handleMessage(Message msg)
    {
        for (SyncListener listener : listenerList)
            listener.handleSync(msg);
    }

    public void register(SyncListener listener)
    {
        listenerList.add(listener);
    }

    public void unregister(SyncListener listener)
    {
        // List.remove deletes only the first equal entry, so a listener registered twice stays
        // registered once.
        listenerList.remove(listener);
    }
}
