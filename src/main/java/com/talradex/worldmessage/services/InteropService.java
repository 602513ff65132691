/*
 * Bound service that answers Messenger requests from other apps. A message with what 1 gets a
 * reply with what 2, sent to msg.replyTo. The reply Bundle holds, for each account where
 * hasClientAndXpUrl is true, its number, temporary id, primary IP and HLR address under keys
 * prefixed by the account type name. It also holds a tmsiList of those temporary ids. Accounts are
 * included only when the caller's package signature matches this app's.
 */
package com.talradex.worldmessage.services;

import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import app.billing.Account;

import com.talradex.worldmessage.general.Consts;
import com.talradex.worldmessage.state.WorldMessage;

import java.util.ArrayList;
import java.util.Map;

public class InteropService extends Service {

    /**
     * One Messenger serves every binding; its handler runs on the main thread, where the service
     * is constructed.
     */
    final Messenger messenger = new Messenger(new MessengerHandler());


    @Override
    public IBinder onBind(Intent intent) {
        return messenger.getBinder();
    }

    class MessengerHandler extends Handler { // Handler of incoming messages from clients.
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    try {
                        Message replyMsg = Message.obtain(null, 2, 0, 0);
                        Bundle data = new Bundle();
                        ArrayList<String> tmsiList = new ArrayList<>();
                        // Only an app signed with this app's key (a companion app) is given the accounts.
                        String[] callers = getPackageManager().getPackagesForUid(msg.sendingUid);
                        // callers is null when the uid has no packages, which leaves the flag
                        // false and the reply with only an empty tmsiList.
                        boolean trusted = callers != null && getPackageManager().checkSignatures(callers[0], getPackageName()) == PackageManager.SIGNATURE_MATCH;
                        // add our accounts to the bundle if they are ready, otherwise don't give access to them
                        for(Map.Entry<Consts.AccountType, Account> entry: WorldMessage.getInstance().getAccountMap().entrySet()){
                            if(trusted && entry.getValue().hasClientAndXpUrl()){
                                tmsiList.add(entry.getValue().getTemporaryId());
                                // Keys look like "Personal_mobileNumber" or "Business_tmsi", taken
                                // from the AccountType enum name.
                                data.putString(entry.getValue().getAccountType().name()+"_mobileNumber",entry.getValue().getPhoneNumber());
                                data.putString(entry.getValue().getAccountType().name()+"_tmsi",entry.getValue().getTemporaryId());
                                data.putString(entry.getValue().getAccountType().name()+"_imsi", entry.getValue().getPrimaryIp());
                                data.putString(entry.getValue().getAccountType().name()+"_hlr", entry.getValue().getHlrAddress());
                            }
                        }
                        data.putStringArrayList("tmsiList",tmsiList);
                        replyMsg.setData(data);
                        // A RemoteException from a dead client is only printed, so that client
                        // gets no reply.
                        msg.replyTo.send(replyMsg);
                    } catch (RemoteException e) { e.printStackTrace(); }
                    break;
                default:
                    super.handleMessage(msg);
            }
        }
    }
}
