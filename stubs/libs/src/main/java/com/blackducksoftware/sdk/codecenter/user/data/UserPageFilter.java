// Stand-in for the Code Center SDK (com.blackducksoftware.sdk.codecenter, not on Maven Central): the rows a user search answers.
package com.blackducksoftware.sdk.codecenter.user.data;

public class UserPageFilter extends com.blackducksoftware.sdk.codecenter.common.data.PageFilter {
}
