/*
 * Shuts down the owning RequestTask's HTTP client connection manager on an AsyncTask background
 * thread, then drops the client reference.
 */
package com.jallador.m2active.client.http;

import android.os.AsyncTask;

class ShutdownTask extends AsyncTask<Void, Void, Void>
    {
    final RequestTask owner;

    ShutdownTask(final RequestTask owner_)
        {
        owner = owner_;
        }

    @Override
    protected Void doInBackground(final Void... voidParams)
        {
        owner.httpClient.getConnectionManager().shutdown();
        owner.httpClient = null;

        return null;
        }
    }
