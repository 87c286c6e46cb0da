// Stand-in for the server core: whether a remote repository is a smart remote (synchronising with another server),
// and which parts it synchronises (properties, download statistics, the source's deletions).
package org.talleto.descriptor.delegation;

public class ContentSynchronisation {

    private boolean enabled;
    private Switch properties = new Switch();
    private Switch statistics = new Switch();
    private Source source = new Source();

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void disable() {
        enabled = false;
    }

    public Switch getProperties() {
        return properties;
    }

    public void setProperties(Switch properties) {
        this.properties = properties;
    }

    public Switch getStatistics() {
        return statistics;
    }

    public void setStatistics(Switch statistics) {
        this.statistics = statistics;
    }

    public Source getSource() {
        return source;
    }

    public void setSource(Source source) {
        this.source = source;
    }

    public static class Switch {
        private boolean enabled;

        public boolean isEnabled() {
            return enabled;
        }

        public void setEnabled(boolean enabled) {
            this.enabled = enabled;
        }

        public void disable() {
            enabled = false;
        }
    }

    public static class Source {
        private boolean originAbsenceDetection;

        public boolean isOriginAbsenceDetection() {
            return originAbsenceDetection;
        }

        public void setOriginAbsenceDetection(boolean originAbsenceDetection) {
            this.originAbsenceDetection = originAbsenceDetection;
        }
    }
}
