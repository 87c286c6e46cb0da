// Stand-in for the server core: a query of the jobs table (started after, finished before, type, status; ISO dates).
package org.talleto.addon.jobs;

public class JobsQuery {

    private final String startedAfter;
    private final String finishedBefore;
    private final JobType type;
    private final JobStatus status;

    private JobsQuery(JobQueryBuilder builder) {
        this.startedAfter = builder.startedAfter;
        this.finishedBefore = builder.finishedBefore;
        this.type = builder.type;
        this.status = builder.status;
    }

    public String getStartedAfter() {
        return startedAfter;
    }

    public String getFinishedBefore() {
        return finishedBefore;
    }

    public JobType getType() {
        return type;
    }

    public JobStatus getStatus() {
        return status;
    }

    public static class JobQueryBuilder {
        private String startedAfter;
        private String finishedBefore;
        private JobType type;
        private JobStatus status;

        public JobQueryBuilder startedAfter(String startedAfter) {
            this.startedAfter = startedAfter;
            return this;
        }

        public JobQueryBuilder finishedBefore(String finishedBefore) {
            this.finishedBefore = finishedBefore;
            return this;
        }

        public JobQueryBuilder type(JobType type) {
            this.type = type;
            return this;
        }

        public JobQueryBuilder status(JobStatus status) {
            this.status = status;
            return this;
        }

        public JobsQuery build() {
            return new JobsQuery(this);
        }
    }
}
