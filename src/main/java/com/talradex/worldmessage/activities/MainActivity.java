/*
 * Hosts the main two-tab screen (contacts and chats) once the personal account is configured, and
 * sends the user to sign-up first when it is not. The base-class data callbacks and the sign-up
 * result all lead to showContent, which builds the toolbar, pager, tabs, FAB and drawer only while
 * pagerAdapter is still null. It then shows the one-time tooltip and registers each eligible
 * account with the server. The flags signUpStarted and syncStarted stop sign-up from launching
 * twice and skip that registration after onActivityResult has already done it, while onResume
 * recolours the bars for the online or offline session.
 */
package com.talradex.worldmessage.activities;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import app.account.ChatsFragment;
import app.account.ContactSelectFragment;
import app.account.InteractionFragment;
import app.billing.Account;
import app.device.api.ApiRequest;
import app.device.api.DeviceRegisterRequest;
import app.support.Preferences;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.tabs.TabLayout;
import com.mikepenz.materialdrawer.Drawer;
import com.mikepenz.materialdrawer.DrawerBuilder;
import com.mikepenz.materialdrawer.model.PrimaryDrawerItem;
import com.talradex.worldmessage.R;
import com.talradex.worldmessage.general.Consts;
import com.talradex.worldmessage.state.WorldMessage;

import it.sephiroth.android.library.tooltip.Tooltip;

import java.util.Map;

public class MainActivity extends CurrentActivity implements InteractionFragment.Listener
{
    // Fields
    private Drawer drawer = null;
    private MainPagerAdapter pagerAdapter;
    private ViewPager viewPager;
    /**
     * Set true only in the re-registration callback in onActivityResult, so the showContent call
     * made there skips the per-account registration loop; onActivityResult clears it first.
     */
    private boolean syncStarted = false;
    /**
     * Set once sign-up is launched, so later showContent calls build the UI instead of launching
     * SignUpActivity again, even if the account is still unconfigured.
     */
    private boolean signUpStarted = false;
    /**
     * Created with the activity, registered in onResume and unregistered in onPause; the two calls
     * must stay paired, or unregisterReceiver throws for a receiver that is not registered.
     */
    private BroadcastReceiver connectivityReceiver = new ConnectivityReceiver(this);

    // Methods
    private void setupDrawer(Toolbar toolbar)
    {
        // Build navigation drawer.
        drawer = new DrawerBuilder()
                .withActivity(this)
                .withToolbar(toolbar)
                .addDrawerItems(
                    new PrimaryDrawerItem().withName(R.string.drawer_manage_account)
                            .withIcon(R.drawable.drawer_manage_account)
                            .withIdentifier(0)
                            .withSelectable(false),
                    new PrimaryDrawerItem().withName(R.string.drawer_legal)
                            .withIcon(R.drawable.drawer_legal)
                            .withIdentifier(1)
                            .withSelectable(false),
                    new PrimaryDrawerItem().withName(getString(R.string.clear_all_chats))
                            .withIcon(R.drawable.ic_delete_sweep_black_48dp)
                            .withIdentifier(2).withSelectable(false),
                    new PrimaryDrawerItem().withName("Tutorial")
                            .withIcon(R.drawable.ic_check_circle_black_48dp)
                            .withIdentifier(3).withSelectable(false)
                )
                .withOnDrawerItemClickListener((view, position, drawerItem) -> {

                    // Define intent based on drawer item selected.
                    Intent intent = null;
                    // The switch uses the clicked position, not the identifier; the two match only
                    // while the items keep the order in which they are added. Position 2 clears
                    // the local database at once and toasts the deleted count instead of opening a
                    // screen.
                    switch (position) {
                        case 0:
                            intent = new Intent(MainActivity.this, AccountActivity.class);
                            break;
                        case 1:
                            intent = new Intent(MainActivity.this, LegalActivity.class);
                            break;
                        case 2: {
                            int number = WorldMessage.getInstance().clearLocalDatabase();
                            Toast.makeText(MainActivity.this, getString(R.string.deleted) + number + getString(R.string.items), Toast.LENGTH_LONG).show();
                            break;
                        }
                        case 3: {
                            intent = new Intent(MainActivity.this, TutorialActivity.class);
                            break;
                        }
                    }
                    if (null != intent) startActivity(intent);

                    // Returning false leaves the click unconsumed, so the drawer carries on with
                    // its default handling.
                    return false;
                })
                .build();
        // No item has identifier -1, so nothing is shown as selected.
        drawer.setSelection(-1L);

    }

