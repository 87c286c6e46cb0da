// Stand-in for the maker's support library: whether a bundle takes thread dumps, how many and how far apart.
package org.jalrenor.support.common.config;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class ThreadDumpConfiguration extends CollectConfiguration {
    private int count;
    private long interval;

    public ThreadDumpConfiguration() {
    }

    public ThreadDumpConfiguration(boolean enabled, int count, long interval) {
        super(enabled);
        this.count = count;
        this.interval = interval;
    }
}
