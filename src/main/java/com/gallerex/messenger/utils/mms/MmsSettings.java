package com.gallerex.messenger.utils.mms;

/**
 * The carrier's MMS settings: MMSC URL, proxy host and proxy port.
 */
public final class MmsSettings {
    public String mmsc;
    public String mmsProxy;
    public String mmsPort;

    @Override
    public String toString() {
        return "MmsSettings{mmsc=" + mmsc + ", mmsProxy=" + mmsProxy + ", mmsPort=" + mmsPort + "}";
    }
}
