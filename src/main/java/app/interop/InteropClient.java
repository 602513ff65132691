/*
 * Connects this app to two companion interop services by binding and starting each with one shared
 * ServiceConnection, then handles their replies in ReplyHandler. Once a service connects,
 * InteropConnection stores its Messenger in serviceMessenger, wraps a new ReplyHandler in
 * replyMessenger and sends message 1 with that reply address. Reply 2 carries a Bundle that sets
 * pending items, fills the personal account if it has no user reference and, when the account map
 * has none, creates a business account and registers it through DeviceRegisterRequest. Both
 * bindings share the connection, so the two messenger fields hold whichever service connected
 * last.
 */
package app.interop;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;

import app.billing.Account;
import app.device.api.ApiRequest;
import app.device.api.DeviceRegisterRequest;
import api.response.SignInResponse;

import com.talradex.worldmessage.general.Consts;
import com.talradex.worldmessage.state.WorldMessage;

/**
 * Binds to the interop services of the companion phone and Wi-Fi apps and handles
 * their replies.
 */
public class InteropClient {
    /**
     * Context used to bind and start the services.
     */
    private Context context = null;
    /**
     * Messenger of the connected interop service.
     */
    Messenger serviceMessenger = null;
    /**
     * Reply Messenger instance.
     */
    Messenger replyMessenger = null;
    /**
     * Service connection object for messenger connection with service.
     */
    private ServiceConnection serviceConnection = new InteropConnection(this);
    /**
     * Constructor.
     * @param context Context used to bind the services.
     */
    public InteropClient(Context context) {
        // The context is stored before binding because bindServices and startService both read it,
        // so constructing the client is enough to open both connections.
        this.context = context;
        bindServices();
    }
    /**
     * Bind and start both interop services.
     */
    private void bindServices() {
        // bindService needs an explicit intent on API 21 and later, so the package is set, and
        // BIND_AUTO_CREATE creates the service if it is not already running.
        Intent intent = new Intent("com.talradex.worldphone.interop");
        intent.setPackage("com.talradex.worldphone");
        context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        startService(intent);
        Intent wifiIntent = new Intent("com.talradex.worldwifi.interop");
        wifiIntent.setPackage("com.talradex.worldwifi");
        // The same serviceConnection is reused here, so when the second service connects it
        // replaces serviceMessenger and replyMessenger set for the first.
        context.bindService(wifiIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        startService(wifiIntent);
    }

    /**
     * From API 26 a background app must start services with startForegroundService. The service
     * is both bound and started, so it keeps running after unbinding. From API 31 a start from the
     * background is refused with an IllegalStateException; the binding alone still gets the reply.
     */
    private void startService(Intent intent) {
        // The exception is caught here so that a refused start of the first service does not abort
        // bindServices before the second service is bound.
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intent);
            } else {
                context.startService(intent);
            }
        } catch (IllegalStateException e) {
        }
    }

    /**
     * Messenger handler for service replies.
     */
    class ReplyHandler extends Handler {
        /**
         * Handle messages from service.
         * @param msg the Message object.
         */
        @Override
        public void handleMessage(Message msg)
        {
            // msg.what selects the kind of reply; only 1 and 2 are handled here.
            switch (msg.what) {
                case 1:
                    // Reply to the registration message; nothing to do.
                    break;
                // Bundle keys are the account type's enum name plus a suffix, so the personal
                // number is read from "Personal_mobileNumber" and the business temporary id from
                // "Business_tmsi".
                case 2:
                    if (msg.getData() != null) {
                        Bundle data = msg.getData();
                        if (data.containsKey("tmsiList")) {
                            // The list is passed on only when the key is present; a reply without
                            // it leaves the pending items untouched.
                            WorldMessage.getInstance().setPendingItems(data.getStringArrayList("tmsiList"));
                        }
                        // Read outside the personal block because it is reused below as the
                        // business username; it stays empty when the key is absent.
                        String mobileNumber = "";
                        if (data.containsKey(Consts.AccountType.Personal.name() + "_mobileNumber")) {
                            mobileNumber = data.getString(Consts.AccountType.Personal.name() + "_mobileNumber");
                        }
                        // Personal fields are written only while the personal account has no user
                        // reference, so a reply never overwrites an account that already has one.
                        if (WorldMessage.getInstance().getPersonalAccount().getUserReference() == null || WorldMessage.getInstance().getPersonalAccount().getUserReference().isEmpty()) {
                            if (data.containsKey(Consts.AccountType.Personal.name() + "_mobileNumber")) {
                                WorldMessage.getInstance().getPersonalAccount().setPhoneNumber(data.getString(Consts.AccountType.Personal.name() + "_mobileNumber"));
                            }
                            if (data.containsKey(Consts.AccountType.Personal.name() + "_tmsi")) {
                                WorldMessage.getInstance().getPersonalAccount().setTemporaryId(data.getString(Consts.AccountType.Personal.name() + "_tmsi"));
                            }
                            if (data.containsKey(Consts.AccountType.Personal.name() + "_imsi")) {
                                WorldMessage.getInstance().getPersonalAccount().setPrimaryIp(data.getString(Consts.AccountType.Personal.name() + "_imsi"));
                            }
                            if (data.containsKey(Consts.AccountType.Personal.name() + "_hlr")) {
                                WorldMessage.getInstance().getPersonalAccount().setHlrAddress(data.getString(Consts.AccountType.Personal.name() + "_hlr"));
                            }
                        }
                        // A business account is built only when the map has none and the reply
                        // carries a business temporary id, so a later reply with the same data
                        // creates no second account.
                        if (!WorldMessage.getInstance().getAccountMap().containsKey(Consts.AccountType.Business) && data.containsKey(Consts.AccountType.Business.name() + "_tmsi")) {
                            Account account = new Account(Consts.AccountType.Business);
                            account.setTemporaryId(data.getString(Consts.AccountType.Business.name() + "_tmsi"));
                            // Missing business keys default to empty strings, and the rest URL
                            // falls back to the personal account's.
                            account.setPrimaryIp(data.getString(Consts.AccountType.Business.name() + "_imsi", ""));
                            account.setHlrAddress(data.getString(Consts.AccountType.Business.name() + "_hlr", ""));
                            account.setPhoneNumber(data.getString(Consts.AccountType.Business.name() + "_mobileNumber", ""));
                            account.setRestUrl(data.getString(Consts.AccountType.Business.name() + "_serverIp", WorldMessage.getInstance().getPersonalAccount().getRestUrl()));
                            // The username prefers the personal mobile number; without one it is
                            // the part of the personal user reference before "@", e.g.
                            // "5551234@host" gives "5551234". A null reference throws inside the
                            // try and leaves username null.
                            String username = mobileNumber;
                            if (username == null || username.isEmpty()) {
                                try {
                                    username = WorldMessage.getInstance().getPersonalAccount().getUserReference().split("@")[0];
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    username = null;
                                }
                            }
                            // The account is in the map before registration starts, so it stays
                            // there while the request is pending and if it fails.
                            WorldMessage.getInstance().getAccountMap().put(Consts.AccountType.Business, account);
                            if (username != null && !username.isEmpty()) {
                                // The username is set as the account secret before the
                                // registration request is built from the account.
                                account.setSecret(username);
                                // On success the sign-in response supplies the URLs, password,
                                // address and identities, then WorldMessage is notified; any other
                                // result code leaves those fields unset and sends no update.
                                new DeviceRegisterRequest(account, (resultCode, response) -> {
                                    if (resultCode == ApiRequest.ResultCode.Success) {
                                        SignInResponse signInResponse = (SignInResponse) response;
                                        account.setClientUrl(signInResponse.getClerkUrl());
                                        account.setXpUrl(signInResponse.getXmppUrl());
                                        account.setPassword(signInResponse.getPersonalPassword());
                                        account.setUserReference(signInResponse.getPersonalAddress());
                                        account.setEntries(signInResponse.getIdentities());
                                        WorldMessage.getInstance().onAccountUpdated(response);

                                    }
                                });
                            } else {
                                // With no username there is nothing to register, so the account is
                                // marked initialized at once.
                                account.initialized = true;
                            }
                        }
                    }
                    break;
                default:
                    // Any other code goes to the base Handler.
                    super.handleMessage(msg);
            }
        }
    }
}
