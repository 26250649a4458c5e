/*
 * Abstract DialogFragment base with no members of its own.
 */
package app.compat;

import androidx.fragment.app.DialogFragment;

public abstract class BaseFragmentActivity extends DialogFragment {
}
