/*
 * Produces RubyGems spec indexes (specs.4.8.gz, latest_specs.4.8.gz, prerelease_specs.4.8.gz) as
 * lazy streams of name-version-platform tuples. For a local repository, buildLocalMergeIterable
 * merges the stored index with added tuples and removes deleted ones. For a virtual repository,
 * buildVirtualMergeIterable merges the same index path across the member repositories. Both pass
 * their stream through adaptIteratorForSpecType to filter it by index type. updateAndSave walks
 * the iterable twice, first to count and then to write through NvpWriter into a stream that
 * RepoHelper saves. This works because every iterator() call reopens the source streams.
 */
package org.talleto.addon.gems.helpers;

import com.google.common.base.Predicates;
import com.google.common.collect.AbstractIterator;
import com.google.common.collect.Iterators;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.stream.Stream;

import org.talleto.addon.gems.index.merge.DoubleIterator;
import org.talleto.addon.gems.index.merge.IndexCommand;
import org.talleto.addon.gems.index.merge.NvpComparator;
import org.talleto.addon.gems.index.merge.NvpReader;
import org.talleto.addon.gems.index.merge.NvpWriter;
import org.talleto.addon.gems.model.NameVersionPlatformTuple;
import org.talleto.api.repo.exception.RepoRejectException;
import org.talleto.repo.Repo;
import org.talleto.repo.service.InternalRepositoryService;
import org.iostreams.streams.in.OutputToInputStream;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Abstract and holding only static members, so it serves as a static holder rather than a base
 * type.
 */
public abstract class UpdateIndexHelper {

    public static Iterable<NameVersionPlatformTuple> buildLocalMergeIterable(final String repoKey,
            final String path, List<IndexCommand> indexCommands,
            final InternalRepositoryService repositoryService,
            final RubyHelper rubyHelper) {
        // Commands are split by exact class and filtered by the target path's spec type first. For
        // example, a prerelease Add aimed at specs.4.8.gz is dropped before merging. Both lists
        // are materialized because iterator() may be called more than once.
        final List<NameVersionPlatformTuple> add = buildAdaptedIndexCommands(path, indexCommands,
                IndexCommand.Add.class);
        final List<NameVersionPlatformTuple> delete = buildAdaptedIndexCommands(path, indexCommands,
                IndexCommand.Delete.class);
        // No operation to do
        if (add.isEmpty() && delete.isEmpty()) {
            log.debug("Skipping index update {}:{} because there is nothing to update", repoKey, path);
            return null;
        }
        final String inputPath;
        // latest_specs reads the full specs index, because the latest entries are derived from all
        // releases. Paths other than the three index names leave inputPath null.
        if (path.equals("specs.4.8.gz") ||
                path.equals("latest_specs.4.8.gz")) {
            inputPath = "specs.4.8.gz";
        } else if (path.equals("prerelease_specs.4.8.gz")) {
            inputPath = "prerelease_specs.4.8.gz";
        } else {
            inputPath = null;
        }
        /**
         * Builds an iterable that merges data from input stream as well as added index commands,
         * applies the filters for the spec type of the path
         * and finally removes the deleted index commands
         */
        Iterable<NameVersionPlatformTuple> mergeIterable = new Iterable<NameVersionPlatformTuple>() {
            @Override
            public Iterator<NameVersionPlatformTuple> iterator() {
                try {
                    // The stored index is reopened on every iterator() call. This is what lets
                    // updateAndSave's counting pass and writing pass each read from the start.
                    InputStream inputStream = RepoHelper.getResourceStream(repoKey, inputPath, repositoryService);
                    //1. Merge data from input stream
                    Iterator<NameVersionPlatformTuple> mergeIterator = new DoubleIterator.Merge<>(
                            new NvpReader(repoKey, inputPath, inputStream, rubyHelper.getRuntime()),
                            add.iterator(),
                            NvpComparator.instance);
                    //2. Filter data by spec type
                    mergeIterator = adaptIteratorForSpecType(mergeIterator, path);
                    //3. Delete all relevant data
                    return new DoubleIterator.Delete<>(mergeIterator, delete.iterator(),
                            NvpComparator.instance);
                } catch (IOException e) {
                    // Rethrown unchecked because Iterable.iterator cannot declare IOException.
                    log.error("Error updating index " + repoKey + ":" + path, e);
                    throw new RuntimeException("Error updating index " + repoKey + ":" + path, e);
                }
            }
        };
        return mergeIterable;
    }

