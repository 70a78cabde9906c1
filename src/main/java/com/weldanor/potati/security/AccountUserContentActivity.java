/*
 * Lets the user describe a source string handed over in the launching intent and submit it,
 * prefilled from a lookup of that source. onCreate reads the UserContentSubmissionVO, builds the
 * form or finishes cancelled. onPostCreate starts the children query. Its completion adds one
 * checkbox per child and then starts the "scrapUrl" task, whose result prefills title, description
 * and type. submit validates, copies the form into the submission and runs
 * ContentUserSubmissionRunnable on a new thread; onRunnableComplete returns the submission to the
 * caller. dataTask and jsonTask stay non-null while their task runs, and menu actions and submit
 * are ignored until both are cleared.
 */
package com.weldanor.potati.security;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.weldanor.potati.security.activity.LoadingActivity;
import com.weldanor.potati.security.data.model.ChildUserVO;
import com.weldanor.potati.security.data.model.ScrappedUrlVO;
import com.weldanor.potati.security.data.model.UserContentSubmissionVO;
import com.weldanor.potati.security.listener.IDataAsyncTaskListener;
import com.weldanor.potati.security.listener.IJsonAsyncTaskListener;
import com.weldanor.potati.security.listener.IRunnableListener;
import com.weldanor.potati.security.manager.DeviceManager;
import com.weldanor.potati.security.manager.ToastManager;
import com.weldanor.potati.security.runnable.AbstractRunnable;
import com.weldanor.potati.security.runnable.session.content.ContentUserSubmissionRunnable;
import com.weldanor.potati.security.task.data.AbstractDataAsyncTask;
import com.weldanor.potati.security.task.data.AccountDataAsyncTask;
import com.weldanor.potati.security.task.json.AbstractJsonAsyncTask;
import com.weldanor.potati.security.task.json.UtilJsonAsyncTask;
import com.weldanor.potati.security.util.form.FormUtil;

import java.util.ArrayList;
import java.util.List;

public class AccountUserContentActivity extends LoadingActivity implements IJsonAsyncTaskListener, IDataAsyncTaskListener, IRunnableListener {
	/**
	 * Intent extra key; it must hold a UserContentSubmissionVO with a non-empty source, or the
	 * activity finishes with RESULT_CANCELED.
	 */
	public static final String EXTRA_USER_CONTENT_SUBMISSION = "com.weldanor.potati.security.account.user.content.extra.USER_CONTENT_SUBMISSION";
	public static final int REQUEST_USER_CONTENT = 30;
	
	private EditText title;
	private EditText description;
	private TextView source;
	private Spinner activity;
	private Spinner language;
	private Spinner rank;
	private Spinner type;
	private RadioButton authDomain;
	private LinearLayout children;
	/**
	 * Null until the children query returns; each child's id is also the view id of its checkbox
	 * in children.
	 */
	private ChildUserVO[] childrenList;
	
	/**
	 * Non-null only while the children query runs; cleared in onDataTaskComplete and
	 * onDataTaskCancel.
	 */
	private AbstractDataAsyncTask dataTask;
	/**
	 * Non-null only while the scrap task runs; cleared in onJsonTaskComplete and onJsonTaskCancel.
	 */
	private AbstractJsonAsyncTask jsonTask;
	/**
	 * Comes from the intent, is filled in by validateForm, and is returned in the result intent.
	 */
	private UserContentSubmissionVO userContentSubmission;



	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Both presence and type are checked, so an extra of another type leaves the field null
		// and the activity finishes.
		if(this.getIntent().hasExtra(AccountUserContentActivity.EXTRA_USER_CONTENT_SUBMISSION)==true 
				&& this.getIntent().getParcelableExtra(AccountUserContentActivity.EXTRA_USER_CONTENT_SUBMISSION) instanceof UserContentSubmissionVO){
			this.userContentSubmission = (UserContentSubmissionVO) this.getIntent().getParcelableExtra(AccountUserContentActivity.EXTRA_USER_CONTENT_SUBMISSION);
		}
		
