/*
 * Builds JAX-RS 200 responses whose bodies stream NewSearch results, either in the newer objects
 * layout or, after converting each entry with toOldSearch, in one of the two old layouts. Each
 * path pairs a SearchResultsHelper writer with a fresh JsonContext and a consumer that logs
 * exceptions. The input stream is consumed only when the runtime writes the response.
 */
package org.jalrenor.repomd.npm.search;

import java.util.Objects;
import java.util.function.Consumer;
import java.util.stream.Stream;

import javax.ws.rs.core.Response;
import javax.ws.rs.core.StreamingOutput;

import org.codehaus.jackson.map.ObjectMapper;
import org.jalrenor.repomd.npm.helpers.JsonParserStream.JsonContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SearchResultsResponseHelper {

    private static final Logger log = LoggerFactory.getLogger(SearchResultsResponseHelper.class);

    public static Response buildOldResponseFromSearch(Stream<SearchResultsHelper.NewSearch> resultStream) {
        // The null check is needed because a consumer may be called with null to signal success,
        // as writerForNewStream does.
        Consumer<Exception> onFinish = (e) -> {
            if (e != null) {
                log.warn("writer exception ", e);
            }
        };

        StreamingOutput results = getOldFormatStreamingOutput(resultStream, onFinish);
        return Response.ok(results).build();
    }

    public static Response buildAllJsonOldResponseFromSearch(Stream<SearchResultsHelper.NewSearch> resultStream) {
        Consumer<Exception> onFinish = (e) -> {
            if (e != null) {
                log.warn("writer exception ", e);
            }
        };

        StreamingOutput results = getOldAllJsonFormatStreamingOutput(resultStream, onFinish);
        return Response.ok(results).build();
    }

    public static StreamingOutput getOldFormatStreamingOutput(Stream<SearchResultsHelper.NewSearch> searchHandler, Consumer<Exception> onFail) {
        ObjectMapper mapper = new ObjectMapper();

        // The mapping is lazy, so each entry is converted while the writer iterates, and closing
        // the mapped stream also closes searchHandler.
        Stream<SearchResultsHelper.OldSearch> resultStream = searchHandler.map(it -> (it.toOldSearch(mapper))).filter(Objects::nonNull);

        JsonContext jsonContext = new JsonContext();

        return SearchResultsHelper.writerForOldStream(jsonContext, resultStream, onFail);
    }

    public static StreamingOutput getOldAllJsonFormatStreamingOutput(Stream<SearchResultsHelper.NewSearch> searchHandler, Consumer<Exception> onFail) {
        ObjectMapper mapper = new ObjectMapper();

        Stream<SearchResultsHelper.OldSearch> resultStream = searchHandler.map(it -> (it.toOldSearch(mapper))).filter(Objects::nonNull);

        JsonContext jsonContext = new JsonContext();

        return SearchResultsHelper.writerForAllJsonOldStream(jsonContext, resultStream, onFail);
    }

    public static Response buildNewResponseFromSearch(Stream<SearchResultsHelper.NewSearch> resultStream) {
        Consumer<Exception> onFinish = (e) -> {
            if (e != null) {
                // New-format writer errors are logged only at trace, unlike the warn level used by
                // the old-format builders.
                log.trace("writer exception ", e);
            }
        };
        StreamingOutput results = getNewFormatStreamingOutput(resultStream, onFinish);
        return Response.ok(results).build();
    }

    public static StreamingOutput getNewFormatStreamingOutput(Stream<SearchResultsHelper.NewSearch> resultStream, Consumer<Exception> onFail) {
        JsonContext jsonContext = new JsonContext();

        return SearchResultsHelper.writerForNewStream(jsonContext, resultStream, onFail);
    }
}
