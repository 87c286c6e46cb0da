// Stand-in for the maker's access library: a user with its groups, as the access REST API writes it.
package org.jalrenor.access.rest.user;

import java.util.List;
import java.util.Map;

import org.jalrenor.access.rest.group.GroupResponse;

public interface UserWithGroups {

    String getUsername();

    String getEmail();

    List<GroupResponse> getGroups();

    Map<String, String> getCustomData();
}