    private void showContent()
    {

        // If primary account isn't configured...
        if (!signUpStarted && !WorldMessage.getInstance().getPersonalAccount()
                                                          .hasClientAndXpUrl())
        {
            // Show sign-up activity.
            signUpStarted = true;
            // Request code 1 is matched in onActivityResult, where result code 101 means setup
            // finished.
            Intent intent = new Intent(this, SignUpActivity.class);
            startActivityForResult(intent, 1);
        }
        else
        {
            // Configure UI.
            if (pagerAdapter == null)
            {
                // pagerAdapter doubles as the built-UI marker: this block runs once, and the null
                // checks in onDataAvailable and onDataRefreshed rely on it being set here.
                setContentView(R.layout.activity_main);

                // Set up toolbar.
                Toolbar toolbarMain = findViewById(R.id.toolbar);
                setSupportActionBar(toolbarMain);

                // Set up content pager.
                pagerAdapter = new MainPagerAdapter(getFragmentManager());
                viewPager = findViewById(R.id.container);
                viewPager.setAdapter(pagerAdapter);

                // Set up content tabs.
                TabLayout tabLayout = findViewById(R.id.tabs);
                tabLayout.setupWithViewPager(viewPager);
                // getCount is 2, and ViewPager clamps an index past the end to the last page, so
                // the pager opens on position 1, the chats tab.
                viewPager.setCurrentItem(pagerAdapter.getCount());

                // Set up page change listener.
                viewPager.addOnPageChangeListener(new PageChangeListener(this));

                // Configure FAB.
                updateFab();

                // Configure drawer.
                setupDrawer(toolbarMain);
            }

            // Show tooltip.
            showTooltip();

            //Registering the device with the server
            if (!syncStarted)
            {
                // Each active account is registered unless it is a Business account with no
                // secret; for example, a Business account without a secret is skipped, and one
                // with a secret is sent. A success response goes to onAccountUpdated, and other
                // result codes are dropped here.
                for (Map.Entry<Consts.AccountType, Account> entry : WorldMessage.getInstance()
                        .getActiveAccounts()
                        .entrySet())
                {
                    if (!(entry.getValue().getAccountType() == Consts.AccountType.Business &&
                               !entry.getValue().hasSecret()))
                    {
                        new DeviceRegisterRequest(entry.getValue(),
                                (resultCode, response) -> {
                                    if (resultCode.equals(ApiRequest.ResultCode.Success))
                                    {
                                        WorldMessage.getInstance().onAccountUpdated(response);
                                    }
                                });
                    }
                }
            }
        }
    }

    /**
     * Sets the FAB icon and action from the current page: page 0 opens the system insert-contact
     * screen, and page 1 opens ContactSelectActivity. Any other page returns early and leaves the
     * FAB as it was. Until showContent sets activity_main, the FAB or pager is null and the method
     * does nothing, which makes the call from onResume harmless before then.
     */
    final void updateFab()
    {
        FloatingActionButton fab = findViewById(R.id.fab);
        if (viewPager != null && fab != null)
        {
            View.OnClickListener clickListener = null;
            switch (viewPager.getCurrentItem())
            {
                case 0:
                    fab.setVisibility(View.VISIBLE);
                    fab.setImageResource(R.drawable.ic_contacts);
                    clickListener = view -> {

                        // The listener reads viewPager at click time, so it is checked again here.
                        if (viewPager != null)
                        {
                            // Show contacts activity.
                            Intent manageContacts = new Intent(Intent.ACTION_INSERT,
                                    ContactsContract.Contacts.CONTENT_URI);
                            startActivity(manageContacts);
                        }
                    };
                    break;

                case 1:
                    fab.setVisibility(View.VISIBLE);
                    fab.setImageResource(R.drawable.ic_new_chat);
                    clickListener = view -> {

                        if (viewPager != null)
                        {
                            // Show contact select activity.
                            Intent selectContact = new Intent(MainActivity.this,
                                    ContactSelectActivity.class);
                            startActivity(selectContact);
                        }
                    };
                    break;

                default:
                    return;
            }
            fab.setOnClickListener(clickListener);
        }
    }


    /**
     * Both data callbacks build the UI only once; later data leaves an existing pager as it is.
     */
    @Override
    protected void onDataAvailable()
    {

        // Display content UI.
        if (pagerAdapter == null)
        {
            showContent();
        }
    }

    @Override
    protected void onDataRefreshed()
    {

        // Display the content UI if it hasn't been set up yet.
        if (pagerAdapter == null)
        {
            showContent();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // Obtain device registration.
        syncStarted = false;
        // Only request code 1, the sign-up launch, is handled. A result other than 101, including
        // a cancel, registers the personal account and still shows the content; this works because
        // signUpStarted stays true.
        if (requestCode == 1)
        {
            // Did the user successfully complete account setup?
            if (resultCode == 101)
            {

                // Yes - display content UI.
                showContent();
            }
            else
            {
                // No - re-register the device.
                new DeviceRegisterRequest(WorldMessage.getInstance()
                        .getPersonalAccount(), (registerResult, response) -> {

                    // Note that a sync has been performed to avoid a re-entrant
                    // registration request.
                    syncStarted = true;

                    // If the registration request succeeded, update the account
                    // with the response.
                    if (registerResult.equals(ApiRequest.ResultCode.Success))
                    {
                        // Only a successful registration updates the account; the content is shown
                        // either way, after syncStarted has been set.
                        WorldMessage.getInstance().onAccountUpdated(response);
                    }

                    // Display content UI.
                    showContent();
                });
            }
        }
    }

    // Overrides
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // The layout is not set here; showContent sets it once data is available.
        super.onCreate(savedInstanceState);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        // The mode_switch item comes from menu_main but is always hidden on this screen.
        MenuItem mode = menu.findItem(R.id.mode_switch);
        mode.setVisible(false);
        return true;
    }

