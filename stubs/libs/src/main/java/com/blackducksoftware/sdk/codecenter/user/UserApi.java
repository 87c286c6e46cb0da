// Stand-in for the Code Center SDK (com.blackducksoftware.sdk.codecenter, not on Maven Central): the users of the server.
package com.blackducksoftware.sdk.codecenter.user;

import java.util.List;

import com.blackducksoftware.sdk.codecenter.fault.SdkFault;
import com.blackducksoftware.sdk.codecenter.user.data.User;
import com.blackducksoftware.sdk.codecenter.user.data.UserIdToken;
import com.blackducksoftware.sdk.codecenter.user.data.UserPageFilter;

public interface UserApi {
    User getUser(UserIdToken id) throws SdkFault;

    List<User> searchUsers(String searchText, UserPageFilter filter) throws SdkFault;
}
