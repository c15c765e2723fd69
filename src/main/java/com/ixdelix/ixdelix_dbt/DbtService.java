/*
 * Declares a Service with a default constructor; onBind throws UnsupportedOperationException, so
 * any bind attempt fails.
 */
package com.ixdelix.ixdelix_dbt;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class DbtService extends Service {
    public DbtService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }
}
