package app.trip2;

import java.util.ArrayList;

/**
 * The default list that BaseController.loadDefaults gives to the service's mail package list:
 * controllers without mail settings have no packages.
 */
public final class ListType {
    public static final ListType INSTANCE = new ListType();

    public final ArrayList getItems() {
        return new ArrayList();
    }
}
