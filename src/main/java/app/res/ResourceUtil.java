package app.res;

import androidx.core.content.ContextCompat;

/**
 * The app's name for the ContextCompat helpers (getColor, getDrawable, checkSelfPermission,
 * startActivity): every caller in the tree reaches them through this class.
 */
public class ResourceUtil extends ContextCompat {
}
