/*
 * Drives an account sync as a chain of callbacks: fetch user info, store it through
 * AccountDataAsyncTask, then, if a DbInfoVO was supplied, stamp it and store it through
 * InfoDataAsyncTask. Freemium users first need a recorded software status, so the app code is
 * registered and the status is asked for again when it is not recorded. Each callback clears
 * jsonTask or dataTask before starting the next step. The chain ends in onComplete, with JSON on a
 * bad response and DB after the final store.
 */
package com.weldanor.potati.security.runnable.account;

import android.util.SparseArray;

import com.weldanor.potati.security.R;
import com.weldanor.potati.security.data.model.DbInfoVO;
import com.weldanor.potati.security.data.model.LoginVO;
import com.weldanor.potati.security.data.model.PotatiUserVO;
import com.weldanor.potati.security.data.model.SoftwareResponseVO;
import com.weldanor.potati.security.data.model.SoftwareStatusVO;
import com.weldanor.potati.security.listener.IRunnableListener;
import com.weldanor.potati.security.manager.ApplicationManager;
import com.weldanor.potati.security.runnable.session.SessionRunnable;
import com.weldanor.potati.security.task.data.AccountDataAsyncTask;
import com.weldanor.potati.security.task.data.InfoDataAsyncTask;
import com.weldanor.potati.security.task.json.OthersoftwareJsonAsyncTask;
import com.weldanor.potati.security.task.json.UserJsonAsyncTask;

import org.joda.time.DateTime;

public class AccountRunnable extends SessionRunnable {
	private PotatiUserVO user;

	private DbInfoVO dbInfo;

	public AccountRunnable(IRunnableListener listener) {
		super(listener);
	}

	public AccountRunnable(IRunnableListener listener, LoginVO login) {
		super(listener, login);
	}

	public AccountRunnable(IRunnableListener listener, DbInfoVO dbInfo) {
		super(listener);

		this.dbInfo = dbInfo;
	}

	public AccountRunnable(IRunnableListener listener, LoginVO login, DbInfoVO dbInfo) {
		super(listener, login);

		this.dbInfo = dbInfo;
	}

	@Override
	protected void doInBackground() {
		jsonTask = new UserJsonAsyncTask(this, "getUserInfo");
		((UserJsonAsyncTask) jsonTask).execute(true);
	}

	@Override
	public void onJsonTaskComplete(String method, Object result) {
		jsonTask = null;

		if (method.equals("register")){
			if (result instanceof SoftwareResponseVO){
				jsonTask = new OthersoftwareJsonAsyncTask(this, "getSoftwareStatus");
				jsonTask.execute(listener.getApplicationContext().getString(R.string.app_code));
			} else {
				onComplete(false, JSON);
			}
		} else if (method.equals("getSoftwareStatus")) {
			// A recorded status supplies the lock date. A status that is not recorded triggers
			// register, and a successful register asks for the status again, so the two calls
			// alternate until one is recorded or a call fails.
			if (result instanceof SoftwareStatusVO && ((SoftwareStatusVO) result).recorded){
				dbInfo.setDateLockUser((SoftwareStatusVO) result);
				dbInfo.setDateAccount(DateTime.now().getMillis());
				ApplicationManager.setDbInfo(dbInfo);

				dataTask = new InfoDataAsyncTask(this);
				dataTask.execute(Integer.valueOf(31), dbInfo);
			} else {
				jsonTask = new OthersoftwareJsonAsyncTask(this, "register");
				jsonTask.execute(listener.getApplicationContext().getString(R.string.app_code));
			}
		} else if (method.equals("getUserInfo")){
			if (result instanceof PotatiUserVO) {
				user = (PotatiUserVO) result;

				dataTask = new AccountDataAsyncTask(this);
				dataTask.execute(Integer.valueOf(11), user);
			} else {
				onComplete(false, JSON);
			}
		} else {
			super.onJsonTaskComplete(method, result);
		}
	}

	@Override
	public void onDataTaskComplete(SparseArray<Object> result) {
		dataTask = null;

		if (result.size() > 0){
			switch (result.keyAt(0)){
				case 11: {
					int id = Integer.parseInt(result.valueAt(0).toString());

					// Without a dbInfo, a positive id ends the chain here with code 0, and the
					// info store is skipped.
					if (id > 0 && dbInfo != null){
						if (user.licenceUseStatus.isFreemium) {
							jsonTask = new OthersoftwareJsonAsyncTask(this, "getSoftwareStatus");
							jsonTask.execute(listener.getApplicationContext().getString(R.string.app_code));
						}
						else {
							// Non-freemium users get lock date 0 and skip the software-status
							// calls.
							dbInfo.setDateLockUser(0L);
							dbInfo.setDateAccount(DateTime.now().getMillis());
							ApplicationManager.setDbInfo(dbInfo);

							dataTask = new InfoDataAsyncTask(this);
							dataTask.execute(Integer.valueOf(31), dbInfo);
						}
					} else {
						onComplete(id > 0);
					}
					break;
				} case 31: {
					int id = Integer.parseInt(result.valueAt(0).toString());
					// Reports DB as the code even on success, so listeners must check the result
					// flag first.
					onComplete(id > 0, DB);
					break;
				} default: {
					super.onDataTaskComplete(result);
					break;
				}
			}
		} else {
			// An empty result is left to SessionRunnable.
			super.onDataTaskComplete(result);
		}
	}
}
