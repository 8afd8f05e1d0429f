package co.zalretra.hamloo;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import backend.HamlooBackend;

/** Base of the app's tests: the real application from the manifest, against a fresh backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected HamlooBackend backend;

    @Before
    public void startBackend() {
        backend = HamlooBackend.start();
        backend.reset();
    }
}
