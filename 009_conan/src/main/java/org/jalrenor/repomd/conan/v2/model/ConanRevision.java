/*
 * A revision id paired with a time string, ordered by time with latest first and then by id
 * ascending; Lombok supplies accessors, equals and hashCode, while toString is written by hand.
 */
package org.jalrenor.repomd.conan.v2.model;

import javax.annotation.Nonnull;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class ConanRevision implements Comparable<ConanRevision> {

    private String revision;
    private String time;

    @Override
    public int compareTo(@Nonnull ConanRevision other) {
        // A missing time sorts after any present time. Times compare as plain strings and the
        // result is negated, so "t2" against "t1" gives i > 0 and returns a negative value,
        // putting "t2" first. Ties fall back to revision ascending, with nulls last. The result is
        // 0 only when both fields are equal, which matches the @Data equals, so a TreeSet keeps
        // every distinct revision.
        if (this.time == null && other.time != null) {
            return 1;
        }
        if (other.time == null && this.time != null) {
            return -1;
        }
        int i = this.time == null ? 0 : this.time.compareTo(other.time);
        if (i != 0) {
            return -i;
        }
        if (this.revision == null) {
            return other.revision == null ? 0 : 1;
        }
        if (other.revision == null) {
            return -1;
        }
        return this.revision.compareTo(other.revision);
    }

    @Override
    public String toString() {
        return "revision='" + revision + '\'' + ", time='" + time + '\'';
    }
}
