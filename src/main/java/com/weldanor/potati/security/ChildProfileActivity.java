/*
 * Shows a grid of profile options for one child, opens the avatar or background-colour screen from
 * it, and hands the updated child back to whoever started this screen. onCreate reads the child
 * from EXTRA_CHILD and wires the grid click listener. onPostCreate then applies the background
 * colour and builds the grid adapter. onActivityResult refreshes the action bar, grid or colour
 * after a sub-screen returns and sets this activity's own result. The child field is the shared
 * state: it is passed to every sub-screen and replaced when the avatar screen returns a new one.
 */
package com.weldanor.potati.security;

import android.annotation.TargetApi;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.Toast;

import com.weldanor.potati.security.activity.LoadingActivity;
import com.weldanor.potati.security.adapter.array.ChildProfileAdapter;
import com.weldanor.potati.security.data.model.ChildUserVO;
import com.weldanor.potati.security.manager.DeviceManager;
import com.weldanor.potati.security.manager.ToastManager;
import com.weldanor.potati.security.util.preference.PrefBackgroundUtil;

public class ChildProfileActivity extends LoadingActivity {

    public static final int REQUEST_PROFILE = 41;

    /**
     * Request codes that let onActivityResult tell which sub-screen returned.
     */
    private static final int REQUEST_AVATAR = 40;
    private static final int REQUEST_BG = 42;

    /**
     * One key serves the incoming intent, the intents sent to the sub-screens and the result
     * intent returned to the caller.
     */
    public static final String EXTRA_CHILD = "com.weldanor.potati.security.child.extra.CHILD";

    private GridView gridView;

    private ChildProfileAdapter adapter;

    private ChildUserVO child;

    /**
     * Positions are matched against the adapter's AVATARS and BACKGROUND constants, so the grid
     * order must follow them; other positions do nothing.
     */
    private AdapterView.OnItemClickListener gridListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
            Intent i;
            switch (position) {
                case ChildProfileAdapter.AVATARS:
                    // The avatar screen needs a network connection; when offline only a toast is
                    // shown and nothing starts. The background screen has no such check.
                    if (DeviceManager.isOnline(getApplicationContext())) {
                        i = new Intent(getApplicationContext(), ChildAvatarActivity.class);
                        i.putExtra(EXTRA_CHILD, child);
                        startActivityForResult(i, REQUEST_AVATAR);
                    } else {
                        ToastManager.makeText(getApplicationContext(), R.string.toast_error_internet_required,
                                Toast.LENGTH_LONG).show();
                    }
                    break;
                case ChildProfileAdapter.BACKGROUND:
                    i = new Intent(getApplicationContext(), ChildBackgroundColorActivity.class);
                    i.putExtra(EXTRA_CHILD, child);
                    startActivityForResult(i, REQUEST_BG);
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_child_profile);
        // Without a child the screen cannot work, so onBackPressed is called, which here only
        // finishes.
        if (getIntent().hasExtra(EXTRA_CHILD)) {
            child = getIntent().getParcelableExtra(EXTRA_CHILD);
            gridView = (GridView) findViewById(R.id.grid_view);
            gridView.setOnItemClickListener(gridListener);
            setupActionBar();
        } else {
            onBackPressed();
        }
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    private void setupActionBar() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            if (getActionBar() != null) {
                // Default icon by gender: a value above 1 picks the female drawable, so gender 2
                // gives female and 0 or 1 gives male.
                int defaultRes = (child.gender > 1) ? R.drawable.ic_avatar_female : R.drawable.ic_avatar_male;
                // An avatar id of 0 or a missing avatar keeps the default. Otherwise the id
                // indexes avatars_heads: for example id 3 takes the fourth name, which is resolved
                // by name to a drawable in this package.
                if (child.avatar != null && child.avatar.id > 0) {
                    String drawableRes = getResources().getStringArray(R.array.avatars_heads)[child.avatar.id];
                    if (!TextUtils.isEmpty(drawableRes))
                        defaultRes = getResources().getIdentifier(drawableRes, "drawable", getPackageName());
                }
                getActionBar().setDisplayHomeAsUpEnabled(true);
                getActionBar().setIcon(defaultRes);
                getActionBar().setSubtitle(R.string.subtitle_activity_child_profil);
            }
        }
    }

    /**
     * Override
     */

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        // Runs after onCreate, so child and gridView are already set when colour and menu are
        // built.
        super.onPostCreate(savedInstanceState);
        setupBackgroundColor();
        setupMenu();
    }

    private void setupBackgroundColor() {
        // The colour is stored in preferences for each child, and bluePotati is used when none is
        // stored.
        int bgc = PrefBackgroundUtil.getBackgroundColor(getApplicationContext(), child,
                getResources().getColor(R.color.bluePotati));
        getWindow().getDecorView().setBackgroundColor(bgc);
    }

    private void setupMenu() {
        // A new adapter is built on every call, so the grid shows the current child; this matters
        // when it runs again after an avatar change.
        adapter = new ChildProfileAdapter(this, R.layout.fragment_child_profile_grid_content,
                getResources().getStringArray(R.array.menu_child_profile),
                child);
        gridView.setAdapter(adapter);
        // Hides the loading indicator inherited from LoadingActivity once the grid has content.
        showProgress(false);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_AVATAR:
                if (resultCode == RESULT_OK) {
                    // The child is replaced only when the result carries a ChildUserVO. setResult
                    // is called at once, so the caller gets the new child even if the user leaves
                    // with back.
                    if (data.hasExtra(EXTRA_CHILD) &&
                            data.getParcelableExtra(EXTRA_CHILD) instanceof ChildUserVO) {
                        child = data.getParcelableExtra(EXTRA_CHILD);
                        Intent i = new Intent();
                        i.putExtra(EXTRA_CHILD, child);
                        setResult(RESULT_OK, i);
                        setupActionBar();
                        setupMenu();
                    }
                }
                break;
            case REQUEST_BG:
                if (resultCode == RESULT_OK) {
                    // The colour screen returns no child, so the colour is read again from
                    // preferences. The unchanged child is still returned with RESULT_OK so the
                    // caller knows something changed.
                    setupBackgroundColor();
                    Intent i = new Intent();
                    i.putExtra(EXTRA_CHILD, child);
                    setResult(RESULT_OK, i);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Menu
     */

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.child_profil, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Stays true for the items handled here; other items defer to the superclass's answer.
        boolean extended = true;
        switch (item.getItemId()) {
            case android.R.id.home :
            case R.id.action_child_profile_close :
                onBackPressed();
                break;
            default:
                extended = super.onOptionsItemSelected(item);
                break;
        }
        return extended;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onBackPressed() {
        // Back only finishes, so any result already set by onActivityResult is delivered as it is.
        finish();
    }
}