    public static Iterable<NameVersionPlatformTuple> buildVirtualMergeIterable(final String repoKey,
            final String path, final List<Repo> orderedRepos,
            final InternalRepositoryService repositoryService,
            final RubyHelper rubyHelper) {
        return new Iterable<NameVersionPlatformTuple>() {
            @Override
            public Iterator<NameVersionPlatformTuple> iterator() {
                try {
                    // Starts empty and wraps one more merge per member in order, so members A, B
                    // and C give Merge(Merge(Merge(empty, A), B), C).
                    Iterator<NameVersionPlatformTuple> mergeIterator = Stream.<NameVersionPlatformTuple>empty().iterator();
                    for (Repo repo : orderedRepos) {
                        InputStream inputStream = RepoHelper.getResourceStream(repo.getKey(), path, repositoryService);
                        if (inputStream != null) {
                            // Each reader is labelled with the virtual repo key and the path, not
                            // the member's key.
                            NvpReader nvpReader = new NvpReader(repoKey, path, inputStream, rubyHelper.getRuntime());
                            mergeIterator = new DoubleIterator.Merge<>(mergeIterator, nvpReader, NvpComparator.instance);
                        } else {
                            // A member without this index is logged and skipped, and merging
                            // continues with the others.
                            log.error("Could not find resource " + repo.getKey() + ":" + path);
                        }
                    }
                    return adaptIteratorForSpecType(mergeIterator, path);
                } catch (Exception e) {
                    log.error("Error updating index " + repoKey + ":" + path, e);
                    throw new RuntimeException("Error updating index " + repoKey + ":" + path, e);
                }
            }
        };
    }

    public static int updateAndSave(String repoKey, String path,
            Iterable<NameVersionPlatformTuple> mergeIterable,
            InternalRepositoryService repositoryService,
            RubyHelper rubyHelper)
            throws IOException, RepoRejectException {
        // The first full pass only counts tuples. NvpWriter needs the count before the second pass
        // writes them.
        int size = calcEstimatedSize(mergeIterable);
        log.debug("Merged index size for {}:{} is {}", repoKey, path, size);
        // Nothing is written yet. The writer runs when the save reads from the returned stream.
        InputStream inputStreamFromOutputStream = buildInputStreamFromMergeIterable(mergeIterable, size, rubyHelper);
        RepoHelper.saveResourceStream(repoKey, path, inputStreamFromOutputStream, repositoryService);
        return size;
    }

    private static List<NameVersionPlatformTuple> buildAdaptedIndexCommands(String path,
            List<IndexCommand> indexCommands,
            Class<? extends IndexCommand> type) {
        List<NameVersionPlatformTuple> addIndexCommands = Lists.newArrayList();
        for (IndexCommand indexCommand : indexCommands) {
            // Exact class comparison, so subclasses of the requested command type are not
            // collected.
            if (indexCommand.getClass() == type) {
                addIndexCommands.add(indexCommand.nameVersionPlatformTuple);
            }
        }
        return Lists.newArrayList(adaptIteratorForSpecType(addIndexCommands.iterator(), path));
    }

    private static InputStream buildInputStreamFromMergeIterable(
            final Iterable<NameVersionPlatformTuple> mergeIterable,
            final int size, final RubyHelper rubyHelper) {
        return new OutputToInputStream() {
            @Override
            protected void write(OutputStream sink) throws IOException {
                NvpWriter nvpWriter = new NvpWriter(rubyHelper, sink);
                // This is the second iteration of mergeIterable, and it reopens every source
                // stream.
                nvpWriter.write(mergeIterable.iterator(), size);
            }
        };
    }

