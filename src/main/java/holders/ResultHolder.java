package holders;

import java.util.Map;

/**
 * Holds a payload and a second value, per kind. Kind 4 is the completion callback of a pending
 * call: payload is the ResultHolder whose map tracks pending completion sources, pair the source;
 * running it drops the source from that map.
 */
public final class ResultHolder implements Runnable {
    public final int kind;
    public final Object payload;
    public final Object pair;

    public ResultHolder(int kind, Object payload, Object pair) {
        this.kind = kind;
        this.payload = payload;
        this.pair = pair;
    }

    @Override
    public void run() {
        if (kind == 4) {
            ((Map) ((ResultHolder) payload).payload).remove(pair);
        }
    }
}
