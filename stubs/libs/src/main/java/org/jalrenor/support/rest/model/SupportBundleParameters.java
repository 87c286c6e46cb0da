// Stand-in for the maker's support library: what a support bundle collects.
package org.jalrenor.support.rest.model;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class SupportBundleParameters {
    @Builder.Default
    private Logs logs = new Logs();
    @Builder.Default
    private boolean configuration = true;
    @Builder.Default
    private boolean system = true;
    @Builder.Default
    private ThreadDump threadDump = new ThreadDump();

    /**
     * The log files of the days from startDate to endDate.
     */
    @Data
    @Builder
    @NoArgsConstructor
    @AllArgsConstructor
    public static class Logs {
        private boolean include;
        private org.joda.time.LocalDate startDate;
        private org.joda.time.LocalDate endDate;
    }

    @Data
    @Builder
    @NoArgsConstructor
    @AllArgsConstructor
    public static class ThreadDump {
        private int count;
        private long interval;
    }
}
