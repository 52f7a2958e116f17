package com.galtenor.open;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;

/**
 * A service's work without the service: it runs on the Context of the service that hosts it
 * (HostService), which hands it each start intent.
 */
public abstract class FakeServiceHelper extends ContextWrapper {

    public FakeServiceHelper(Context base) {
        super(base);
    }

    public abstract void onHandleIntent(Intent intent);
}
