package com.syrerix;

import com.syrerix.example.SyrerixHost;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A page as the uni-app runtime gives it: the example host starts the plugin, and each test calls
 * the registered modules with script lines and reads what the plugin answers.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class PluginPage {
    protected final List<String> page = Collections.synchronizedList(new ArrayList<>());
    protected SyrerixHost host;

    @Before
    public void openPage() throws Exception {
        host = new SyrerixHost(page::add);
    }

    protected void run(String... lines) throws Exception {
        for (String line : lines) {
            host.line(line);
        }
    }

    /** Runs the page until an answer containing the text shows, and returns that answer. */
    protected String await(String text, long timeoutMs) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        do {
            synchronized (page) {
                for (String line : page) {
                    if (line.contains(text)) {
                        return line;
                    }
                }
            }
            host.line("wait 20");
        } while (System.currentTimeMillis() < end);
        throw new AssertionError("no \"" + text + "\" in " + page);
    }
}