		// The layout is inflated only on this branch; otherwise every view field stays null, which
		// is why hideSoftKeyboard null-checks them.
		if(this.userContentSubmission != null && TextUtils.isEmpty(this.userContentSubmission.source) == false){
			setContentView(R.layout.activity_account_user_content);
			
			this.source = (TextView) this.findViewById(R.id.account_user_content_source);
			this.source.setText(userContentSubmission.source);
			
			this.title = (EditText) this.findViewById(R.id.account_user_content_title);
			this.description = (EditText) this.findViewById(R.id.account_user_content_description);
					
			this.authDomain = (RadioButton) this.findViewById(R.id.account_user_content_authorize_domain);
					
			ArrayAdapter<String> adapterTypes = new ArrayAdapter<String>(this, R.layout.fragment_spinner_item_account_user, this.getResources().getStringArray(R.array.content_types));
			adapterTypes.setDropDownViewResource(R.layout.fragment_spinner_dropdown_account_user);
		
			this.type = (Spinner) this.findViewById(R.id.account_user_content_type);
			this.type.setAdapter(adapterTypes);
			// sourcetypeId is used directly as the zero-based spinner position.
			this.type.setSelection(this.userContentSubmission.sourcetypeId);
					
			ArrayAdapter<String> adapterLanguages = new ArrayAdapter<String>(this, R.layout.fragment_spinner_item_account_user, this.getResources().getStringArray(R.array.content_languages));
			adapterLanguages.setDropDownViewResource(R.layout.fragment_spinner_dropdown_account_user);
			
			this.language = (Spinner) this.findViewById(R.id.account_user_content_language);							
			this.language.setAdapter(adapterLanguages);

			ArrayAdapter<String> adapterActivities = new ArrayAdapter<String>(this, R.layout.fragment_spinner_item_account_user, this.getResources().getStringArray(R.array.content_activities));
			adapterActivities.setDropDownViewResource(R.layout.fragment_spinner_dropdown_account_user);
			
			this.activity = (Spinner) this.findViewById(R.id.account_user_content_activity);							
			this.activity.setAdapter(adapterActivities);
			// activityId is one-based; activityId 1 selects position 0.
			this.activity.setSelection(this.userContentSubmission.activityId - 1);
			
			ArrayAdapter<String> adapterRanks = new ArrayAdapter<String>(this, R.layout.fragment_spinner_item_account_user, this.getResources().getStringArray(R.array.content_ranks));
			adapterRanks.setDropDownViewResource(R.layout.fragment_spinner_dropdown_account_user);
			this.rank = (Spinner) this.findViewById(R.id.account_user_content_rank);							
			this.rank.setAdapter(adapterRanks);
			// Preselects the middle rank: with 5 ranks, round(2.5) is 3, minus 1 gives position 2;
			// with 4 ranks, round(2.0) is 2, minus 1 gives position 1.
			this.rank.setSelection((int) Math.round(this.rank.getCount() * 0.5) - 1);
			
			this.children = (LinearLayout) this.findViewById(R.id.account_user_content_children);

			// Set up the action bar.
				setupActionBar();
		}else{
			// Without a usable submission the caller gets RESULT_CANCELED.
			this.setResult(Activity.RESULT_CANCELED);
			this.finish();
		}
	}
	
	
	/* (non-Javadoc)
	 * @see com.weldanor.potati.security.activity.LoadingActivity#hideSoftKeyboard()
	 */
	@Override
	protected void hideSoftKeyboard(View view) {
		super.hideSoftKeyboard(view);
		if(this.title != null){
			this.title.clearFocus();
		}
		if(this.description != null){
			this.description.clearFocus();
		}
	}


	/**
	 * Touch device IU components set up
	 */
	protected void onPostCreate(Bundle savedInstanceState){
		super.onPostCreate(savedInstanceState);
		
		if(this.contentView != null){
			this.setupUI(this.contentView);
		}

		// Load the children list
		this.dataTask = new AccountDataAsyncTask((IDataAsyncTaskListener) this);
		this.dataTask.execute(AccountDataAsyncTask.QUERY_CHILDREN);
	}
	
	/**
	 * Set up the {@link android.app.ActionBar}.
	 */
	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	private void setupActionBar() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && this.getActionBar()!=null ) {
			this.getActionBar().setHomeButtonEnabled(false);
			this.getActionBar().setDisplayHomeAsUpEnabled(false);
			this.getActionBar().setSubtitle(R.string.subtitle_activity_account_user_content);
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		this.getMenuInflater().inflate(R.menu.account_user_content, menu);
		return true;
	}
	
	public boolean onOptionsItemSelected(MenuItem item) {
	    boolean result = true;
	    
	    // While either task runs, app menu items go to super, so cancel and submit do nothing.
	    if(this.dataTask == null && this.jsonTask == null){
		    switch(item.getItemId()){
		    	case R.id.action_account_user_content_cancel:
		    	case android.R.id.home:
		    		this.onBackPressed();
		    		break;
		    	case R.id.action_account_user_content_submit:
		    		this.submit();
		    		break;
		    	default:
		    		result = super.onOptionsItemSelected(item);
		    		break;
		    }
	    }else{
	    	result = super.onOptionsItemSelected(item);
	    }
	    
	    return result;
	}

	public void onBackPressed() {
		// Stops pending tasks before the default back handling finishes the activity.
		if(this.dataTask != null){
			this.dataTask.cancel(true);
			
		}
		if(this.jsonTask != null){
			this.jsonTask.cancel(true);	
			
		}
		super.onBackPressed();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Locks to portrait when the device has no hardware keyboard and releases the lock
		// otherwise.
		switch (newConfig.keyboard) {
			case Configuration.KEYBOARD_NOKEYS:
				this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
				break;
			default: 
				this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
				break;
		}
	}
	
	private boolean validateForm(){
		boolean isValidForm = false;
		
		// Old errors are cleared so only this pass's errors show.
		this.title.setError(null);
		this.description.setError(null);
		
		isValidForm = FormUtil.validateEditText(this, this.title);
		// The &= still validates description when title failed, so both fields show their errors.
		isValidForm &= FormUtil.validateEditText(this, this.description);
		
		List<String> list = new ArrayList<String>();
		
		for(ChildUserVO child : this.childrenList){
			// Finds each checkbox by the child id it was given in onDataTaskComplete.
			CheckBox cb = (CheckBox) this.children.findViewById(child.id);
		
			if(cb != null && cb.isChecked()){
				list.add(String.valueOf(child.id));
			}
		}
		
		// At least one child must be checked.
		if(list.size() == 0){
			isValidForm = false;
			ToastManager.makeText(this.getApplicationContext(), R.string.toast_account_user_content_error_children, Toast.LENGTH_LONG).show();
		}
				
		if(isValidForm == true && this.userContentSubmission != null){
			// For an ArrayAdapter the selected item id is the position, so these values are
			// zero-based positions; activityId is one-based, as onCreate reads it.
			this.userContentSubmission.sourcetypeId = (int) this.type.getSelectedItemId();
			this.userContentSubmission.activityId = (int) this.activity.getSelectedItemId() + 1;
			this.userContentSubmission.languageId = (int) this.language.getSelectedItemId() + 1;
			// Indexed by the language spinner position, so languages_code must list codes in the
			// same order as content_languages.
			this.userContentSubmission.languageCode = this.getResources().getStringArray(R.array.languages_code)[(int) this.language.getSelectedItemId()];
			this.userContentSubmission.rating = (int) this.rank.getSelectedItemId();
			this.userContentSubmission.savedomain = (this.authDomain.isChecked()) ? 1 : 0;
			// Only when some children are unchecked is childId a list: checked ids 4 and 7 give
			// ",4,7", and substring(1) leaves "4,7". When all are checked, "0" is sent instead.
			if(this.childrenList.length != list.size()){
				String cList = "";
				for(String string : list){
					cList += "," + string;
				}
				this.userContentSubmission.childId = cList.substring(1);
			}else{
				this.userContentSubmission.childId = "0";
			}
			this.userContentSubmission.title = this.title.getText().toString();
			this.userContentSubmission.description = this.description.getText().toString();
			
		}else{
			// Also refuses the form when there is no submission object.
			isValidForm = false;
		}
		
		return isValidForm;
	}
	
	private void submit(){
		// Ignored while a loading task is still running.
		if(this.jsonTask == null && this.dataTask == null){
			if(DeviceManager.isOnline(this.getApplicationContext())){
				if(this.validateForm() == true){
					this.editProgress(R.string.status_account_user_content_save);
					this.showProgress(true);
					// The runnable works off the UI thread; its outcome comes back through
					// onRunnableComplete, and the progress stays shown until then.
					new Thread(new ContentUserSubmissionRunnable(this, this.userContentSubmission)).start();
				}else{
					ToastManager.makeText(this.getApplicationContext(), R.string.toast_account_user_content_error_form, Toast.LENGTH_LONG).show();
				}
			}else{
				ToastManager.makeText(this.getApplicationContext(), R.string.toast_error_internet_required, Toast.LENGTH_LONG).show();
			}
		}
	}	


	@Override
	public void onJsonTaskComplete(String method, Object result) {
		// Cleared first, so the menu and submit work again once the prefill is done.
		this.jsonTask = null;
		
		// Only the "scrapUrl" task is handled; other method names are ignored.
		if(method.equals("scrapUrl")){
			if(result instanceof ScrappedUrlVO){
				ScrappedUrlVO su = (ScrappedUrlVO) result;
				
				this.title.setText(su.title);
				this.description.setText(su.description);
				// The scraped type replaces the type preselected in onCreate.
				this.type.setSelection(su.sourcetypeId);

				this.showProgress(false);

			}else{
				Log.e(this.getClass().getSimpleName(), "scrap KO");
				ToastManager.makeText(this.getApplicationContext(), R.string.toast_account_user_content_error_info, Toast.LENGTH_LONG).show();
				// Without the source information, the screen is left through the back path.
				this.onBackPressed();
			}
		}
	}


	@Override
	public void onJsonTaskCancel(String method) {
		if(this.jsonTask!=null){
			this.jsonTask = null;
			
		}		
	}



	@Override
	public void onRunnableComplete(AbstractRunnable runnable, boolean result, int code) {
		// Callbacks from other runnables are ignored.
		if(runnable instanceof ContentUserSubmissionRunnable){
			if(result){
				ToastManager.makeText(this.getApplicationContext(), R.string.toast_account_user_content_success_save, Toast.LENGTH_LONG).show();
				
				Intent intent = new Intent();
				// The caller gets the submission back under AccountUserWebActivity's extra key.
				intent.putExtra(AccountUserWebActivity.EXTRA_USER_CONTENT_SUBMISSION, userContentSubmission);
				this.setResult(Activity.RESULT_OK, intent);
				this.finish();
			}else{
				Log.e(this.getClass().getSimpleName(), "ContentUserSubmissionRunnable: " + result + ", " + code);
				switch (code){
					case AbstractRunnable.OFFLINE:
						ToastManager.makeText(this.getApplicationContext(), R.string.toast_error_internet_required, Toast.LENGTH_LONG).show();
						this.showProgress(false);
						break;
					case AbstractRunnable.PARAMS:
					case AbstractRunnable.DB:
						ToastManager.makeText(this.getApplicationContext(), R.string.toast_account_user_content_error_save, Toast.LENGTH_LONG).show();
						this.showProgress(false);
						break;
					// An image error is still reported to the caller as RESULT_OK with the
					// submission.
					case ContentUserSubmissionRunnable.JSON_IMAGE:
						ToastManager.makeText(this.getApplicationContext(), R.string.toast_account_user_content_error_image, Toast.LENGTH_LONG).show();
						
						Intent intent = new Intent();
						intent.putExtra(AccountUserWebActivity.EXTRA_USER_CONTENT_SUBMISSION, userContentSubmission);
						this.setResult(Activity.RESULT_OK, intent);
						this.finish();
						break;
					// Other failure codes only hide the progress, leaving the form editable for
					// another try.
					default:
						this.showProgress(false);
				}
			}
		}
	}

	@Override
	public void onDataTaskComplete(SparseArray<Object> result) {
		this.dataTask = null;
		
		// An empty result changes nothing besides clearing dataTask.
		if(result.size() > 0){
			switch(result.keyAt(0)){
				case AccountDataAsyncTask.QUERY_CHILDREN:
					if(result.valueAt(0) instanceof ChildUserVO[]){
						this.childrenList = (ChildUserVO[]) result.valueAt(0);
						
						for(ChildUserVO child : this.childrenList){
							// Gender values above 1 use the female avatar, all others the male
							// one.
							int avatarRes = (child.gender > 1)? R.drawable.ic_avatar_female : R.drawable.ic_avatar_male;
							
							if(child.avatar != null && child.avatar.id > 0){
								// The avatar id indexes avatars_heads; getIdentifier then resolves
								// that name among the package's drawables, giving 0 and no
								// drawable when none matches.
								String name = this.getResources().getStringArray(R.array.avatars_heads)[child.avatar.id];
								
								if(TextUtils.isEmpty(name) == false){
									avatarRes = this.getResources().getIdentifier(name, "drawable", this.getPackageName());
								}
							}
							
							CheckBox cb = new CheckBox(this.getApplicationContext());
							cb.setId(child.id);
							cb.setText(child.firstname);
							cb.setCompoundDrawablesWithIntrinsicBounds(avatarRes, 0, 0, 0);
							cb.setTextColor(this.getResources().getColor(android.R.color.black));
							// Every child starts checked, so an untouched form submits childId
							// "0".
							cb.setChecked(true);
							
							this.children.addView(cb);
						}
						
						this.progressMessage.setText(R.string.status_account_user_content_info);
						// Setting jsonTask keeps the menu locked until the prefill arrives.
						this.jsonTask = new UtilJsonAsyncTask(this, "scrapUrl");
			    		this.jsonTask.execute(this.userContentSubmission.source);
						
					}else{
						Log.e(this.getClass().getSimpleName(), "children KO");
						ToastManager.makeText(this.getApplicationContext(), R.string.toast_account_user_content_error_initialize, Toast.LENGTH_LONG).show();
						this.onBackPressed();
					}
					break;
				// A result for any other query is treated as a failed initialisation.
				default:
					Log.e(this.getClass().getSimpleName(), "children KO");
					ToastManager.makeText(this.getApplicationContext(), R.string.toast_account_user_content_error_initialize, Toast.LENGTH_LONG).show();
					this.onBackPressed();
					break;
			}
		}
		
	}

	@Override
	public void onDataTaskCancel() {
		// Only clears the field, which unlocks the menu and submit.
		if(this.dataTask!=null){
			this.dataTask = null;
			
		}		
	}
}
