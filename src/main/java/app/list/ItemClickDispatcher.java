package app.list;

import android.view.View;
import android.widget.AdapterView;

import app.ui.Di2SwitchView;
import app.ui.handler.MultiActionHandler;

/**
 * Row clicks of a list; kind 3 is the Di2SwitchView list, whose row (one per switch action) is
 * edited through the function list: the picked value reaches MultiActionHandler.onValueChanged
 * with the row as its index.
 */
public final class ItemClickDispatcher implements AdapterView.OnItemClickListener {
    public final int kind;
    public final Object target;

    public ItemClickDispatcher(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Di2SwitchView owner = (Di2SwitchView) this.target;
        owner.functionListView.setListener(new MultiActionHandler(owner, position, this.kind));
        // The function button stays disabled while the function list is open.
        owner.functionView.getButton().setEnabled(false);
        // 0 is View.VISIBLE.
        owner.functionListView.setVisibility(0);
    }
}
