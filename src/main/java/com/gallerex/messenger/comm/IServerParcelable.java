/*
 * Marker type: a Parcelable that adds no methods of its own.
 */
package com.gallerex.messenger.comm;

import android.os.Parcelable;

public interface IServerParcelable extends Parcelable {
    
}
