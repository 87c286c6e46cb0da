package org.jalrenor.repomd.npm;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.jalrenor.repomd.npm.helpers.JsonParserStream.JsonContext;
import org.jalrenor.repomd.npm.model.NpmMetadata;
import org.jalrenor.repomd.npm.search.SearchResultsHelper;
import org.jalrenor.repomd.npm.search.SearchResultsResponseHelper;
import org.jalrenor.repomd.npm.util.LatestNpmPublishedDateStrategy;
import org.jalrenor.repomd.npm.util.LatestSemVerNpmVersionStrategy;
import org.jalrenor.repomd.npm.util.NpmUtils;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Choosing the latest version, cleaning versions, and the search result streams that remote and virtual npm
 * repositories read and write.
 */
class NpmVersionsAndSearchStreamTest {

    private static NpmMetadata md(String version, long lastModified) {
        NpmMetadata metadata = new NpmMetadata();
        metadata.name = "foo";
        metadata.version = version;
        metadata.lastModified = lastModified;
        return metadata;
    }

    @Test
    void latestVersionByStrategyAndVersionCleaning() {
        List<NpmMetadata> versions = new ArrayList<>(List.of(md("1.0.0", 3), md("2.0.0-beta.1", 4), md("v1.5.0", 1),
                md("bad", 5)));
        assertEquals("1.5.0", new LatestSemVerNpmVersionStrategy().getLatestByVersionStrategy(versions).version);
        assertEquals(3, versions.size());
        assertEquals("2.0.0-beta.1", new LatestNpmPublishedDateStrategy().getLatestByVersionStrategy(versions).version);
        assertTrue(new LatestNpmPublishedDateStrategy().isLatestByStrategy("1.0.0", "2.0.0",
                "2020-01-02T00:00:00.000Z", "2020-01-01T00:00:00.000Z"));
        assertFalse(new LatestSemVerNpmVersionStrategy().isLatestByStrategy("1.0.0", "2.0.0", null, null));

        InMemoryNpmRepo context = new InMemoryNpmRepo();
        // a latest tag naming a version that is not there: the strategy decides
        assertEquals("1.5.0", NpmUtils.updateAndGetLatest(versions, context, Map.of("latest", "9.0.0")).version);
        assertEquals("1.0.0", NpmUtils.getLatest(versions, Map.of("latest", "1.0.0")).version);
        assertThrows(RuntimeException.class, () -> NpmUtils.updateAndGetLatest(new ArrayList<>(), context, Map.of()));

        assertEquals("1.2.3", NpmUtils.cleanVersion("=v1.2.3"));
        assertEquals("1.2.3-beta", NpmUtils.filterVersion("1.2.3beta+5"));
        assertEquals("not.a.version", NpmUtils.filterVersion("not.a.version"));
        assertEquals(".npm/@s/n/@s/n-1.0.0.json", NpmUtils.getVersionMetadataPath("@s/n", "1.0.0"));
    }

    @Test
    void searchStreamsAreReadAndWrittenInEveryFormat() throws IOException {
        String registryAnswer = "{\"objects\":[{\"package\":{\"name\":\"a\",\"version\":\"1.0.0\",\"keywords\":[\"k\"]}},"
                + "{\"package\":{\"name\":\"a\",\"version\":\"1.2.0\"}},{\"searchScore\":1},"
                + "{\"package\":{\"name\":\"b\",\"version\":\"2.0.0\",\"maintainers\":[{\"name\":\"m\"}]}}],\"total\":3}";
        AtomicReference<Exception> failure = new AtomicReference<>();
        Stream<SearchResultsHelper.NewSearch> found = SearchResultsHelper.latestVersionsOnce(
                SearchResultsHelper.getNewSearchStream(new StringReader(registryAnswer), failure::set));
        List<SearchResultsHelper.NewSearch> latest = found.collect(Collectors.toList());
        assertNull(failure.get());

        String newFormat = write(SearchResultsResponseHelper.getNewFormatStreamingOutput(latest.stream(), e -> { }));
        assertTrue(newFormat.startsWith("{\"objects\":[{\"package\":{\"name\":\"a\""), newFormat);
        assertTrue(newFormat.contains("\"version\":\"1.2.0\"") && !newFormat.contains("1.0.0"), newFormat);

        String allJson = write(SearchResultsResponseHelper.getOldAllJsonFormatStreamingOutput(latest.stream(),
                e -> { }));
        List<String> names = SearchResultsHelper.getAllJsonOldSearchStream(new StringReader(allJson), failure::set)
                .map(SearchResultsHelper.OldSearch::getName).collect(Collectors.toList());
        assertEquals(List.of("a", "b"), names);

        String oldFormat = write(SearchResultsResponseHelper.getOldFormatStreamingOutput(latest.stream(), e -> { }));
        assertEquals(2, SearchResultsHelper.getOldSearchStream(new JsonContext(), new StringReader(oldFormat),
                failure::set).count());
        assertNull(failure.get());
    }

    @Test
    void searchObjectsAfterNumberAndArrayFieldsAreRead() throws IOException {
        String registryAnswer = "{\"time\":1700000000000,\"tags\":[\"x\",\"y\"],"
                + "\"objects\":[{\"package\":{\"name\":\"a\",\"version\":\"1.0.0\"}}],\"total\":1}";
        AtomicReference<Exception> failure = new AtomicReference<>();
        List<String> names = SearchResultsHelper.getNewSearchStream(new StringReader(registryAnswer), failure::set)
                .map(SearchResultsHelper.NewSearch::getName).collect(Collectors.toList());
        assertEquals(List.of("a"), names);
        assertNull(failure.get());
    }

    private static String write(javax.ws.rs.core.StreamingOutput output) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        output.write(out);
        return out.toString(StandardCharsets.UTF_8);
    }
}
