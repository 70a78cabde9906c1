/*
 * Shows the legal terms through WebActivity, with its own layout and an options menu whose close
 * item and up button both finish the screen.
 */
package com.weldanor.potati.security;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.weldanor.potati.security.activity.WebActivity;

/**
 * A {@link WebActivity} that shows the legal terms of the application.
 */
public class AccountLegalsActivity extends WebActivity {
    /**
     * {@inheritDoc}
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        // The layout is set before the superclass onCreate runs, so that call already finds this
        // screen's views in place.
        this.setContentView(R.layout.activity_account_legals);
        super.onCreate(savedInstanceState);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        this.getMenuInflater().inflate(R.menu.account_legals, menu);
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean response;
        switch (item.getItemId()) {
            // The up button and the close item both just finish this screen, returning to whatever
            // started it.
            case android.R.id.home:
            case R.id.action_account_legals_close:
                this.finish();
                response = true;
                break;
            default:
                response = super.onOptionsItemSelected(item);
                break;
        }
        return response;
    }
}
