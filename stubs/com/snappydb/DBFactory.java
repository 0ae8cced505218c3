// Stands in for com.snappydb.DBFactory of the SnappyDB key-value library, whose served build needs its
// native Android libraries: opens the named store in the app's files directory.
package com.snappydb;

import android.content.Context;

import java.io.File;

public class DBFactory {

    private DBFactory() {
    }

    public static DB open(Context context, String dbName) throws SnappydbException {
        return new DB(new File(context.getFilesDir(), dbName));
    }
}
