package kd.ai.httpsse.samples;

import kd.ai.httpsse.core.BlockingIterator;
import kd.ai.httpsse.core.KIterator;
import kd.ai.httpsse.service.SSEService;

/**
 * Sample service: streams the parts of its input between commas, fed from its own thread.
 */
public class SplitService implements SSEService {
    @Override
    public KIterator<String> call(String json) {
        BlockingIterator<String> parts = new BlockingIterator<>();
        new Thread(() -> {
            for (String part : json.split(",")) {
                parts.put(part);
            }
            parts.finish();
        }).start();
        return parts;
    }
}
