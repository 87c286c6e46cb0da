package org.talleto.conan.edition;

import java.io.File;
import java.util.Properties;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.talleto.config.ConfigurationException;
import org.talleto.descriptor.repo.RepoType;
import org.talleto.model.RepoConfig;
import org.talleto.repo.RepoDetailsType;
import org.talleto.repo.interceptor.RepoConfigChangeInterceptor;
import org.talleto.repo.service.InternalRepositoryService;
import org.talleto.start.Boot;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The Conan Community edition's restriction (072_edition) on the core's repository-configuration save path. The
 * full program does not register the interceptor; the Conan Community build does, so the test registers it in the
 * program's context as that build would.
 */
class CommunityEditionInterceptorTest {

    @TempDir
    File home;

    private Boot boot;
    private InternalRepositoryService repositories;

    @BeforeEach
    void start() throws Exception {
        Properties settings = Boot.loadSettings();
        settings.setProperty("home", home.getPath());
        boot = new Boot(settings);
        repositories = boot.getContext().getBean(InternalRepositoryService.class);
    }

    @AfterEach
    void stop() {
        boot.getContext().close();
    }

    @Test
    void theFullProgramSavesRepositoriesOfEveryType() {
        assertTrue(boot.getContext().getBeansOfType(RepoConfigChangeInterceptor.class).isEmpty());
        repositories.saveRepoConfig(new RepoConfig("npm-more", RepoDetailsType.LOCAL, RepoType.Npm));
        assertEquals(RepoType.Npm, repositories.localRepoDescriptorByKey("npm-more").getType());
    }

    @Test
    void theCommunityEditionSavesGenericAndConanRepositoriesOnly() {
        boot.getContext().getBeanFactory().registerSingleton("communityEditionInterceptor",
                new CommunityEditionInterceptor());

        repositories.saveRepoConfig(new RepoConfig("conan-ce", RepoDetailsType.LOCAL, RepoType.Conan));
        repositories.saveRepoConfig(new RepoConfig("generic-ce", RepoDetailsType.LOCAL, RepoType.Generic));
        repositories.saveRepoConfig(new RepoConfig("builds-ce", RepoDetailsType.LOCAL, RepoType.BuildInfo));
        RepoConfig remote = new RepoConfig("conan-ce-remote", RepoDetailsType.REMOTE, RepoType.Conan);
        remote.setUrl("http://127.0.0.1:9/");
        repositories.saveRepoConfig(remote);
        RepoConfig virtual = new RepoConfig("conan-ce-virtual", RepoDetailsType.VIRTUAL, RepoType.Conan);
        virtual.getRepositories().add("conan-ce");
        virtual.getRepositories().add("conan-ce-remote");
        repositories.saveRepoConfig(virtual);
        // an update, of a Generic local to a Conan one
        repositories.saveRepoConfig(new RepoConfig("generic-ce", RepoDetailsType.LOCAL, RepoType.Conan));
        assertEquals(RepoType.Conan, repositories.localRepoDescriptorByKey("generic-ce").getType());
        assertEquals("http://127.0.0.1:9/", repositories.remoteRepoDescriptorByKey("conan-ce-remote").getUrl());
        assertEquals(2, repositories.virtualRepoDescriptorByKey("conan-ce-virtual").getRepositories().size());

        ConfigurationException refused = assertThrows(ConfigurationException.class, () ->
                repositories.saveRepoConfig(new RepoConfig("npm-ce", RepoDetailsType.LOCAL, RepoType.Npm)));
        assertEquals("Only repositories of type Generic and Conan are allowed.", refused.getMessage());
        assertNull(repositories.localRepoDescriptorByKey("npm-ce"));
        // an update to another type is refused too, and the repository stays as it was
        assertThrows(ConfigurationException.class, () ->
                repositories.saveRepoConfig(new RepoConfig("conan-ce-remote", RepoDetailsType.REMOTE, RepoType.Npm)));
        assertEquals(RepoType.Conan, repositories.remoteRepoDescriptorByKey("conan-ce-remote").getType());

        // a federated repository is refused whatever its package type
        refused = assertThrows(ConfigurationException.class, () ->
                repositories.saveRepoConfig(new RepoConfig("conan-ce-fed", RepoDetailsType.FEDERATED, RepoType.Conan)));
        assertTrue(refused.getMessage().startsWith("Federation repositories are forbidden for the "),
                refused.getMessage());
        assertNull(repositories.repoDescriptorByKey("conan-ce-fed"));

        // deletes pass, even of a repository of another type (the settings' npm local)
        repositories.deleteRepoConfig("npm-local");
        repositories.deleteRepoConfig("conan-ce-remote");
        assertNull(repositories.repoDescriptorByKey("npm-local"));
        assertNull(repositories.repoDescriptorByKey("conan-ce-remote"));
        assertNull(repositories.localOrCachedRepoDescriptorByKey("conan-ce-remote-cache"));
    }
}
