package com.brivavel.stubserver;

import org.junit.rules.ExternalResource;

/**
 * Starts the replacement server (stubs/com/brivavel/stubserver) before a test, once per JVM. Use it as
 * a {@code @ClassRule} or {@code @Rule}; under Robolectric too (the running server is found again
 * from each sandbox). Its dispatch side and recorded state: the static methods of StubServer.
 */
public class StubServerRule extends ExternalResource {
    @Override
    protected void before() {
        StubServer.ensureStarted();
    }
}
