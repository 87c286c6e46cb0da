package org.talleto.addon.ha.generator;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.concurrent.atomic.AtomicLong;

import javax.annotation.Nullable;

import org.talleto.common.ConstantValues;
import org.talleto.storage.StorageException;
import org.talleto.storage.db.util.IdGenerator;
import org.jalrenor.storage.util.DbStatementUtils;
import org.jalrenor.storage.util.DbUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Special IdGenerator for use with Artifactory HA. In HA we need to reserve a range of IDs
 * instead of a single id and make sure a range isn't used by more than one node, so a special variation
 * of the usual IdGenerator is required.
 */
public class HaIdGenerator extends IdGenerator {
    private static final Logger log = LoggerFactory.getLogger(HaIdGenerator.class);

    // Keep track of the current range. Since locking is between multiple nodes - a single node
    // doesn't need to get a new range for every id request. We just need to ensure that once a range
    // has been used, we never re-use it.
    private final Object rangeSync = new Object();
    /**
     * Volatile so that a range replaced under rangeSync is seen by threads on the lock-free path
     * in nextId.
     */
    private volatile IndexRange currentRange = null;

    /**
     * A block of ids reserved in the database for this node, handed out from min to max inclusive.
     */
    class IndexRange {
        final long min;
        final long max;
        final AtomicLong current;
        IndexRange() {
            // Empty placeholder: its first next() returns 0 and later calls exceed max, so it
            // always reports exhaustion.
            this.max = this.min = 0;
            current = new AtomicLong(0);
        }

        IndexRange(long nextTopRange) {
            max = nextTopRange;
            // With a step of 100 and nextTopRange 600, the range is 501 to 600: exactly the ids
            // above the previous top of 500.
            min = max - step() + 1L;
            current = new AtomicLong(min);
        }

        /**
         * @return 0 in case range is already filled. Otherwise, the next usable id.
         */
        long next() {
            // The counter keeps rising past max, so once a range is used up every later call
            // returns 0. Because 0 marks exhaustion, ranges are expected to start above 0.
            long l = current.getAndIncrement();
            return l > max ? 0 : l;
        }
    }

    @Override
    protected void initializeIndex(long currentValue) {
        // The pre-loaded value isn't relevant just yet since we don't know if it
        // has been validly allocated by anyone else to a different node, so a new range
        // must be requested when needed.
        currentRange = new IndexRange();
    }

    @Override
    public long nextId() {
        // Lock-free fast path. Only an exhausted range takes the lock, and the second check under
        // it keeps two threads from both reserving a new range.
        long l = currentRange.next();
        if (l == 0) {
            // Not in current range detected, replace it
            // If we weren't yet initialized - we always get here
            synchronized (rangeSync) {
                // Did another one change that?
                l = currentRange.next();
                if (l == 0) {
                    currentRange = getNextRange();
                    l = currentRange.next();
                }
            }
        }
        return l;
    }

    private IndexRange getNextRange() {
        Connection con = null;
        PreparedStatement updateStmt = null;
        PreparedStatement selectStmt = null;

        // The first attempt assumes the database still holds this node's last top. For the
        // placeholder that value is 0, so the attempt usually fails and the real value is read
        // back.
        long maxReservedIdFromDb = currentRange.max;
        int maxRetries = ConstantValues.dbIdGeneratorMaxUpdateRetries.getInt();
        log.trace("Starting loop of updating with current max={} and {} retries", maxReservedIdFromDb, maxRetries);
        for (int i = 0; i < maxRetries; i++) {
            try {
                log.trace("#{} Creating select and update statements",i);
                con = uniqueIdsDataSource.getConnection();
                // See if someone beat us to it
                updateStmt = con.prepareStatement(
                        "UPDATE unique_ids SET current_id = ? where index_type = ? AND current_id = ?");
                selectStmt = con.prepareStatement(
                        "SELECT current_id FROM unique_ids WHERE index_type = ?");

                long nextMaxCurrentIndex = maxReservedIdFromDb + step();
                updateStmt.setLong(1, nextMaxCurrentIndex);
                updateStmt.setString(2, "general");
                updateStmt.setLong(3, maxReservedIdFromDb);
                log.trace("#{} executing update to next max={} from={}", new Object[]{i,nextMaxCurrentIndex,maxReservedIdFromDb});
                // Since we have an exact check in the WHERE clause - if another node
                // beat us to it, this statement will update 0 rows, so we know we need to retry
                int rows = updateStmt.executeUpdate();
                // Exactly one updated row means the compare-and-set succeeded and the block
                // belongs to this node alone.
                if (rows == 1) {
                    if(i > 10) {
                        log.info("#{} success updating index {} with range {}-{}", new Object[]{i + 1, "general", maxReservedIdFromDb, nextMaxCurrentIndex});
                    }
                    log.debug("#{} success updating index {} with range {}-{}", new Object[]{i + 1, "general", maxReservedIdFromDb, nextMaxCurrentIndex});
                    return new IndexRange(nextMaxCurrentIndex);
                }
                if(i > 10) {
                    log.info("#{} failed updating index {} with range {}-{}", new Object[]{i+1, "general", maxReservedIdFromDb, nextMaxCurrentIndex});
                }
                // From the seventh failed attempt on, each retry waits 200 ms; from the twelfth,
                // outcomes are also logged at info level.
                if(i > 5) {
                    Thread.sleep(200);
                }
                log.debug("#{} failed updating index {} with range {}-{}", new Object[]{i+1, "general", maxReservedIdFromDb, nextMaxCurrentIndex});
                maxReservedIdFromDb = getMaxReservedIdFromDb(selectStmt);
            } catch (SQLException e) {
                throw new org.talleto.storage.StorageException("Failed to update the unique indices table", e);
            } catch (InterruptedException e) {
                throw new StorageException("Got interrupted while updating the unique indices table", e);
            } finally {
                DbStatementUtils.close(selectStmt);
                DbUtils.close(con, updateStmt, null, uniqueIdsDataSource);
            }

        }
        throw new StorageException("Failed to update the unique indices table. Too many retries.");
    }

    @Nullable
    protected long getMaxReservedIdFromDb(PreparedStatement stmt) throws SQLException {
        stmt.setString(1, "general");
        try (ResultSet rs = stmt.executeQuery()) {
            if (rs.next()) {
                return rs.getLong(1);
            }
            return 0;
        }
    }
}
