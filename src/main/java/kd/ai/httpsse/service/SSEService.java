package kd.ai.httpsse.service;

import kd.ai.httpsse.core.KIterator;

/**
 * A normal service: returns an iterator of messages that it fills, usually a BlockingIterator fed
 * from its own thread.
 */
public interface SSEService {
    KIterator<String> call(String json);
}
