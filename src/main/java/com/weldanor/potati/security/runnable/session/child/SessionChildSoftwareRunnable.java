/*
 * After the parent opens and stores the session, asks the server to start or stop both sessions of
 * a software. The choice rests only on whether a child is set. The constructors fix which software
 * name is sent: the given one, the string resource app_software_browser, or none with the
 * one-argument form. With no name, the stop call goes out with a null software. Replies for other
 * methods go to the parent.
 */
package com.weldanor.potati.security.runnable.session.child;

import com.weldanor.potati.security.R;
import com.weldanor.potati.security.data.model.ChildUserVO;
import com.weldanor.potati.security.data.model.SessionResponseVO;
import com.weldanor.potati.security.listener.IRunnableListener;
import com.weldanor.potati.security.runnable.session.SessionRunnable;
import com.weldanor.potati.security.task.json.SessionJsonAsyncTask;

/**
 * Starts or stops the sessions of a software for a child. With a {@link ChildUserVO} both sessions are started,
 * with a null {@link ChildUserVO} both sessions are stopped.
 */
public class SessionChildSoftwareRunnable extends SessionRunnable
{
    // - Properties ---------------------------------------------------------------------------------------------------

    /** The software to notify it's been disabled/enabled */
    private String software;
    /** The {@link ChildUserVO} controlling the software*/
    private ChildUserVO child;


    // - Constructor --------------------------------------------------------------------------------------------------


    public SessionChildSoftwareRunnable(IRunnableListener runnableListener)
    {
        super(runnableListener);
    }

    public SessionChildSoftwareRunnable(IRunnableListener runnableListener, String software, ChildUserVO child)
    {
        super(runnableListener);
        this.software = software;
        this.child = child;
    }

    public SessionChildSoftwareRunnable(IRunnableListener runnableListener, ChildUserVO child)
    {
        super(runnableListener);
        // Reads the resource at construction, so the listener must already provide an application
        // context.
        this.software = runnableListener.getApplicationContext().getString(R.string.app_software_browser);
        this.child = child;
    }

    @Override
    protected void doInBackground()
    {
        // A null child, including from the one-argument constructor, selects the stop request.
        if(child != null)
        {
            jsonTask = new SessionJsonAsyncTask(this, "startBothSessions");
            // The child's id goes with the software so the server can link the started sessions to
            // that child.
            jsonTask.execute(this.software, child.id);
        }
        else
        {
            jsonTask = new SessionJsonAsyncTask(this, "stopBothSessions");
            jsonTask.execute(this.software);
        }
    }

    @Override
    public void onJsonTaskComplete(String method, Object response)
    {
        jsonTask = null;
        if(method.equals("startBothSessions"))
        {
            // Success only requires the reply to be a SessionResponseVO; its contents are not
            // read.
            onComplete(response instanceof SessionResponseVO, JSON);
        }
        else if(method.equals("stopBothSessions"))
        {
            // Only a reply whose text is "true", in any case, counts as stopped.
            onComplete(Boolean.parseBoolean(response.toString()), JSON);
        }
        else
        {
            // Replies for other methods go to the parent, for example isUserLogged, signIn and
            // setLocale while the session is being opened.
            super.onJsonTaskComplete(method, response);
        }
    }
}
