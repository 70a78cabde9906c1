/*
 * Plays one YouTube video for a child inside a restricted browser session. The child comes in
 * EXTRA_CHILD and the video address in EXTRA_URL. onCreate registers the child with
 * ChildWebManager and ApplicationManager and broadcasts a start event. onPostCreate then
 * initialises the player, and its callback onInitializationSuccess extracts the video id and
 * either loads it or finishes. A custom action bar holds an omnibar and buttons that send the
 * child on to ChildWebActivity. The bookmark menu opens a dialog whose positive button submits a
 * bookmark on a background thread. onRunnableComplete reports the outcome, and progressDialog is
 * non-null only while that submission is pending.
 */
package com.weldanor.potati.security;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerView;
import com.weldanor.potati.security.activity.YouTubeBaseActivity;
import com.weldanor.potati.security.data.model.BookmarkVO;
import com.weldanor.potati.security.data.model.ChildUserVO;
import com.weldanor.potati.security.listener.IRunnableListener;
import com.weldanor.potati.security.manager.ApplicationManager;
import com.weldanor.potati.security.manager.ChildWebManager;
import com.weldanor.potati.security.manager.DeviceManager;
import com.weldanor.potati.security.manager.ToastManager;
import com.weldanor.potati.security.receiver.EventReceiver;
import com.weldanor.potati.security.runnable.AbstractRunnable;
import com.weldanor.potati.security.runnable.session.child.BookmarkChildSubmissionRunnable;
import com.weldanor.potati.security.util.url.URLSecureUtil;

