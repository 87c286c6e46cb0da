// Stand-in for the server core: a job's times, status and type as the job list shows them.
package org.talleto.api.jobs;

import lombok.Builder;
import lombok.Value;

@Value
@Builder
public class JobDetails {
    String startedAfter;
    String finishedBefore;
    String jobStatus;
    String jobType;
}
