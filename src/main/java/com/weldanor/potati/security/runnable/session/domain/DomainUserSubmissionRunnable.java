package com.weldanor.potati.security.runnable.session.domain;

import com.weldanor.potati.security.data.model.UserDomainSubmissionVO;
import com.weldanor.potati.security.listener.IRunnableListener;
import com.weldanor.potati.security.runnable.session.SessionRunnable;
import com.weldanor.potati.security.task.json.DomainJsonAsyncTask;

/**
* - Class: DomainUserSubmissionRunnable
* - Description: Custom Runnable which handles user domain submission to the server.
*/

public class DomainUserSubmissionRunnable extends SessionRunnable {

    private UserDomainSubmissionVO userDomainSubmission; // UserDomainSubmissionVO object

    /**
     * Constructor.
     *
     * @param   listener                The runnable listener
     * @param   userDomainSubmission    The UserDomainSubmissionVO object
     */
    public DomainUserSubmissionRunnable(IRunnableListener listener, UserDomainSubmissionVO userDomainSubmission) {
        super(listener);
        this.userDomainSubmission = userDomainSubmission;
    }

    // region Class Methods

    /**
     * Override to start the domain task.
     */
    @Override
    public void run() {
        // A null submission fails at once with code 2, and the session run is never started.
        if (userDomainSubmission != null) super.run();
        else onComplete(false, PARAMS);
    }

    // endregion

    // region Abstract Inherited Methods

    /**
     * Overriden to start the Json Task.
     */
    @Override
    protected void doInBackground() {
        // This repeats the check in run(), so both entry points fail the same way with code 2.
        if (userDomainSubmission != null) {
            jsonTask = new DomainJsonAsyncTask(this, "saveUserDomain");
            jsonTask.execute(userDomainSubmission);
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
        // The finished task reference is cleared before branching, so a later step can assign a
        // new one.
        jsonTask = null;

        if (taskName.equals("saveUserDomain")) {
            // Success needs result text equal to "true", ignoring case. Any other text, including
            // an error message, completes as failed with code 3.
            onComplete(Boolean.parseBoolean(result.toString()), JSON);
        } else super.onJsonTaskComplete(taskName, result);
    }

    // endregion
}
