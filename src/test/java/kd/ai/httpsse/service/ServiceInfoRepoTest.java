/*
 * Registering splitService a second time must throw IllegalArgumentException, because that name is
 * already in the registry.
 */
package kd.ai.httpsse.service;

import kd.ai.httpsse.samples.SplitService;

import org.junit.Test;

public class ServiceInfoRepoTest {
    @Test(expected = IllegalArgumentException.class)
    public void nameRegisteredTwiceIsRefused() {
        ServiceInfoRepo.current().register("splitService", SplitService.class, "gai");
    }
}
