// Stands in for com.snappydb.DBFactory of the SnappyDB key-value library (not served): opens the
// named store in the app's files directory.
package com.snappydb;

import android.content.Context;

import java.io.File;

public class DBFactory {

    private DBFactory() {
    }

    public static a_2 open(Context context, String dbName) throws SnappydbException {
        return new a_2(new File(context.getFilesDir(), dbName));
    }
}
