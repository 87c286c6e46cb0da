/*
 * Finds the first usable go-import declaration in an HTML page and turns it into a
 * GoGetImportPath. Jsoup parses the stream as UTF-8, each meta element named go-import that has a
 * content attribute is tried in document order, and null comes back when none yields exactly three
 * fields.
 */
package org.jalrenor.repomd.go.indexer;

import java.io.IOException;
import java.io.InputStream;

import org.jalrenor.repomd.go.model.GoGetImportPath;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public final class GoGetImportPathsReader {

    private static final String GO_IMPORT_META = "meta[name=go-import][content]";
    private static final String GO_IMPORT_CONTENT = "content";

    private GoGetImportPathsReader() {
    }

    public static GoGetImportPath getGoGetOneImportPaths(InputStream inputStream) throws IOException {
        Document doc = Jsoup.parse(inputStream, "UTF-8", "");
        Elements elements = doc.select(GO_IMPORT_META);

        for (Element element : elements) {
            GoGetImportPath importPath = extractGoGetImportPath(element.attr(GO_IMPORT_CONTENT));
            if (importPath != null) {
                return importPath;
            }
        }

        return null;
    }

    private static GoGetImportPath extractGoGetImportPath(String htmlString) {
        final String[] contentString = htmlString.split("\\s+");
        if (contentString.length != 3) {
            return null;
        }

        return new GoGetImportPath(contentString[0], contentString[1], contentString[2]);
    }
}
