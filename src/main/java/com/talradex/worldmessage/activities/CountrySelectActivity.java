/*
 * Base activity for country selection that owns an in-app billing checkout and a deferred message
 * handler. onCreate starts the checkout when Play Services and an in-app manager both exist, then
 * hands it with the pending inventory request to the sync manager. getHelper starts one lazily if
 * none exists, and onDestroy stops it. Handler messages 1 and 2 add a lease fragment to
 * R.id.container, but only when the activity is a LeaseActivity.
 */
package com.talradex.worldmessage.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import app.account.LeaseFragment;
import app.model.Country;
import app.support.DeferredHandler;

import com.talradex.worldmessage.R;
import com.talradex.worldmessage.state.WorldMessage;

import org.solovyev.android.checkout.ActivityCheckout;
import org.solovyev.android.checkout.Checkout;
import org.solovyev.android.checkout.Inventory;

public class CountrySelectActivity extends BaseActivity {
    /**
     * Null until a checkout is started; onActivityResult forwards to it only when set, and
     * onDestroy stops and clears it.
     */
    private ActivityCheckout helper;
    protected static class MainHandler extends DeferredHandler {

        @Override
        protected final void processMessage(Message msg){
            // The handler reaches its activity through the inherited activity field, which may be
            // null when no activity is attached; the message is then dropped.
            final CountrySelectActivity masterActivity = (CountrySelectActivity)this.activity;
            if(masterActivity==null)
                return;

            switch(msg.what){
                // Message 1 must carry a Country in obj; a null or non-Country obj is ignored,
                // otherwise a country-level lease fragment is shown.
                case 1:
                    if(masterActivity instanceof LeaseActivity){
                        Object tempObj = msg.obj;
                        if(tempObj!=null && tempObj instanceof Country){
                            final Country country = (Country)tempObj;
                            LeaseFragment fragment;
                            fragment = new LeaseFragment(LeaseFragment.LeaseLevel.COUNTRY,country,null,true);
                            fragment.setRetainInstance(false);
                            masterActivity.addFragment(fragment, R.id.container,false);
                        }
                    }
                    break;
                // Message 2 needs no payload and adds a default LeaseFragment.
                case 2:
                    if(masterActivity instanceof LeaseActivity){
                        LeaseFragment fragment;
                        fragment = new LeaseFragment();
                        fragment.setRetainInstance(false);
                        masterActivity.addFragment(fragment, R.id.container,false);
                    }
                    break;
                default:
                    break;
            }
        }
    }
    private boolean started = false;
    /**
     * Always adds rather than replaces, so repeated messages stack fragments in the same
     * container.
     */
    protected final void addFragment(Fragment newFragment, int containerId, boolean retain){
        newFragment.setRetainInstance(retain);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.add(containerId, newFragment);
        transaction.commit();
    }

    @Override
    protected DeferredHandler createHandler() {
        return new MainHandler();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(helper!=null){
            helper.onActivityResult(requestCode,resultCode, data);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without Play Services no checkout is created here and an error is shown instead.
        if(WorldMessage.getInstance().isPlayServicesAvailable()){
            if(WorldMessage.getInstance().getInAppManager()!=null){
                helper = Checkout.forActivity(this, WorldMessage.getInstance().getNetworkManager());
                helper.start();
                // get the inventory request
                Inventory.Request result = WorldMessage.getInstance().getBillingResult();
                // pass the checkout and the request to the sync manager
                WorldMessage.getInstance().getSyncManager().loadInventory(helper, result);
            }
        } else {
            WorldMessage.getInstance().showPlayServicesError();
        }

    }

    @Override
    protected void onDestroy() {
        if(helper !=null){
            helper.stop();
            helper =null;
        }
        super.onDestroy();
    }

    /**
     * Unlike onCreate, it does not check Play Services and loads no inventory; it returns null
     * while no in-app manager exists.
     */
    public ActivityCheckout getHelper (){

        if(helper ==null){
            if(WorldMessage.getInstance().getInAppManager()!=null) {
                helper = Checkout.forActivity(this, WorldMessage.getInstance().getNetworkManager());
                helper.start();
            }
        }
        return helper;
    }
}
