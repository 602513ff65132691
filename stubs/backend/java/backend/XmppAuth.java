// Part of the stand-in for the app's servers (test backend, not shipped with the app).
package backend;

/**
 * Login check the XMPP server asks the backend: username = the account's personal-username
 * (the mobile, e.g. "+61412345678", without domain; digits without '+' match too), password = the
 * personal-password the device got in its E1 reply.
 */
public interface XmppAuth {
    boolean check(String username, String password);
}
