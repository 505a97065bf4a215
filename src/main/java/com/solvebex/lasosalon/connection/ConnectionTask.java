/*
 * AsyncTask base that takes no input or progress values and produces an ApiResponse.
 */
package com.solvebex.lasosalon.connection;

import android.os.AsyncTask;

public abstract class ConnectionTask extends AsyncTask<Void, Void, ApiResponse> {

    @Override
    protected void onPostExecute(ApiResponse response) {
        super.onPostExecute(response);
    }
}