public class ChildYoutubeActivity extends YouTubeBaseActivity implements
        IRunnableListener{

    /**
     * Both extras are read from the starting intent: the child in onCreate and the URL both for
     * the video and for bookmarks.
     */
    public static final String EXTRA_CHILD  = "com.weldanor.potati.security.child.youtube.extra.CHILD";
    public static final String EXTRA_URL    = "com.weldanor.potati.security.child.youtube.extra.URL";

    /**
     * Set in onAddBookmark and cleared in onRunnableComplete; onKeyLongPress reads it to know
     * whether a submission is in progress.
     */
    private ProgressDialog progressDialog;

    private EditText omnibar;

    private ImageButton homeBtn;
    private ImageButton backwardBtn;
    private ImageButton forwardBtn;

    private ChildUserVO child;

    /**
     * Only video end and errors are acted on. Ending re-shows the action bar that the enlarge item
     * hid.
     */
    private YouTubePlayer.PlayerStateChangeListener playerStateListener = new YouTubePlayer.PlayerStateChangeListener() {

        @Override
        public void onLoaded(String s) {

        }

        @Override
        public void onAdStarted() {

        }

        @Override
        public void onLoading() {

        }

        @Override
        public void onVideoStarted() {

        }

        @Override
        public void onVideoEnded() {
            // enable actionbar ...
            if(getActionBar() != null && !getActionBar().isShowing())
                getActionBar().show();
        }

        @Override
        public void onError(YouTubePlayer.ErrorReason errorReason) {
            Log.e(getClass().getSimpleName(), errorReason.toString());
        }
    };

    /**
     * Accepts the search id, IME_NULL (a hardware enter key) or Done. Non-empty text opens
     * ChildWebActivity with the typed text as its URL, while this screen stays open underneath. It
     * returns true only when it opened that screen, so empty input is left to default handling.
     */
    private TextView.OnEditorActionListener editorListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
            // Focus is cleared for every editor action, even ones that are then ignored.
            textView.clearFocus();
            if (actionId == R.id.search ||
                    actionId == EditorInfo.IME_NULL ||
                    actionId == EditorInfo.IME_ACTION_DONE) {
                hideSoftKeyboard(textView);
                // Now deal with the input typed ...
                if (textView.getText().length() > 0) {
                    Intent i = new Intent(getApplicationContext(), ChildWebActivity.class);
                    i.putExtra(ChildWebActivity.EXTRA_CHILD, child);
                    i.putExtra(ChildWebActivity.EXTRA_URL,
                            textView.getText().toString());
                    startActivity(i);
                    return true;
                }
            }
            return false;
        }
    };

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Both buttons need a network connection; offline they only show a toast. Home opens
            // the web home page for the child, and backward finishes this screen.
            if (DeviceManager.isOnline(getApplicationContext())) {
                switch (view.getId()) {
                    case R.id.home:
                        Intent i = new Intent(getApplicationContext(), ChildWebActivity.class);
                        i.putExtra(ChildWebActivity.EXTRA_CHILD, child);
                        i.putExtra(ChildWebActivity.EXTRA_URL,
                                ChildWebActivity.EXTRA_URL_HOME);
                        startActivity(i);
                        break;
                    case R.id.backward:
                        finish();
                        break;
                    default:
                        break;
                }
            } else {
                ToastManager.makeText(getApplicationContext(), R.string.toast_error_internet,
                        Toast.LENGTH_LONG).show();
            }
        }
    };

    private DialogInterface.OnClickListener dialogBookmarkClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // The dialog is dismissed for either button; only the positive one builds and submits
            // a bookmark.
            dialog.dismiss();
            switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    // retrieve the bookmark info from intent extra
                    BookmarkVO b = new BookmarkVO();
                    // Bookmarks made from this screen are tagged with activityId 2. The title is
                    // the domain extracted from the same URL that is bookmarked.
                    b.activityId = 2;
                    b.childId = child.id;
                    b.url = getIntent().getStringExtra(ChildYoutubeActivity.EXTRA_URL);
                    b.title = URLSecureUtil.getDomain(getIntent().getStringExtra(EXTRA_URL));
                    onAddBookmark(b);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Override
     */

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // If the extra is missing, child stays null and the activity finishes just after its
        // layout is set.
        if (getIntent().hasExtra(ChildYoutubeActivity.EXTRA_CHILD)) {
            child = getIntent().getParcelableExtra(ChildYoutubeActivity.EXTRA_CHILD);
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_child_youtube);
        if (child == null) {
            // the activity has to be started with a child extra ...
            finish();
        } else {
            // Sets up ChildWebManager for this child; onRunnableComplete later reaches the same
            // manager through the no-argument getInstance.
            ChildWebManager.getInstance(getApplicationContext(), child);
            ApplicationManager.setChild(child);
            setupActionBar();
            // broadcast the start event ...
            Intent i = new Intent(EventReceiver.ACTION_SERVICE_START);
            i.putExtra(EventReceiver.EXTRA_CHILD, child);
            i.putExtra(EventReceiver.EXTRA_SOFTWARE,
                    getString(R.string.app_software_browser));
            i.setPackage(getPackageName());
            sendBroadcast(i);
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Runs after setContentView, so getYouTubePlayerProvider can find the player view. The
        // result arrives in onInitializationSuccess on this activity.
        getYouTubePlayerProvider().initialize(getString(R.string.developer_key), this);
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    protected void setupActionBar() {
        if (getActionBar() != null) {
            getActionBar().setDisplayHomeAsUpEnabled(false);
            getActionBar().setDisplayShowTitleEnabled(false);
            getActionBar().setDisplayShowHomeEnabled(false);
            getActionBar().setDisplayShowCustomEnabled(true);
            View v = getLayoutInflater().inflate(R.layout.fragment_actionbar_child_youtube, null);
            omnibar = (EditText)v.findViewById(R.id.omnibar_view);
            omnibar.setOnEditorActionListener(editorListener);
            homeBtn = (ImageButton)v.findViewById(R.id.home);
            homeBtn.setOnClickListener(clickListener);
            backwardBtn = (ImageButton)v.findViewById(R.id.backward);
            backwardBtn.setOnClickListener(clickListener);
            forwardBtn = (ImageButton)v.findViewById(R.id.foreward);
            // The forward button is always disabled and gets no listener.
            forwardBtn.setEnabled(false);
            getActionBar().setCustomView(v);
        }
    }

    /**
     * Menu
     */

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.child_youtube, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean extended = true;

        switch (item.getItemId()) {
            case android.R.id.home :
            case R.id.action_child_youtube_close:
                hideSoftKeyboard(omnibar);
                finish();
                break;
            case R.id.action_child_youtube_bookmark:
                // Both dialog buttons share dialogBookmarkClickListener, which tells them apart by
                // the button id.
                AlertDialog bookmarkDialog = new AlertDialog.Builder(this).create();
                bookmarkDialog.setTitle(R.string.dialog_child_youtube_bookmark_title);
                bookmarkDialog.setIcon(R.drawable.ic_bookmark);
                bookmarkDialog.setMessage(getString(R.string.dialog_child_youtube_bookmark_message));

                bookmarkDialog.setButton(DialogInterface.BUTTON_POSITIVE,
                        getString(R.string.dialog_child_youtube_bookmark_submit), dialogBookmarkClickListener);
                bookmarkDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
                        getString(R.string.dialog_child_youtube_bookmark_cancel), dialogBookmarkClickListener);

                bookmarkDialog.show();
                break;
            // Enlarge hides the action bar to give the player more room. It comes back with the
            // back key or when the video ends, and the toast tells the user this.
            case R.id.action_child_youtube_enlarge:
                hideSoftKeyboard(omnibar);
                if(getActionBar() != null)
                    getActionBar().hide();
                ToastManager.makeText(getApplicationContext(), R.string.toast_child_youtube_player_back,
                        Toast.LENGTH_LONG).show();
                break;
            default:
                extended = super.onOptionsItemSelected(item);
                break;
        }

        return extended;
    }

    @Override
    public void onBackPressed() {
        // Back takes two steps while the bar is hidden: the first press restores the bar, and the
        // next one closes the screen.
        if(getActionBar() != null && !getActionBar().isShowing()) {
            // if the actionBar is hidden, display it first ...
            getActionBar().show();
        } else {
            if(getActionBar() != null)
                hideSoftKeyboard(omnibar);
            finish();
        }
    }

    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        // lock the long press if some request is processed ...
        return progressDialog != null ? false : super.onKeyLongPress(keyCode, event);
    }

    @Override
    public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer youTubePlayer, boolean wasRestored) {
        // MINIMAL is set every time, even when the player restores its own state.
        youTubePlayer.setPlayerStyle(YouTubePlayer.PlayerStyle.MINIMAL);
        // When wasRestored is true the player already holds its video, so nothing is loaded again.
        if (!wasRestored) {
            String vId = null;
            // retrieve the url from intent extra
            if (getIntent().hasExtra(EXTRA_URL)) {
                // getYoutubeID extracts the video id from the URL; a missing extra, or a URL with
                // no id, leads to the else branch, which logs and closes.
                vId = URLSecureUtil.getYoutubeID(getIntent().getStringExtra(EXTRA_URL));
            }
            if (!TextUtils.isEmpty(vId)) {
                youTubePlayer.setPlayerStateChangeListener(playerStateListener);
                youTubePlayer.loadVideo(vId);
            } else {
                Log.e(getClass().getSimpleName(), "missing/bad url : " + getIntent().getStringExtra(EXTRA_URL));
                hideSoftKeyboard(omnibar);
                finish();
            }
        }
    }

    /**
     * Web Management
     */

    private void onAddBookmark(BookmarkVO bookmark) {
        // An indeterminate progress dialog covers the submission. The analytics event uses
        // category browser, action bookmark, the URL as label and the child id as value.
        progressDialog = ProgressDialog.show(this, getString(R.string.progress_child_web_title),
                getString(R.string.progress_child_web_bookmark), true);
        // Analytics
        EasyTracker.getInstance(this).send(MapBuilder.createEvent("browser", "bookmark", bookmark.url,
                (long)child.id).build());
        // The runnable runs on its own thread and reports back through onRunnableComplete on this
        // activity.
        new Thread(new BookmarkChildSubmissionRunnable(this, bookmark)).start();
    }

    /**
     * Interface
     */

    @Override
    protected YouTubePlayer.Provider getYouTubePlayerProvider() {
        // The base activity uses this provider; it is the YouTubePlayerView from
        // activity_child_youtube.
        return (YouTubePlayerView)findViewById(R.id.player);
    }

    @Override
    public void onRunnableComplete(AbstractRunnable runnable, boolean status, int code) {
        // Only bookmark submissions are handled. Clearing progressDialog lets long presses through
        // again.
        if(runnable instanceof BookmarkChildSubmissionRunnable){
            progressDialog.dismiss();
            progressDialog = null;
            if(status){
                // On success the first entry of app_child_home_params is added as a default domain
                // parameter; the EXISTS failure below does the same before showing its own
                // message.
                ChildWebManager.getInstance().addDefaultDomainParam(
                        getResources().getStringArray(R.array.app_child_home_params)[0]);
                ToastManager.makeText(getApplicationContext(), R.string.toast_child_web_success_bookmark,
                        Toast.LENGTH_LONG).show();
            }else{
                // Failure codes map to toasts. PARAMS and DB are also logged, and any other code
                // passes silently.
                switch (code) {
                    case AbstractRunnable.OFFLINE:
                        ToastManager.makeText(getApplicationContext(), R.string.toast_error_internet,
                                Toast.LENGTH_LONG).show();
                        break;
                    case AbstractRunnable.PARAMS:
                    case AbstractRunnable.DB:
                        Log.e(getClass().getSimpleName(), "BookmarkChildSubmission: " + code);
                        ToastManager.makeText(getApplicationContext(), R.string.toast_child_web_error_bookmark,
                                Toast.LENGTH_LONG).show();
                        break;
                    case BookmarkChildSubmissionRunnable.JSON_IMAGE:
                        ToastManager.makeText(getApplicationContext(), R.string.toast_child_web_error_bookmark_image,
                                Toast.LENGTH_LONG).show();
                        break;
                    case BookmarkChildSubmissionRunnable.EXISTS:
                        ChildWebManager.getInstance().addDefaultDomainParam(
                                getResources().getStringArray(R.array.app_child_home_params)[0]);
                        ToastManager.makeText(getApplicationContext(), R.string.toast_child_web_error_bookmark_exists,
                                Toast.LENGTH_LONG).show();
                        break;
                    default:
                        break;
                }
            }
        }
    }
}
