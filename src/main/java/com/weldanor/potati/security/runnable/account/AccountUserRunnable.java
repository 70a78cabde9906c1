/*
 * Creates or updates an account through the "saveAccount" JSON call before any session work. It
 * then stores a LoginVO built from the account's email and password and runs the inherited flow.
 */
package com.weldanor.potati.security.runnable.account;

import com.weldanor.potati.security.data.model.AccountVO;
import com.weldanor.potati.security.data.model.DbInfoVO;
import com.weldanor.potati.security.data.model.LoginVO;
import com.weldanor.potati.security.listener.IJsonAsyncTaskListener;
import com.weldanor.potati.security.listener.IRunnableListener;
import com.weldanor.potati.security.manager.ApplicationManager;
import com.weldanor.potati.security.manager.ProxyManager;
import com.weldanor.potati.security.task.json.UserJsonAsyncTask;

public class AccountUserRunnable extends AccountRunnable implements IJsonAsyncTaskListener {
	private AccountVO account;

	public AccountUserRunnable(IRunnableListener listener) {
		super(listener);
	}

	public AccountUserRunnable(IRunnableListener listener, AccountVO account) {
		super(listener);

		this.account = account;
	}

	public AccountUserRunnable(IRunnableListener listener, AccountVO account, DbInfoVO dbInfo) {
		super(listener, dbInfo);

		this.account = account;
	}


	/**
	 * Overrides run rather than doInBackground, unlike AccountChildRunnable, so the save comes
	 * before the inherited run. A null account fails with PARAMS.
	 */
	@Override
	public void run() {
		if (account != null){
			jsonTask = new UserJsonAsyncTask(this, "saveAccount");
			jsonTask.execute(account);
		} else {
			onComplete(false, PARAMS);
		}
	}

	@Override
	public void onJsonTaskComplete(String method, Object result) {
		jsonTask = null;

		if (method.equals("saveAccount")){
			if (Boolean.parseBoolean(result.toString())) {
				// The inherited login field and ApplicationManager are set before super.run is
				// called, so the login exists by the time the inherited flow starts.
				login = new LoginVO(account.userEmail, account.userPassword, ProxyManager.getSessionId(), getApplicationContext());
				ApplicationManager.setLogin(login);

				super.run();
			} else {
				onComplete(false, JSON);
			}
		} else {
			super.onJsonTaskComplete(method, result);
		}
	}
}
