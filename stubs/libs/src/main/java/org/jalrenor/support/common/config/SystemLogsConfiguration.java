// Stand-in for the maker's support library: whether a bundle collects the logs, and of which days.
package org.jalrenor.support.common.config;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class SystemLogsConfiguration extends CollectConfiguration {
    private org.joda.time.LocalDate startDate;
    private org.joda.time.LocalDate endDate;

    public SystemLogsConfiguration() {
    }

    public SystemLogsConfiguration(boolean enabled, org.joda.time.LocalDate startDate, org.joda.time.LocalDate endDate) {
        super(enabled);
        this.startDate = startDate;
        this.endDate = endDate;
    }
}
