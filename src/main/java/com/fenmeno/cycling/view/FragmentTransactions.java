package com.fenmeno.cycling.view;

import android.app.FragmentManager;
import android.app.FragmentTransaction;

/**
 * Commits the older views' fragment transactions: a normal commit while the manager may still
 * change its state, and one that allows state loss once the state is saved, where commit() would
 * throw.
 */
final class FragmentTransactions {

    private FragmentTransactions() {
    }

    static void commit(FragmentManager fragmentManager, FragmentTransaction transaction) {
        if (fragmentManager.isStateSaved()) {
            transaction.commitAllowingStateLoss();
        } else {
            transaction.commit();
        }
    }
}
