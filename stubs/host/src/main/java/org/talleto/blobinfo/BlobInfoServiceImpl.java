// Stand-in for the server core: the blob info of a stored binary, made by the server itself from its storage (the
// replicator's calculation stands out): {"checksum": SHA-256, "size": bytes, "mimeType": the type asked for}.
package org.talleto.blobinfo;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.codehaus.jackson.map.ObjectMapper;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.talleto.api.blobinfo.BlobInfoService;
import org.talleto.api.search.SearchService;
import org.talleto.api.search.artifact.ChecksumSearchControls;
import org.talleto.api.search.exception.InvalidChecksumException;
import org.talleto.checksum.ChecksumType;
import org.talleto.fs.FileInfo;
import org.talleto.repo.RepoPath;
import org.talleto.repo.service.InternalRepositoryService;
import org.talleto.rest.exception.BadRequestException;
import org.talleto.rest.exception.NotFoundException;

@Service
public class BlobInfoServiceImpl implements BlobInfoService {

    @Autowired
    private SearchService searchService;

    @Autowired
    private InternalRepositoryService repositoryService;

    @Override
    public String getBlobInfo(String sha2, String mimeType, String auth) {
        ChecksumSearchControls controls = new ChecksumSearchControls();
        controls.addChecksum(ChecksumType.sha256, sha2);
        Set<RepoPath> paths;
        try {
            paths = searchService.searchArtifactsByChecksum(controls);
        } catch (InvalidChecksumException e) {
            throw new BadRequestException(e.getMessage());
        }
        FileInfo info = paths.isEmpty() ? null : repositoryService.getFileInfo(paths.iterator().next());
        if (info == null) {
            throw new NotFoundException("No binary with sha256 " + sha2);
        }
        Map<String, Object> blobInfo = new LinkedHashMap<>();
        blobInfo.put("checksum", sha2);
        blobInfo.put("size", info.getSize());
        blobInfo.put("mimeType", mimeType);
        try {
            return new ObjectMapper().writeValueAsString(blobInfo);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
