package app.ui;

import android.view.View;

// Click listener that does nothing.
public final class NoOpClickListener implements View.OnClickListener {

    public NoOpClickListener() {
    }

    @Override
    public final void onClick(final View view) {
    }
}
