package async;

import androidx.core.util.Consumer;

/**
 * Hands a result computed on a worker thread to its consumer; posted to the consumer's handler
 * (kind 0).
 */
public final class ResultDelivery implements Runnable {
    public final Consumer consumer;
    public final Object result;
    public final int kind;

    public ResultDelivery(Consumer consumer, Object result, int kind) {
        this.consumer = consumer;
        this.result = result;
        this.kind = kind;
    }

    @Override
    public final void run() {
        this.consumer.accept(this.result);
    }
}
