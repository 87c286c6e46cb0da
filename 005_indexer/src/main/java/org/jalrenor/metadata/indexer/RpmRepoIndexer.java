package org.jalrenor.metadata.indexer;

import com.google.common.collect.Sets;

import java.io.IOException;
import java.util.Collection;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import org.jalrenor.metadata.api.AdvancedRepoMetadataWriter;
import org.jalrenor.metadata.api.ArtifactProvider;
import org.jalrenor.metadata.api.MetadataSink;
import org.jalrenor.metadata.api.PackageMetadataExtractor;
import org.jalrenor.metadata.api.RepoMetadataWriter;
import org.jalrenor.metadata.api.RepoMetadataWriterContext;
import org.jalrenor.metadata.extractor.RpmMetadataExtractor;
import org.jalrenor.metadata.extractor.api.RpmArtifact;
import org.jalrenor.metadata.extractor.model.RpmMetadata;
import org.jalrenor.metadata.model.RpmRepoMetadataWriterContext;
import org.jalrenor.metadata.writer.RpmRepoMetadataWriter;
import org.jalrenor.repomd.AbstractConcurrentExecutor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * RPM package indexer.
 * <p>
 * Uses {@link RpmMetadataExtractor} to extract the basic metadata from packages and {@link RpmRepoMetadataWriter}
 * to write the metadata as YUM repodata
 * <p>
 * Runs the package processing using multiple threads (thread pool)
 *
 * @see RpmRepoMetadataWriter
 * @see RpmMetadataExtractor
 */
public class RpmRepoIndexer extends AbstractConcurrentExecutor {

    private static final Logger log = LoggerFactory.getLogger(RpmRepoIndexer.class);

    private PackageMetadataExtractor<RpmMetadata, RpmArtifact> extractor;
    private RepoMetadataWriter<RpmMetadata> writer;
    private ExecutorService executorService = null;

    /**
     * Creates a default YUM indexer with default metadata extractor and repo metadata writer
     */
    public RpmRepoIndexer() {
        // The casts select the constructor overload that takes an AdvancedRepoMetadataWriter, so
        // index uses the advanced path.
        this((PackageMetadataExtractor) new RpmMetadataExtractor(),
                (AdvancedRepoMetadataWriter) new RpmRepoMetadataWriter());
    }

    /**
     * Creates a new YUM indexer
     *
     * @param extractor A {@link RpmMetadataExtractor} instance
     * @param writer    A {@link RpmRepoMetadataWriter} instance
     */
    @Deprecated
    public RpmRepoIndexer(PackageMetadataExtractor<RpmMetadata, RpmArtifact> extractor,
                          RepoMetadataWriter<RpmMetadata> writer) {
        this.extractor = extractor;
        this.writer = writer;
    }

    /**
     * Creates a new YUM/RPM indexer with a set {@link ExecutorService} for concurrent operations
     *
     * @param extractor A {@link RpmMetadataExtractor} instance
     * @param writer    A {@link RpmRepoMetadataWriter} instance
     * @param context   RepoMetadataWriter context
     */
    @Deprecated
    public RpmRepoIndexer(PackageMetadataExtractor<RpmMetadata, RpmArtifact> extractor,
                          RepoMetadataWriter<RpmMetadata> writer, RepoMetadataWriterContext context) {
        super(context.getExecutorService());
        this.extractor = extractor;
        this.writer = writer;
    }

    /**
     * Creates a new YUM indexer
     *
     * @param extractor A {@link RpmMetadataExtractor} instance
     * @param writer    A {@link RpmRepoMetadataWriter} instance
     */
    public RpmRepoIndexer(PackageMetadataExtractor<RpmMetadata, RpmArtifact> extractor,
                          AdvancedRepoMetadataWriter<RpmMetadata, RpmArtifact> writer) {
        this.extractor = extractor;
        this.writer = writer;
    }

    /**
     * Creates a new YUM indexer with a set {@link ExecutorService} for concurrent operations
     *
     * @param extractor A {@link RpmMetadataExtractor} instance
     * @param writer    A {@link RpmRepoMetadataWriter} instance
     * @param context   RepoMetadataWriter context
     */
    public RpmRepoIndexer(PackageMetadataExtractor<RpmMetadata, RpmArtifact> extractor,
                          AdvancedRepoMetadataWriter<RpmMetadata, RpmArtifact> writer, RepoMetadataWriterContext context) {
        // The executor service from the context is handed to the superclass and backs
        // getThreadPool().
        super(context.getExecutorService());
        this.extractor = extractor;
        this.writer = writer;
    }

