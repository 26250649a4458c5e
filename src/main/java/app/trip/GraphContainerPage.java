/*
 * Adapts a DateViewFactory to FloatConsumer: each float handed to onSample is forwarded to
 * factory.addSample. The kind given at construction picks a switch branch, but every branch, the
 * default included, makes that same call.
 */
package app.trip;

import app.calendar.DateViewFactory;
import app.core2.FloatConsumer;

public final class GraphContainerPage implements FloatConsumer {
    public final int kind;
    public final DateViewFactory factory;

    public GraphContainerPage(DateViewFactory chartPage, int mode) {
        this.kind = mode;
        this.factory = chartPage;
    }

    @Override // app.core2.FloatConsumer
    public final void onSample(float deltaValue) {
        switch (this.kind) {
            case 0:
                this.factory.addSample(deltaValue);
                return;
            case 1:
                this.factory.addSample(deltaValue);
                return;
            case 2:
                this.factory.addSample(deltaValue);
                return;
            default:
                this.factory.addSample(deltaValue);
                return;
        }
    }
}
