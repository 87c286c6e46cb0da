// Stand-in for the maker's Bower repository-metadata library: what a Bower handler works with besides the repository.
package org.jalrenor.repomd.bower;

import java.util.concurrent.ExecutorService;

import org.jalrenor.repomd.WorkContext;

public interface BowerWorkContext extends WorkContext {

    ExecutorService getExecutorService();
}
