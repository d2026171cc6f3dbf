/*
 * Base activity that wraps a subclass's screen in a navigation drawer with a shared toolbar.
 * onCreate installs activity_drawer through the superclass, keeps the drawer_frame container, and
 * wires the drawer toggle and the drawer menu. The drawer header is filled with figures from
 * database 0. The overridden setContentView methods put subclass layouts inside drawer_frame, so
 * subclasses must call super.onCreate before setting their own content. setSpinner and hideSpinner
 * pass on to the toolbar fragment.
 */
package io.zeroindex.quant;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.TextView;

import io.zeroindex.quant.db.QuantDB;
import io.zeroindex.quant.fragment.ToolbarFragment;

public class DrawerActivity extends AppCompatActivity {
    /**
     * The view with the snackbarPosition id, left to subclasses. It is set at the end of onCreate.
     */
    protected View coordinatorLayoutView;
    private NavigationView mNavView;
    private DrawerLayout mDrawerLayout;

    private ActionBarDrawerToggle mDrawerToggle;
    private FrameLayout drawerFrame;
    private ToolbarFragment toolbarFragment;

    /**
     * The active time is the current time minus the date of the statusHisory row with the smallest
     * _id. An empty table shows a fixed zero duration instead.
     */
    private void getHeaderStats(TextView activeFor, TextView dataPoints) {
        SQLiteDatabase db = QuantDB.getQuantDb(this, 0);

        String query = "SELECT _id, date from statusHisory ORDER BY _id ASC  LIMIT 1";
        Cursor cursor = db.rawQuery(query, null);

        if (cursor.moveToFirst()) {
            long minDate = cursor.getLong(1);
            activeFor.setText(getString(R.string.active_for) + " " +
                    Util.millisToDuration(System.currentTimeMillis() - minDate));
        } else {
            activeFor.setText(getString(R.string.active_for) + " 0秒");
        }

        cursor.close();

        // The data-point figure is the total number of rows in detailedAppUsage, across all apps.
        query = "SELECT COUNT(*) as c FROM detailedAppUsage";
        cursor = db.rawQuery(query, null);

        if (cursor.moveToFirst()) {
            dataPoints.setText(cursor.getLong(0) + " " + getString(R.string.data_points));
        } else {
            dataPoints.setText("0");
        }

        cursor.close();
    }

    private void setupNavDrawer() {
        // The drawer header is the NavigationView's first header view.
        getHeaderStats((TextView) mNavView.getHeaderView(0).findViewById(R.id.activeFor),
                (TextView) mNavView.getHeaderView(0).findViewById(R.id.dataPoints));

        // Returns true for the usage-stats and all-apps items and false for feedback and any other
        // item. Only a true result marks the item as selected.
        mNavView.setNavigationItemSelectedListener(new NavigationView
                .OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem menuItem) {
                boolean eventConsumed = true;

                switch (menuItem.getItemId()) {
                    case R.id.usageStats:
                        Intent intent = new Intent(DrawerActivity.this, MainActivity.class);
                        startActivity(intent);
                        break;
                    case R.id.all_apps:
                        intent = new Intent(DrawerActivity.this, AllAppsList.class);
                        startActivity(intent);
                        break;
                    case R.id.send_feedback:
                        intent = new Intent(Intent.ACTION_SENDTO);
                        intent.setData(Uri.parse("mailto:"));
                        intent.putExtra(Intent.EXTRA_EMAIL,
                                new String[] { getResources().getString(R.string.support_email) } );
                        intent.putExtra(Intent.EXTRA_SUBJECT, "Quant Feedback");

                        // The email intent is started only if some app can handle mailto, which
                        // avoids ActivityNotFoundException on devices without a mail client.
                        if (intent.resolveActivity(getPackageManager()) != null) {
                            startActivity(intent);
                        }

                        // falls through so the item is not marked as selected
                    default:
                        eventConsumed = false;
                }

                return eventConsumed;
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The superclass method is called directly, because this class's override would add to
        // drawerFrame, which is still null at this point, and so would do nothing.
        super.setContentView(R.layout.activity_drawer);

        drawerFrame = (FrameLayout) findViewById(R.id.drawer_frame);

        toolbarFragment = (ToolbarFragment)getSupportFragmentManager()
                .findFragmentById(R.id.toolbar);

        Toolbar toolbar = toolbarFragment.getToolbar();
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        mNavView = (NavigationView) findViewById(R.id.left_drawer);
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

        // The save and cancel strings are passed as the toggle's open-drawer and close-drawer
        // descriptions. The two overrides only call through to the superclass.
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout,
                toolbar, R.string.save, R.string.cancel) {
            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);
            }

            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
            }
        };

        // Registering the toggle as the drawer listener makes the toolbar indicator follow the
        // drawer as it opens and closes.
        mDrawerLayout.setDrawerListener(mDrawerToggle);
        // Must run after mNavView is assigned, since it reads the header views and sets the
        // drawer's listener.
        setupNavDrawer();

        coordinatorLayoutView = findViewById(R.id.snackbarPosition);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Syncs the toggle with the drawer's restored open or closed state once creation has
        // finished.
        mDrawerToggle.syncState();
    }

    /**
     * Layouts from subclasses are inflated into drawer_frame, so the drawer and toolbar remain
     * around them. Calls made before drawerFrame is set are ignored.
     */
    @Override
    public void setContentView(int layoutResID) {
        if (drawerFrame != null) {
            LayoutInflater layoutInflater
                    = (LayoutInflater) getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
            // Inflating against drawerFrame without attaching resolves the layout's params, but
            // addView then replaces them with MATCH_PARENT in both directions.
            View contentView = layoutInflater.inflate(layoutResID, drawerFrame, false);
            drawerFrame.addView(contentView, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
        }
    }

    @Override
    public void setContentView(View view) {
        if (drawerFrame != null) {
            drawerFrame.addView(view, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
        }
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        // Unlike the other overloads, this one keeps the caller's layout params.
        if (drawerFrame != null) {
            drawerFrame.addView(view, params);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
        // The toggle gets the new configuration too, so its indicator stays consistent.
        mDrawerToggle.onConfigurationChanged(config);
    }

    @Override
    public void onBackPressed() {
        // Back closes an open drawer first and only leaves the screen when the drawer is already
        // closed.
        if(mDrawerLayout.isDrawerOpen(Gravity.LEFT)) {
            mDrawerLayout.closeDrawer(Gravity.LEFT);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Only valid after onCreate has set toolbarFragment; before that this call throws
     * NullPointerException.
     */
    public void setSpinner(ArrayAdapter adapter, AdapterView.OnItemSelectedListener listener) {
        toolbarFragment.setSpinner(adapter, listener);
    }

    public void hideSpinner() {
        toolbarFragment.hideSpinner();
    }
}
