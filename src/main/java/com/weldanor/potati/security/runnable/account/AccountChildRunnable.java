/*
 * Saves a child through the "saveChild" JSON call before the inherited account flow runs. A
 * missing child fails at once with PARAMS, a failed save fails with JSON, and a successful save
 * hands over to AccountRunnable.doInBackground.
 */
package com.weldanor.potati.security.runnable.account;

import com.weldanor.potati.security.data.model.ChildUserVO;
import com.weldanor.potati.security.data.model.DbInfoVO;
import com.weldanor.potati.security.listener.IJsonAsyncTaskListener;
import com.weldanor.potati.security.listener.IRunnableListener;
import com.weldanor.potati.security.task.json.UserJsonAsyncTask;

public class AccountChildRunnable extends AccountRunnable implements IJsonAsyncTaskListener {
	private ChildUserVO child;

	public AccountChildRunnable(IRunnableListener listener) {
		super(listener);
	}


	public AccountChildRunnable(IRunnableListener listener, ChildUserVO child) {
		super(listener);
		this.child = child;
	}

	public AccountChildRunnable(IRunnableListener listener, ChildUserVO child, DbInfoVO dbInfo) {
		super(listener, dbInfo);

		this.child = child;
	}


	@Override
	protected void doInBackground() {
		if (child != null){
			jsonTask = new UserJsonAsyncTask(this, "saveChild");
			jsonTask.execute(child);
		} else {
			onComplete(false, PARAMS);
		}
	}

	@Override
	public void onJsonTaskComplete(String method, Object result) {
		jsonTask = null;

		if (method.equals("saveChild")){
			// When the server returns the saved child, it replaces the local one; any other result
			// counts as success only if its text parses as true, ignoring case.
			if (result instanceof ChildUserVO) {
				child = (ChildUserVO) result;
			}

			if (result instanceof ChildUserVO || Boolean.parseBoolean(result.toString())){
				super.doInBackground();
			} else {
				onComplete(false, JSON);
			}
		} else {
			// Other method names belong to the inherited flow started by super.doInBackground.
			super.onJsonTaskComplete(method, result);
		}
	}
}
