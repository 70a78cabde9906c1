/*
 * Starts a child session either by launching a named component or by opening ChildHomeActivity
 * with the child. onCreate collects the child from saved state or the intent, and the component
 * name from the intent; without a child it finishes. The real work happens in onResume, so every
 * return to this screen repeats the launch or forward. Back presses are ignored, so the screen
 * cannot be left that way.
 */
package com.weldanor.potati.security;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.weldanor.potati.security.activity.LoadingFragmentActivity;
import com.weldanor.potati.security.data.model.ChildUserVO;
import com.weldanor.potati.security.util.pkg.ComponentUtil;
import com.weldanor.potati.security.util.preference.PrefBackgroundUtil;

/**
 * Gateway activity. If a component name is given, the gateway launches that component;
 * otherwise it forwards the child to the child home page.
 */
public class GatewayActivity extends LoadingFragmentActivity {

    private static final String BUNDLE_CHILD = "child";

    public static final String EXTRA_COMPONENT_NAME = "com.weldanor.potati.security.child.extra.COMPONENT_NAME";
    public static final String EXTRA_CHILD          = "com.weldanor.potati.security.child.extra.CHILD";

    private ChildUserVO child;

    private String compName;

    /**
     * Override
     */

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gateway);

        // A child saved before recreation is restored first; an intent extra read below replaces
        // it when present.
        if (savedInstanceState != null && savedInstanceState.getParcelable(BUNDLE_CHILD) != null) {
            child = savedInstanceState.getParcelable(BUNDLE_CHILD);
        }
        // component to launch, if any ...
        if (getIntent().hasExtra(EXTRA_COMPONENT_NAME)) {
            compName = getIntent().getStringExtra(EXTRA_COMPONENT_NAME);
        }
        // child passed by the caller ...
        if (getIntent().hasExtra(EXTRA_CHILD)) {
            child = getIntent().getParcelableExtra(EXTRA_CHILD);
        }
        // A component name alone is not enough: without a child the gateway finishes.
        if (child != null && child instanceof ChildUserVO) {
            setupBackgroundColor();
        } else {
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        // do nothing ...
    }

    /**
     * Save current state
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keeps the child across recreation when the intent lacks it.
        outState.putParcelable(BUNDLE_CHILD, child);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // if a component to launch was given ...
        if (!TextUtils.isEmpty(compName)) {
            launch();
        }
        // otherwise forward the child to the home page
        else if (child != null && child instanceof ChildUserVO) {
            forward();
        } else {
            finish();
        }
    }

    /**
     * Internal methods
     */

    private void setupBackgroundColor() {
        int bgc = PrefBackgroundUtil.getBackgroundColor(getApplicationContext(), child,
                getResources().getColor(R.color.bluePotati));
        getWindow().getDecorView().setBackgroundColor(bgc);
    }

    private void launch () {
        // The stored string is turned into a component name, and an explicit intent is built from
        // its package and class names; the child is not passed to it.
        ComponentName cn = ComponentUtil.stringToComponentName(compName);
        Intent ich = new Intent();
        ich.setClassName(cn.getPackageName(), cn.getClassName());
        startActivity(ich);
    }

    private void forward () {
        // The child goes under this class's EXTRA_CHILD key.
        Intent ich = new Intent(this, ChildHomeActivity.class);
        ich.putExtra(EXTRA_CHILD, child);
        startActivity(ich);
    }
}
