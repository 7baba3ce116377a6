/*
 * Callback through which SyncHandler passes each sync Message to its listeners.
 */
package com.lorvotro.theo2.presentation.main;

import android.os.Message;

public interface SyncListener
{
    void handleSync(Message msg);
}
