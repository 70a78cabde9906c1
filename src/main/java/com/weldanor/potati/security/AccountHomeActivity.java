package com.weldanor.potati.security;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.Toast;

import com.weldanor.potati.security.activity.LoadingFragmentActivity;
import com.weldanor.potati.security.adapter.array.AccountHomeAdapter;
import com.weldanor.potati.security.data.model.ChildUserVO;
import com.weldanor.potati.security.data.model.ParentUserVO;
import com.weldanor.potati.security.data.model.PotatiUserVO;
import com.weldanor.potati.security.listener.IDataAsyncTaskListener;
import com.weldanor.potati.security.manager.ApplicationManager;
import com.weldanor.potati.security.manager.DeviceManager;
import com.weldanor.potati.security.manager.ToastManager;
import com.weldanor.potati.security.receiver.EventReceiver;
import com.weldanor.potati.security.task.data.AbstractDataAsyncTask;
import com.weldanor.potati.security.task.data.AccountDataAsyncTask;

/**
 * A {@link LoadingFragmentActivity} that presents the account functionalities of the signed in
 * {@link ParentUserVO} as a grid of selectable options.
 */
public class AccountHomeActivity extends LoadingFragmentActivity implements
        IDataAsyncTaskListener {

    /**
     * The {@link String} extra id of the {@link ParentUserVO}.
     */
    public static final String EXTRA_PARENT = "com.weldanor.potati.security.account.extra.PARENT";

    /**
     * The {@link String} extra id of the {@link PotatiUserVO}.
     */
    public static final String EXTRA_USER = "com.weldanor.potati.security.account.extra.USER";

    /**
     * An {@link AccountHomeAdapter} to host between the selectable options.
     */
    private AccountHomeAdapter adapter;

    /**
     * The {@link AbstractDataAsyncTask} that loads the {@link PotatiUserVO}.
     */
    private AbstractDataAsyncTask dataTask;

    /**
     * The {@link PotatiUserVO} object of the {@link ParentUserVO} currently signed in.
     */
    private PotatiUserVO user;

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        // Extras override the stored parent only when present and of the expected type; otherwise
        // the parent already held by ApplicationManager is kept.
        super.onCreate(savedInstanceState);
        if (this.getIntent().hasExtra(AccountHomeActivity.EXTRA_PARENT)
                && this.getIntent()
                .getParcelableExtra(AccountHomeActivity.EXTRA_PARENT) instanceof ParentUserVO) {
            ApplicationManager.setParent((ParentUserVO) this.getIntent()
                    .getParcelableExtra(AccountHomeActivity.EXTRA_PARENT));
        }
        // A user passed in here lets onPostCreate skip the load task and build the menu at once.
        if (this.getIntent().hasExtra(AccountHomeActivity.EXTRA_USER)
                && this.getIntent()
                .getParcelableExtra(AccountHomeActivity.EXTRA_USER) instanceof PotatiUserVO) {
            this.user = (PotatiUserVO) this.getIntent()
                    .getParcelableExtra(AccountHomeActivity.EXTRA_USER);
        }
        // A parent with a non-positive id counts as not signed in, and the screen falls back to
        // HomeActivity.
        if (ApplicationManager.getParent() != null && ApplicationManager.getParent().id > 0) {
            this.setContentView(R.layout.activity_account_home);
            // Announces the signed-in parent with both reset flags set, each time this screen is
            // created for a valid parent.
            final Intent i = new Intent(EventReceiver.ACTION_SERVICE_START);
            i.putExtra(EventReceiver.EXTRA_PARENT,
                    ApplicationManager.getParent());
            i.putExtra(EventReceiver.EXTRA_CHILD_RESET, true);
            i.putExtra(EventReceiver.EXTRA_SOFTWARE_RESET, true);
            i.setPackage(this.getPackageName());
            this.sendBroadcast(i);
            this.setupActionBar();
        } else {
            this.startActivity(new Intent(this, HomeActivity.class));
            this.finish();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onPostCreate(final Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (this.user != null && this.user instanceof PotatiUserVO) {
            this.setupMenu();
        } else {
            // No user came with the intent, so it is loaded in the background while the progress
            // view shows.
            this.editProgress(R.string.status_account_home_initialize);
            this.dataTask = new AccountDataAsyncTask((IDataAsyncTaskListener) this);
            // Request key 12 must match the case handled in onDataTaskComplete, or the result is
            // ignored.
            this.dataTask.execute(AccountDataAsyncTask.QUERY_GET);
        }
    }

    /**
     * Initializes the {@link ActionBar} with the subtitle of this screen.
     */
    private void setupActionBar() {
        if (this.getActionBar() != null) {
            this.getActionBar().setDisplayHomeAsUpEnabled(false);
            this.getActionBar().setHomeButtonEnabled(false);
            this.getActionBar().setSubtitle(R.string.subtitle_activity_account_home);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        this.getMenuInflater().inflate(R.menu.account_home, menu);
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean response;
        switch (item.getItemId()) {
            case android.R.id.home:
            case R.id.action_account_home_close:
                this.quit();
                response = true;
                break;
            default:
                response = super.onOptionsItemSelected(item);
                break;
        }
        return response;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onBackPressed() {
        // A short press only shows a hint; leaving requires the long press handled in
        // onKeyLongPress.
        ToastManager.makeText(this.getApplicationContext(),
                R.string.toast_info_long_press_to_quit, Toast.LENGTH_SHORT).show();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onKeyLongPress(final int keyCode, final KeyEvent event) {
        boolean response;
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                this.quit();
                response = true;
                break;
            default:
                response = super.onKeyLongPress(keyCode, event);
                break;
        }
        return response;
    }

    /**
     * Requests the application to quit by means of the {@link ApplicationManager} and returns to
     * the {@link MainActivity}.
     */
    private void quit() {
        // The quit flag is set before MainActivity is brought up, so it is already visible when
        // that screen resumes.
        ApplicationManager.setQuit(true);
        final Intent im = new Intent(this.getApplicationContext(), MainActivity.class);
        // CLEAR_TOP removes the activities above an existing MainActivity in the task.
        im.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        this.startActivity(im);
        this.finish();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onDestroy() {
        // The load is cancelled when the screen goes; onDataTaskCancel then drops the reference.
        if (this.dataTask != null) {
            this.dataTask.cancel(true);
        }
        super.onDestroy();
    }

    /**
     * The click listener for the header {@link Button}. It runs the default action by means of
     * the {@link #doAction(int)} method.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        /**
         * {@inheritDoc}.
         */
        @Override
        public void onClick(final View v) {
            // A negative id selects the header action in doAction's default branch.
            AccountHomeActivity.this.doAction(-1);
        }
    };

    /**
     * The click listener for the grid of options. It launches the corresponding action by means
     * of the {@link #doAction(int)} method.
     */
    private GridView.OnItemClickListener gridListener = new GridView.OnItemClickListener() {
        /**
         * {@inheritDoc}.
         */
        @Override
        public void onItemClick(final AdapterView<?> adapter, final View view,
                                final int position, final long id) {
            // Only the four known positions are forwarded; any other position is ignored, so the
            // grid can never trigger the header action.
            switch (position) {
                case AccountHomeAdapter.APPLICATIONS:
                case AccountHomeAdapter.TIME_CONTROL:
                case AccountHomeAdapter.ACCOUNT:
                case AccountHomeAdapter.CHILDREN:
                    AccountHomeActivity.this.doAction(position);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Starts the screen of the selected option. Any other value returns to the
     * {@link HomeActivity} when the {@link PotatiUserVO} has children, or opens the
     * {@link AccountChildActivity} otherwise.
     *
     * @param id The position of the selected option, or a negative integer for the header action.
     */
    private void doAction(final int id) {
        // Both listeners are attached only in setupMenu, which runs once user is set, so user is
        // non-null here.
        switch (id) {
            case AccountHomeAdapter.APPLICATIONS:
                final Intent iaa = new Intent(this.getApplicationContext(),
                        AccountAppsActivity.class);
                // The children are passed as a Parcelable array, an empty one when the user has
                // none.
                iaa.putExtra(AccountAppsActivity.EXTRA_CHILDREN,
                        (Parcelable[]) this.user.children
                        .toArray(new ChildUserVO[this.user.children.size()]));
                this.startActivity(iaa);
                break;
            case AccountHomeAdapter.TIME_CONTROL:
                this.startActivity(new Intent(this.getApplicationContext(),
                        AccountTimeActivity.class));
                break;
            case AccountHomeAdapter.ACCOUNT:
                if (DeviceManager.isOnline(this.getApplicationContext())) {
                    this.startActivity(new Intent(this.getApplicationContext(),
                            AccountWebActivity.class));
                } else {
                    ToastManager.makeText(this.getApplicationContext(),
                            R.string.toast_error_internet_required, Toast.LENGTH_LONG).show();
                }
                break;
            case AccountHomeAdapter.CHILDREN:
                if (DeviceManager.isOnline(this.getApplicationContext())) {
                    this.startActivity(new Intent(this.getApplicationContext(),
                            AccountChildActivity.class));
                } else {
                    ToastManager.makeText(this.getApplicationContext(),
                            R.string.toast_error_internet_required, Toast.LENGTH_LONG).show();
                }
                break;
            default:
                // With children, the parent is cleared and the user is handed to HomeActivity;
                // without any, the header acts as the add-child option (3), which also requires a
                // connection.
                if (this.user.children.size() > 0) {
                    ApplicationManager.setParent(null);
                    final Intent i = new Intent(this.getApplicationContext(), HomeActivity.class);
                    i.putExtra(HomeActivity.EXTRA_USER, this.user);
                    this.startActivity(i);
                    this.finish();
                } else {
                    this.doAction(AccountHomeAdapter.CHILDREN);
                }
                break;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onDataTaskComplete(final SparseArray<Object> result) {
        // Cleared first so a later onDestroy does not cancel a task that has already finished.
        this.dataTask = null;
        // Only the first entry is inspected. An empty result changes nothing and leaves the
        // progress view showing.
        if (result.size() > 0) {
            switch (result.keyAt(0)) {
                case AccountDataAsyncTask.QUERY_GET:
                    if (result.valueAt(0) instanceof PotatiUserVO) {
                        this.user = (PotatiUserVO) result.valueAt(0);
                        this.setupMenu();
                    } else {
                        Log.e(this.getClass().getSimpleName(), "Error getting user");
                        ToastManager.makeText(this.getApplicationContext(),
                                R.string.toast_account_home_error_user, Toast.LENGTH_LONG).show();
                        this.finish();
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onDataTaskCancel() {
        if (this.dataTask != null) {
            this.dataTask = null;
        }
    }

    /**
     * Prepares the menu with the selectable options. If the {@link ParentUserVO} has not created
     * any {@link ChildUserVO}, the header button shows the option to add one.
     */
    private void setupMenu() {
        // The string array must hold at least four titles, because index 3 is read below and the
        // grid offers positions 0 to 3.
        final String[] titles = this.getResources().getStringArray(R.array.menu_account_home);

        final Button btn = (Button) this.findViewById(R.id.header_button);
        btn.setOnClickListener(this.clickListener);

        // With no children the header becomes the add-child option, reusing option 3's title on
        // one line and its icon. Otherwise it keeps the layout's text and leads to HomeActivity.
        if (this.user.children.size() <= 0) {
            btn.setText(titles[AccountHomeAdapter.CHILDREN].replace("\n", " "));
            btn.setCompoundDrawablesWithIntrinsicBounds(AccountHomeAdapter.getDrawable(AccountHomeAdapter.CHILDREN), 0, 0, 0);
        }

        this.adapter = new AccountHomeAdapter(this,
                R.layout.fragment_account_home_grid_content, titles);

        final GridView gridView = (GridView) this.findViewById(R.id.grid_view);
        gridView.setOnItemClickListener(this.gridListener);
        gridView.setAdapter(this.adapter);

        // Hides the progress view only once the grid is ready.
        this.showProgress(false);
    }
}
