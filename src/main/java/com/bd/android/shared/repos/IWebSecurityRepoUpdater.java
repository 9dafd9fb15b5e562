package com.bd.android.shared.repos;

/**
 * Web protection repo updater.
 **/
public interface IWebSecurityRepoUpdater {

    /**
     * enabled is the new web protection state to be stored.
     */
    void updateStatus(boolean enabled);
}
