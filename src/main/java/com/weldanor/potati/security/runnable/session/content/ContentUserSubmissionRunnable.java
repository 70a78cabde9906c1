package com.weldanor.potati.security.runnable.session.content;

import android.util.Log;

import com.weldanor.potati.security.data.model.UserContentSubmissionVO;
import com.weldanor.potati.security.listener.IPreloaderAsyncTaskListener;
import com.weldanor.potati.security.listener.IRunnableListener;
import com.weldanor.potati.security.runnable.session.SessionRunnable;
import com.weldanor.potati.security.task.json.ContentJsonAsyncTask;
import com.weldanor.potati.security.task.json.UtilJsonAsyncTask;
import com.weldanor.potati.security.task.media.ImagesPreloaderTask;
import com.weldanor.potati.security.util.media.ThumbnailUtils;

/**
* - Class: ContentUserSubmissionRunnable
* - Description: Generic Runnable which handles user content submission to the server.
*/

public class ContentUserSubmissionRunnable extends SessionRunnable implements IPreloaderAsyncTaskListener {

    /**
     * These step codes go to onComplete as the second argument and tell the listener which step
     * failed. Code 2 is used separately for a missing submission.
     */
    public static final int    JSON_CONTENT                 = 5;                // Json Content Task identifier
    public static final int    JSON_IMAGE                   = 6;                // Json Content Image Task identifier

    private static final String      ELEMENT_ID              = "content";        // Element Id

    private UserContentSubmissionVO	userContentSubmission;                       // UserContentSubmissionVO object

    /**
     * Constructor.
     *
     * @param   listener                The runnable listener
     * @param   userContentSubmission   The UserContentSubmissionVO object
     */
    public ContentUserSubmissionRunnable(IRunnableListener listener, UserContentSubmissionVO userContentSubmission) {
        super(listener);
        this.userContentSubmission = userContentSubmission;
    }

    // region Class Methods

    /**
     * Override to start the content task.
     */
    @Override
    public void run() {
        // A null submission fails at once with code 2, and the session run is never started.
        // doInBackground makes the same check.
        if (userContentSubmission != null) super.run();
        else onComplete(false, PARAMS);
    }

    // endregion

    // region Abstract Inherited Methods

    /**
     * Overriden to start the Json Task.
     */
    @Override
    protected void doInBackground() {
        if (userContentSubmission != null) {
            // The submission is saved first. The thumbnail preload and file upload run only after
            // the server returns the saved object.
            jsonTask = new ContentJsonAsyncTask(this, "saveUsercontent");
            jsonTask.execute(userContentSubmission);
        } else
            onComplete(false, PARAMS);
    }

    /**
     * Overriden to handle functionality depending upon the current Json Task.
     *
     * @param   taskName    The Json Task string name
     * @param   result      The Json Task result object
     */
    @Override
    public void onJsonTaskComplete(String taskName, Object result) {
        jsonTask = null;

        // This is the last step. Only the stored file's URL (a String) counts as success, and both
        // outcomes are reported under JSON_IMAGE.
        if (taskName.equals("saveUserFileFromUrl")) {
            if (result instanceof String)
                onComplete(true, JSON_IMAGE);
            else {
                Log.e(getClass().getSimpleName(), "Error on upload content picture: " + result.toString());
                onComplete(false, JSON_IMAGE);
            }
        } else if (taskName.equals("saveUsercontent")) {
            if (result instanceof UserContentSubmissionVO) {
                // The returned object replaces the local one, so the preload and upload use its
                // source and id.
                userContentSubmission = (UserContentSubmissionVO) result;
                // The preload continues in onPreloaderTaskComplete or onPreloaderTaskCancel, not
                // here.
                new ImagesPreloaderTask(this).execute(ThumbnailUtils.getThumbnailFormUrl(getApplicationContext(), userContentSubmission.source));
            } else
                onComplete(false, JSON_CONTENT);
        } else super.onJsonTaskComplete(taskName, result);
    }

    // endregion


    // region Interface Methods

    /**
     * Implemented from ImagesPreloaderTask callback.  Begins the task to update the user content files.
     *
     * @param   completed   True if the images were preloaded successfully, false otherwise
     */
    @Override
    public void onPreloaderTaskComplete(boolean completed) {
        // We can't go forward if we couldn't preload the image
        if (completed) {
            jsonTask = new UtilJsonAsyncTask(this, "saveUserFileFromUrl");
            // The arguments are the thumbnail URL built from source, the "content" tag, the
            // original source and the saved id, in that order.
            jsonTask.execute(ThumbnailUtils.getThumbnailFormUrl(getApplicationContext(), userContentSubmission.source), ELEMENT_ID, userContentSubmission.source, userContentSubmission.id);
        } else
            onComplete(false, JSON_IMAGE);
    }

    /**
     * Implemented from ImagesPreloaderTask callback.  Completes the runnable as failed; no further processing is needed.
     */
    @Override
    public void onPreloaderTaskCancel() {
        // A cancelled preload counts as a failed image step.
        onComplete(false, JSON_IMAGE);
    }

    // endregion
}