    /**
     * Indexes YUM packages available via the {@link ArtifactProvider} iterator and writes the package information
     * into the metadata sink
     *
     * @param artifactProvider An {@link ArtifactProvider} used to provide the RPM artifacts for indexing
     * @param sink             A {@link MetadataSink} used to write metadata files
     * @param <A>              Type of RPM artifact - must extend {@link RpmArtifact}
     */
    public <A extends RpmArtifact> void index(ArtifactProvider<A> artifactProvider, MetadataSink sink) {
        // A fresh RpmRepoMetadataWriterContext is created for each call.
        index(artifactProvider, sink, new RpmRepoMetadataWriterContext());
    }

    /**
     * Indexes YUM packages available via the {@link ArtifactProvider} iterator and writes the package information
     * into the metadata sink
     *
     * @param artifactProvider An {@link ArtifactProvider} used to provide the RPM artifacts for indexing
     * @param sink             A {@link MetadataSink} used to write metadata files
     * @param <A>              Type of RPM artifact - must extend {@link RpmArtifact}
     */
    public <A extends RpmArtifact> void index(ArtifactProvider<A> artifactProvider, MetadataSink sink,
                                              RepoMetadataWriterContext context) {
        // The choice depends on the writer's runtime type, so even the deprecated constructors
        // take the advanced path when given an AdvancedRepoMetadataWriter.
        if (writer instanceof AdvancedRepoMetadataWriter) {
            indexUsingAdvancedWriter(artifactProvider, sink, context);
        } else {
            indexUsingDefaultWriter(artifactProvider, sink, context);
        }
    }

    private <A extends RpmArtifact> void indexUsingAdvancedWriter(ArtifactProvider<A> artifactProvider,
                                                                  MetadataSink sink, RepoMetadataWriterContext context) {
        Collection<A> artifacts = artifactProvider.getArtifacts();
        ((AdvancedRepoMetadataWriter) writer).write(artifacts.iterator(), artifacts.size(), sink, context, extractor);
        log.debug("Finished indexing RPM repository metadata");
    }


    @Deprecated
    private <A extends RpmArtifact> void indexUsingDefaultWriter(ArtifactProvider<A> artifactProvider,
                                                                 MetadataSink sink, RepoMetadataWriterContext context) {

        log.trace("Preparing to index RPM repository metadata");
        // Pool threads add to this set concurrently, so it must be thread-safe. Metadata objects
        // that compare equal end up as a single entry.
        Set<RpmMetadata> extractedMetadata = Sets.newConcurrentHashSet();
        try {
            Collection<A> artifacts = artifactProvider.getArtifacts();
            // One count per artifact. With an empty collection the count starts at zero, await
            // returns at once, and the writer receives an empty set.
            CountDownLatch progress = new CountDownLatch(artifacts.size());

            for (A artifact : artifacts) {
                getThreadPool().submit(() -> {
                    log.trace("Indexing the RPM artifact '{}'", artifact.getRelativePath());
                    try {
                        RpmMetadata metadata = extractor.extract(artifact);
                        extractedMetadata.add(metadata);
                    } catch (Exception e) {
                        log.error("Skipping RPM metadata extraction from '{}' - error occurred: {}",
                                artifact.getRelativePath(), e.getMessage());

                        // The full stack trace is logged only at debug level. The error line above
                        // carries just the message.
                        if (log.isDebugEnabled()) {
                            log.debug("Error occurred while extracting RPM metadata from '" +
                                    artifact.getRelativePath() + "'", e);
                        }
                    } finally {
                        synchronized (progress) {
                            progress.countDown();
                        }
                    }
                });
            }

            // The return value of await is not checked, so once three hours pass, writing goes
            // ahead with whatever metadata has been collected so far.
            progress.await(3, TimeUnit.HOURS);
        } catch (InterruptedException e) {
            log.error("Metadata indexing has failed, " + e.getMessage());
            log.debug("Cause: {}", e);
            Thread.currentThread().interrupt();
            return;
        }
        writer.write(extractedMetadata.iterator(), extractedMetadata.size(), sink, context);
        log.debug("Finished indexing RPM repository metadata");
    }

    @Override
    public void close() throws IOException {
        super.close();
    }
}
