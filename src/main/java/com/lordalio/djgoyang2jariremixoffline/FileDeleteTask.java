package com.lordalio.djgoyang2jariremixoffline;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files in the background and tells on the main thread whether all of them are gone.
 */
@SuppressWarnings("deprecation")
public class FileDeleteTask extends AsyncTask<String, Void, Boolean>
{
    public interface Callback
    {
        void onComplete(boolean deleted);
    }

    private final Callback callback;

    public FileDeleteTask(Callback callback)
    {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths)
    {
        boolean deleted = true;
        for (String path : paths)
        {
            File file = new File(path);
            deleted &= file.delete() || !file.exists();
        }
        return deleted;
    }

    @Override
    protected void onPostExecute(Boolean deleted)
    {
        callback.onComplete(deleted);
    }
}
