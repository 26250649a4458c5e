package app.compat;

import androidx.fragment.app.o_2;

/**
 * Adds nothing to its superclass.
 */
public abstract class BaseFragmentActivity extends o_2 {
}
