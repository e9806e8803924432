/*
 * Looks up device accounts of type "com.google" through an AccountManager and picks one out by
 * name; findAccount queries the manager afresh on each call through getGoogleAccounts.
 */
package app.account;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import util.NullChecks;

public final class AccountFinder {
    private final AccountManager manager;

    public AccountFinder(AccountManager accountManager) {
        this.manager = NullChecks.checkNotNull(accountManager);
    }

    public AccountFinder(Context context) {
        this(AccountManager.get(context));
    }

    /**
     * Returns the first account whose name matches exactly and case-sensitively; a null name or no
     * match gives null.
     */
    public Account findAccount(String name) {
        if (name != null) {
            for (Account googleAccount : getGoogleAccounts()) {
                if (name.equals(googleAccount.name)) {
                    return googleAccount;
                }
            }
        }
        return null;
    }

    public Account[] getGoogleAccounts() {
        return this.manager.getAccountsByType("com.google");
    }
}