    private static int calcEstimatedSize(Iterable<NameVersionPlatformTuple> mergeIterable) {
        int estimatedSize = 0;
        // Counting the size requires consuming the whole merge, so all sources are read and merged
        // once just to obtain the number.
        for (NameVersionPlatformTuple nvpTuple : mergeIterable) {
            estimatedSize++;
        }
        return estimatedSize;
    }

    public static Iterator<NameVersionPlatformTuple> adaptIteratorForSpecType(Iterator<NameVersionPlatformTuple> mergeIterator,
            String path) {
        // Any other path passes through unfiltered.
        switch (path) {
            case "specs.4.8.gz":
                return Iterators.filter(mergeIterator, Predicates.not(NvpComparator.isPreReleaseVersion));
            case "latest_specs.4.8.gz":
                // Prerelease versions are dropped first, so the latest index only picks among
                // releases.
                return new LatestVersionIterator(Iterators.filter(mergeIterator, Predicates.not(NvpComparator.isPreReleaseVersion)));
            case "prerelease_specs.4.8.gz":
                return Iterators.filter(mergeIterator, NvpComparator.isPreReleaseVersion);
        }
        return mergeIterator;
    }

    /**
     * Emits, for each run of tuples with the same name, the last tuple seen per platform, in the
     * order each platform first appeared. For example, (a,1,ruby), (a,2,ruby), (a,1,java),
     * (b,1,ruby) yields (a,2,ruby), (a,1,java), (b,1,ruby). Only adjacent tuples are grouped by
     * name.
     */
    public static class LatestVersionIterator extends AbstractIterator<NameVersionPlatformTuple> {

        private final Iterator<NameVersionPlatformTuple> finalMergeIterator;
        /**
         * The last tuple read from the source. It is null before the first read.
         */
        private NameVersionPlatformTuple previous = null;
        /**
         * The current name's latest tuple per platform. LinkedHashMap keeps the platform order
         * stable when a later version replaces an earlier one.
         */
        private LinkedHashMap<String, NameVersionPlatformTuple> previousLatest = new LinkedHashMap<>();
        /**
         * The flushed results of the previous name, drained before reading further.
         */
        private Iterator<NameVersionPlatformTuple> latestIterator = Stream.<NameVersionPlatformTuple>empty().iterator();

        public LatestVersionIterator(Iterator<NameVersionPlatformTuple> finalMergeIterator) {
            this.finalMergeIterator = finalMergeIterator;
        }

        @Override
        protected NameVersionPlatformTuple computeNext() {
            while (latestIterator.hasNext() || finalMergeIterator.hasNext()) {
                if (latestIterator.hasNext()) {
                    return latestIterator.next();
                } else {
                    NameVersionPlatformTuple current = finalMergeIterator.next();
                    if (previous != null) {
                        // A new name flushes the buffered previous name into latestIterator before
                        // the current tuple is recorded. The loop then returns the flushed entries
                        // on its next pass.
                        if (!current.name.equals(previous.name)) {
                            //Save one from each platform
                            latestIterator = Lists.newArrayList(previousLatest.values()).iterator();
                            previousLatest.clear();
                        }
                    }
                    previous = current;
                    // An existing platform key is overwritten, so the later tuple in source order
                    // wins.
                    previousLatest.put(previous.platform, previous);
                }
            }
            // When the source is exhausted, the last name's group is flushed. Later calls drain it
            // inside the loop, then find the map empty and end.
            latestIterator = Lists.newArrayList(previousLatest.values()).iterator();
            previousLatest.clear();
            if (latestIterator.hasNext()) {
                return latestIterator.next();
            } else {
                return endOfData();
            }
        }
    }

    private static final Logger log = LoggerFactory.getLogger(UpdateIndexHelper.class);
}
