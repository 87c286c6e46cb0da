// Stand-in for the server core: what the web UI shows of a Conan package (binary).
package org.talleto.addon.conan.info;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.Getter;

@Getter
public class ConanPackageInfo {
    private String os;
    private String arch;
    private String buildType;
    private String compiler;
    private String compilerVersion;
    private String compilerRuntime;
    private final Map<String, String> settings = new LinkedHashMap<>();
    private final Map<String, String> options = new LinkedHashMap<>();
    private final List<String> requires = new ArrayList<>();

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private final ConanPackageInfo info = new ConanPackageInfo();

        public Builder os(String os) { info.os = os; return this; }

        public Builder arch(String arch) { info.arch = arch; return this; }

        public Builder buildType(String buildType) { info.buildType = buildType; return this; }

        public Builder compiler(String compiler) { info.compiler = compiler; return this; }

        public Builder compilerVersion(String compilerVersion) { info.compilerVersion = compilerVersion; return this; }

        public Builder compilerRuntime(String compilerRuntime) { info.compilerRuntime = compilerRuntime; return this; }

        public Builder setting(String key, String value) { info.settings.put(key, value); return this; }

        public Builder options(Map<String, String> options) { info.options.putAll(options); return this; }

        public Builder requires(List<String> requires) { info.requires.addAll(requires); return this; }

        public ConanPackageInfo create() {
            return info;
        }
    }
}
