package com.lordalio.djgoyang2jariremixoffline;

import android.os.Environment;

final class StorageHelper
{
    /**
     * @return true when external storage is mounted and writable
     */
    static boolean isAvailable()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
