// Stand-in for the server core: its default search web add-on: the saved search results page's path.
package org.talleto.addon.wicket;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.springframework.stereotype.Component;

@Component
public class SearchAddonDefault implements SearchAddon {

    @Override
    public String getSearchResultsPageAbsolutePath(String resultName) {
        return "/webapp/search/results?name=" + URLEncoder.encode(resultName, StandardCharsets.UTF_8);
    }
}
