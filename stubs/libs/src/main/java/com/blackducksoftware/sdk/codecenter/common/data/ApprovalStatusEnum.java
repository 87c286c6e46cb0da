// Stand-in for the Code Center SDK (com.blackducksoftware.sdk.codecenter, not on Maven Central): the approval status of an application or a request.
package com.blackducksoftware.sdk.codecenter.common.data;

public enum ApprovalStatusEnum {
    APPROVED,
    REJECTED,
    PENDING,
    NOT_SUBMITTED,
    DEFERRED,
    MORE_INFO,
    CANCELED
}
