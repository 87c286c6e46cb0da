package org.jalrenor.repomd;

import java.lang.reflect.Proxy;
import java.util.List;

import org.jalrenor.repomd.util.InternalStringUtils;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class RepoTest {

    private static Artifact artifact(String path) {
        return (Artifact) Proxy.newProxyInstance(Artifact.class.getClassLoader(), new Class[]{Artifact.class},
                (proxy, method, args) -> path);
    }

    /**
     * A repository that finds the given artifacts and can read every path but "secret/".
     */
    @SuppressWarnings("unchecked")
    private static Repo<WorkContext> repo(List<Artifact> found) {
        return (Repo<WorkContext>) Proxy.newProxyInstance(Repo.class.getClassLoader(), new Class[]{Repo.class},
                (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "findArtifacts":
                            return found;
                        case "canRead":
                            return !((String) args[0]).startsWith("secret/");
                        default:
                            return java.lang.reflect.InvocationHandler.invokeDefault(proxy, method, args);
                    }
                });
    }

    @Test
    void findFirstArtifactSkipsUnreadableAndRejectedMatches() {
        Repo<WorkContext> repo = repo(List.of(artifact("secret/a.tgz"), artifact("x/b.tgz"), artifact("x/c.tgz")));
        assertEquals("x/c.tgz", repo.findFirstArtifact("x", "*.tgz", a -> a.getPath().startsWith("x/c")).getPath());
        assertEquals("x/b.tgz", repo.findFirstArtifact("x", "*.tgz", a -> true).getPath());
        assertNull(repo.findFirstArtifact("x", "*.tgz", a -> a.getPath().startsWith("secret/")));
        assertFalse(repo.isRepoBlockingSchema1());
    }

    @Test
    void removeNonPrintableCharactersKeepsLineBreaksAndTabs() {
        assertEquals("a\tb\nc\r", InternalStringUtils.removeNonPrintableCharacters("a\tb\u0000\nc\r\u0007é"));
        assertNull(InternalStringUtils.removeNonPrintableCharacters(null));
    }
}
