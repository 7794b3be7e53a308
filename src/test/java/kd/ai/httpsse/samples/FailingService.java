package kd.ai.httpsse.samples;

import kd.ai.httpsse.core.KIterator;
import kd.ai.httpsse.service.SSEService;

/**
 * Sample service that fails on every call.
 */
public class FailingService implements SSEService {
    @Override
    public KIterator<String> call(String json) {
        throw new IllegalStateException("sample failure: " + json);
    }
}
