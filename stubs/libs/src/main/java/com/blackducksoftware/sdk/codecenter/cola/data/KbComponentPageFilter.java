// Stand-in for the Code Center SDK (com.blackducksoftware.sdk.codecenter, not on Maven Central): the rows a knowledge-base component search answers.
package com.blackducksoftware.sdk.codecenter.cola.data;

public class KbComponentPageFilter extends com.blackducksoftware.sdk.codecenter.common.data.PageFilter {
}
