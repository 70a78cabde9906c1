package com.weldanor.potati.security.runnable.session.child;

import android.graphics.Picture;
import android.text.TextUtils;
import android.util.Log;

import com.weldanor.potati.security.data.model.BookmarkVO;
import com.weldanor.potati.security.listener.IPreloaderAsyncTaskListener;
import com.weldanor.potati.security.listener.IRunnableListener;
import com.weldanor.potati.security.runnable.session.SessionRunnable;
import com.weldanor.potati.security.task.json.UserJsonAsyncTask;
import com.weldanor.potati.security.task.json.UtilJsonAsyncTask;
import com.weldanor.potati.security.task.media.ImagesPreloaderTask;
import com.weldanor.potati.security.util.media.ThumbnailUtils;

/**
 * Submits a child bookmark to the web service, then preloads its thumbnail and uploads it
 * as a user file linked to the saved bookmark.
 */
public class BookmarkChildSubmissionRunnable extends SessionRunnable implements IPreloaderAsyncTaskListener
{
    // - Constants -------------------------------------------------------------------------------------------------------

    /** The element type the uploaded file is linked to*/
    private static final String ELEMENT_ID = "bookmark";


    // - Result Codes ----------------------------------------------------------------------------------------------------

    public static final int JSON_CONTENT = 5;
    /**
     * Reported for both the thumbnail preload outcome and the upload outcome, whether they succeed
     * or not.
     */
    public static final int JSON_IMAGE = 7;   // Thumbnail upload result
    public static final int EXISTS = 8;

    // - Properties ------------------------------------------------------------------------------------------------------

    /** The bookmark to submit*/
    private BookmarkVO bookmark;


    // - Constructor -----------------------------------------------------------------------------------------------------

    public BookmarkChildSubmissionRunnable(IRunnableListener runnableListener, BookmarkVO bookmark)
    {
        super(runnableListener);

        this.bookmark = bookmark;
    }

    public BookmarkChildSubmissionRunnable(IRunnableListener runnableListener, BookmarkVO bookmark, Picture icon)
    {
        super(runnableListener);

        this.bookmark = bookmark;
    }


    // - Public methods --------------------------------------------------------------------------------------------------

    public void run()
    {
        // A null bookmark fails with code 2 before any session work.
        if(bookmark != null)
        {
            super.run();
        }
        else
        {
            onComplete(false, PARAMS);
        }
    }


    // -  Private/Protected methods -------------------------------------------------------------------------------------

    /** Sends the bookmark to the web service once the session is open. */
    @Override
    protected void doInBackground()
    {
        // Called by the inherited chain once the session id is stored. The save reply arrives in
        // onJsonTaskComplete.
        if (bookmark != null)
        {
            jsonTask = new UserJsonAsyncTask(this, "saveBookmark");
            jsonTask.execute(bookmark);

        }
        else
        {
            onComplete(false, PARAMS);
        }
    }


    // - Callbacks -------------------------------------------------------------------------------------------------------

    @Override
    public void onJsonTaskComplete(String method, Object response)
    {
        jsonTask = null;
        if (method.equals("saveUserFileFromUrl"))
        {
            // Only a non-empty file URL counts as a successful upload; false or an error does not.
            if (response instanceof String && !TextUtils.isEmpty(response.toString()))
            {
                onComplete(true, JSON_IMAGE);
            }
            else
            {
                Log.e(this.getClass().getSimpleName(), "Error on upload bookmark picture: " + response.toString());
                onComplete(false, JSON_IMAGE);
            }
        }
        else if (method.equals("saveBookmark"))
        {
            // A true Boolean means the bookmark already exists; this is reported as a failure with
            // EXISTS.
            if (response instanceof Boolean && Boolean.parseBoolean(response.toString()))
            {
                onComplete(false, EXISTS);
            }
            else // server returned the bookmark object (that is then assigned to runnable) or the bookmark Id.
            {
                // Either the saved object replaces the local bookmark, or only the returned id is
                // copied onto it. Any other reply (false, an error) leaves the id unset.
                if (response instanceof BookmarkVO)
                {
                    bookmark = (BookmarkVO) response;
                }
                else if (bookmark != null && response instanceof Integer && (Integer) response > 0)
                {
                    bookmark.id = (Integer) response;
                }

                // The thumbnail step needs a positive id, because the upload links the file to it;
                // otherwise the run ends with code 3.
                if (bookmark != null && bookmark.id > 0)
                {
                    // The preloader answers through onPreloaderTaskComplete or
                    // onPreloaderTaskCancel.
                    new ImagesPreloaderTask(this).execute(ThumbnailUtils.getThumbnailFormUrl(this.getApplicationContext(), bookmark.url));
                }
                else
                {
                    onComplete(false, JSON);
                }
            }
        }
        else
        {
            super.onJsonTaskComplete(method, response);
        }
    }

    @Override
    public void onPreloaderTaskComplete(boolean preloaded)
    {
        if(preloaded)
        {
            // Uploads from the thumbnail URL and links the file to the element type "bookmark" and
            // this bookmark's id.
            jsonTask = new UtilJsonAsyncTask(this, "saveUserFileFromUrl");
            jsonTask.execute(ThumbnailUtils.getThumbnailFormUrl(getApplicationContext(), bookmark.url), ELEMENT_ID, bookmark.url, bookmark.id);
        }
        else
        {
            onComplete(false, JSON_IMAGE);
        }
    }

    @Override
    public void onPreloaderTaskCancel()
    {
        // A cancelled preload is reported like a failed one.
        onComplete(false, JSON_IMAGE);
    }
}