    @Override
    public void onPause()
    {
        unregisterReceiver(connectivityReceiver);
        super.onPause();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        applyThemeColors();
        updateFab();
        // Connectivity broadcasts are received only while the activity is in the foreground.
        registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        // Once location is granted (asked at sign-up), this stores the device's country for the
        // LOCAL lease; it runs at most every 6 h.
        WorldMessage.getInstance().refreshLocationCountry();
    }

    @Override
    public void onStart()
    {
        super.onStart();
        requestData(true);
    }

    public void showTooltip()
    {
        // The toolbar exists only after showContent has set activity_main, so before that the
        // tooltip is skipped.
        if (findViewById(R.id.toolbar) != null) {
            //check if we already showed the tooltip
            if (!WorldMessage.getInstance()
                    .getPreferences()
                    .getBoolean("ttwel", false))
            {
                // Shown at most once, because the "ttwel" preference is set after the first
                // showing; that first time also starts TutorialActivity right after the tooltip.
                Tooltip.Builder builder =
                    new Tooltip.Builder(101);
                builder.anchor(findViewById(R.id.toolbar), Tooltip.Gravity.CENTER);

                Tooltip.ClosePolicy config = new Tooltip.ClosePolicy();
                config.insidePolicy(true, false);
                config.outsidePolicy(true, false);
                // The close policy takes a 10000 ms timeout together with the inside and outside
                // touch policies set above.
                builder.closePolicy(config, 10000L);

                builder.activateDelay(1000L);
                // The show delay comes from the app state, unlike the fixed 1000 ms activate delay
                // above.
                builder.showDelay(WorldMessage.getInstance().nextTooltipDelay());
                builder.text(getString(R.string.tool_tip_burger));

                builder.withStyleId(R.style.ToolTipBackGroundWhite);

                builder.maxWidth(800);
                builder.withArrow(true);
                builder.withOverlay(true);
                builder.floatingAnimation(Tooltip.AnimationBuilder.DEFAULT);
                builder.build();
                Tooltip.make(this, builder).show();
                this.startActivity(new Intent(this, TutorialActivity.class));
                //avoid future tooltip shows
                WorldMessage.getInstance()
                        .getPreferences()
                        .putBoolean("ttwel", true, Preferences.CommitMode.Apply);
            }
        }
    }

    /**
     * Posts to the UI thread, so it can be called from any thread, and does nothing until the
     * personal account is configured. It uses primary and primary_dark while the XMPP session is
     * online, and offline and offline_dark otherwise. These colour the toolbar, the FAB tint and
     * ripple, and on Lollipop and later the status and navigation bars.
     */
    public void applyThemeColors()
    {
        runOnUiThread(() -> {
            if (WorldMessage.getInstance().getPersonalAccount().hasClientAndXpUrl()) {
                int primary = R.color.primary;
                int dark = R.color.primary_dark;
                if (!WorldMessage.getInstance().getXmppSession().isOnline()) {
                    primary = R.color.offline;
                    dark = R.color.offline_dark;
                }

                Toolbar toolbar = findViewById(R.id.toolbar);
                if (toolbar != null)
                {
                    toolbar.setBackgroundColor(ContextCompat.getColor(this, primary));
                }

                FloatingActionButton fab = findViewById(R.id.fab);
                if (fab != null)
                {
                    fab.setBackgroundTintList(ColorStateList.valueOf(
                            ContextCompat.getColor(this, primary)));
                    fab.setRippleColor(ContextCompat.getColor(this, dark));
                }

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    Window window = getWindow();
                    // The status bar colour takes effect only with the translucent flag cleared
                    // and system-bar background drawing enabled.
                    window.clearFlags(
                            WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                    window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                    window.setStatusBarColor(ContextCompat.getColor(this, primary));
                    window.setNavigationBarColor(ContextCompat.getColor(this, primary));
                }
            }
        });
    }

    // Classes
    public class MainPagerAdapter extends androidx.legacy.app.FragmentPagerAdapter
    {
        // Constructors
        public MainPagerAdapter(FragmentManager fragmentManager)
        {
            super(fragmentManager);
        }

        // Overrides
        @Override
        public int getCount()
        {
            // Two pages; getPageTitle and getItem cover exactly positions 0 and 1.
            return 2;
        }

        @Override
        public CharSequence getPageTitle(int position)
        {
            switch (position)
            {
                case 0:
                    return getString(R.string.tab_contacts);

                case 1:
                    return getString(R.string.tab_chats);

                default:
                    return null;
            }
        }

        @Override
        public Fragment getItem(int position)
        {
            // The adapter calls this only when it has no fragment for the position yet, so each
            // call builds a new instance.
            switch (position)
            {
                case 0:
                    return ContactSelectFragment.newInstance(false);

                case 1:
                    return ChatsFragment.newInstance();

                default:
                    return null;
            }
        }

        // Fields
        private int selectedPosition = -1;

    }
}
