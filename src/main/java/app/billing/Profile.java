/*
 * Thin view over an Account. The alias is read fresh on each call, so a change of the selected
 * identity shows at once, and the credit is written straight into the account's balance.
 */
package app.billing;

import app.model.Identity;

/**
 * What the chats need of an account: the alias and installation id a new chat is sent from (the
 * selected identity's short identifier, else the account's phone number) and the credit, kept as
 * the account's balance.
 */
public class Profile {
    private final Account account;

    Profile(Account account) {
        this.account = account;
    }

    public String getAlias() {
        Identity entry = account.getSelectedEntry();
        return entry != null ? entry.getShortIdentifier() : account.getPhoneNumber();
    }

    public String getInstallationId() {
        return getAlias();
    }

    public void setCredit(float credit) {
        account.getBalance().setBalance(credit);
    }
}
