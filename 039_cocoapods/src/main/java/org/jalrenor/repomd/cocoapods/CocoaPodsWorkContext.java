package org.jalrenor.repomd.cocoapods;

import java.util.List;
import java.util.concurrent.ExecutorService;

import org.jalrenor.repomd.WorkContext;

/**
 * What the CocoaPods indexer works with besides the repository.
 */
public interface CocoaPodsWorkContext extends WorkContext {

    ExecutorService getExecutorService();

    /**
     * The folder of the repository that holds the Specs index (the podspecs as name/version/file).
     */
    String getIndexPath();

    /**
     * Records the licences a pod's podspec declares on the pod's archive.
     */
    void setLicensesOnPath(String path, List<String> licenses);
}
