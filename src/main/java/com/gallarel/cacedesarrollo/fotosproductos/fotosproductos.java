/*
 * An AsyncTask whose background step does nothing and returns null.
 */
package com.gallarel.cacedesarrollo.fotosproductos;

import android.os.AsyncTask;

public class fotosproductos extends AsyncTask<Void,Void,Void> {
    @Override
    protected Void doInBackground(Void... params) {
        return null;
    }
}
