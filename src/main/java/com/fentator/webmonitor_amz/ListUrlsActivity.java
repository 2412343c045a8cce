/*
 * Main screen listing monitored URLs in a one-page pager, with search filtering and a play/pause
 * toggle for checking. Each resume and each permission result tests permissions again, and only
 * when they are granted does it start the checker service and show polls. The search view sends
 * every query change and submit to the single list fragment held by the pager adapter. The toggle
 * flips the checking setting and then restarts the service.
 */
package com.fentator.webmonitor_amz;

import android.os.Bundle;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.Toast;

import co.com.fentator.commons.utils.GuiUtils;
import co.com.fentator.commons.utils.LogUtils;
import co.com.fentator.commons.permissions.PermissionHelper;
import co.com.fentator.commons.polls.PollsManager;

import com.fentator.webmonitor_amz.fragments.UrlListFragment;
import com.fentator.webmonitor_amz.utils.AppSettings;
import com.fentator.webmonitor_amz.services.CheckerService;

public class ListUrlsActivity extends AppCompatActivity {
    private static String TAG = "ListUrlsActivity";
    private PagerAdapter pagerAdapter;
    /**
     * Default handler that was in place when this instance was built; the handler below hands
     * every exception on to it, and onDestroy puts it back.
     */
    private final Thread.UncaughtExceptionHandler previousHandler;

    public ListUrlsActivity() {
        previousHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(uncaughtHandler);
    }

    public Thread.UncaughtExceptionHandler uncaughtHandler = new Thread.UncaughtExceptionHandler() {
        @Override
        public void uncaughtException(Thread thread, Throwable throwable) {
            LogUtils.logError(TAG, "Uncaugth exception in activity.", throwable);
            GuiUtils.shareErrorLog(ListUrlsActivity.this);
            finish();
            if (previousHandler != null) {
                previousHandler.uncaughtException(thread, throwable);
            }
        }
    };

    /**
     * Puts the previous default handler back, unless a later screen has replaced this one's, so
     * that the process no longer holds this destroyed screen.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (Thread.getDefaultUncaughtExceptionHandler() == uncaughtHandler) {
            Thread.setDefaultUncaughtExceptionHandler(previousHandler);
        }
    }

    /**
     * Needs permission codes 0 and 1. Without them neither the service nor the polls start, and
     * the attempt repeats on the next resume or permission result.
     */
    private void startServicesIfPermitted() {
        boolean hasPermissions = PermissionHelper.requestPermissions(this, new int[]{0, 1});
        if (hasPermissions) {
            CheckerService.startService(this);
            PollsManager.validateAndShowPolls(this);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // A cancelled request (empty results) asks nothing; the next resume asks again. Otherwise
        // the grant results are ignored and the permissions are tested again.
        if (grantResults.length > 0) {
            startServicesIfPermitted();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        LogUtils.debug(TAG, "onCreate");
        setTitle(getString(R.string.list_urls_title));
        super.onCreate(savedInstanceState);
        setContentView(R.layout.list_urls_activity);

        pagerAdapter = new PagerAdapter(getSupportFragmentManager());
        ViewPager mViewPager = (ViewPager) findViewById(R.id.container);
        mViewPager.setAdapter(pagerAdapter);
    }

    @Override
    protected void onResume() {
        LogUtils.debug(TAG, "onResume");
        super.onResume();
        startServicesIfPermitted();
    }

    /**
     * Sets the icon and title from the current setting. It also shows a toast on every call, so
     * one appears whenever the menu is built.
     */
    private void updatePlayPauseItem(final MenuItem item) {
        if (item == null) {
            return;
        }
        AppSettings settings = AppSettings.getInstance();
        item.setIcon(settings.isCheckingEnabled() ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
        item.setTitle(getResources().getString(settings.isCheckingEnabled() ? R.string.pause_label : R.string.play_label));
        Toast.makeText(this, getResources().getString(settings.isCheckingEnabled() ? R.string.checking_enabled_message : R.string.checking_disabled_message), Toast.LENGTH_LONG).show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        LogUtils.debug(TAG, "onCreateOptionsMenu");
        getMenuInflater().inflate(R.menu.menu_checker, menu);

        MenuItem playPauseItem = menu.findItem(R.id.play_pause_check);
        updatePlayPauseItem(playPauseItem);

        // Typing and submitting both filter the same fragment instance the adapter holds.
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.action_search));
        searchView.setOnQueryTextListener(
            new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextChange(String newText) {
                    LogUtils.debug(TAG, "onQueryTextChange "+newText);
                    pagerAdapter.fragment.filter(newText);
                    return true;
                }

                @Override
                public boolean onQueryTextSubmit(String query) {
                    LogUtils.debug(TAG, "onQueryTextSubmit "+query);
                    pagerAdapter.fragment.filter(query);
                    return true;
                }
            }
        );

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        LogUtils.debug(TAG, "onOptionsItemSelected");

        int id = item.getItemId();

        switch (id) {
            case R.id.play_pause_check:
                // Flips the setting, then stops and starts the service so it runs with the new
                // state.
                AppSettings settings = AppSettings.getInstance();
                settings.setCheckingEnabled(!settings.isCheckingEnabled());
                CheckerService.stopService(this);
                CheckerService.startService(this);
                updatePlayPauseItem(item);
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * A {@link FragmentPagerAdapter} that serves the single URL list fragment.
     */
    private class PagerAdapter extends FragmentPagerAdapter {
        /**
         * Created once in the constructor and returned for every position. After a configuration
         * change the fragment manager restores the earlier fragment instead, so instantiateItem
         * keeps whichever one is shown, which lets the search listener reach it directly.
         */
        UrlListFragment fragment;
        public PagerAdapter(FragmentManager fm) {
            super(fm);
            this.fragment = UrlListFragment.newInstance();
        }

        @Override
        public Fragment getItem(int position) {
            return fragment;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            fragment = (UrlListFragment) super.instantiateItem(container, position);
            return fragment;
        }

        @Override
        public int getCount() {
            // Always one page.
            return 1;
        }
    }
}
