/*
 * Shared string constants for the gems REST layer. They cover JAX-RS path templates that capture a
 * gem name and an optional format suffix, and API endpoint paths built by concatenation. They also
 * hold deploy paths and file names for the Marshal 4.8 index files, the property keys for gem
 * metadata, and content types.
 */
package org.talleto.addon.gems.util;

public interface GemsResourceConstants {

    String GEMS_REST_PATH_ROOT = "gems";

    /**
     * Captures one or more characters other than slash and dot. For example, 'rails.json' gives
     * gemName 'rails' and leaves '.json' for the FORMAT capture.
     */
    String GEM_NAME = "{gemName: [^/\\.]+}";

    String FORMAT_XML = "xml";
    String FORMAT_JSON = "json";
    String FORMAT_YAML = "yaml";
    String FORMAT_NONE = "";

    String DEFAULT_FORMAT = FORMAT_JSON;
    /**
     * The first alternative is empty, so the suffix is optional. When a suffix is present, the
     * capture keeps its leading dot (for example '.yaml'). With no suffix, the capture equals
     * FORMAT_NONE.
     */
    String FORMAT = "{format: (|\\." + FORMAT_XML + "|\\." + FORMAT_JSON + "|\\." + FORMAT_YAML + ")}";
    /**
     * Same as FORMAT, except that an '.xml' suffix does not match.
     */
    String FORMAT_NO_XML = "{format: (|\\." + FORMAT_JSON + "|\\." + FORMAT_YAML + ")}";

    String DEFAULT_ENCODING = "utf-8";

    String NIL_CLASSES_TYPE_ARRAY = "<nil-classes type=\"array\"/>";

    String API = "api";
    String API_V1 = API + "/v1";
    String API_V1_GEMS = API_V1 + "/gems";
    String API_V1_API_KEY = API_V1 + "/api_key";
    String GEMS_YANK = API_V1_GEMS + "/yank";

    String API_V1_DEPENDENCIES = API_V1 + "/dependencies";
    String API_V1_SEARCH = API_V1 + "/search";
    // rubygems constants
    String API_KEY_NAME = "rubygems_api_key";

    String MARSHAL_VERSION = "4.8";
    String GEMS_DEPLOY_PATH = "gems";
    /**
     * Evaluates to 'quick/Marshal.4.8'.
     */
    String QUICK_MARSHAL_4_8_DEPLOY_PATH = "quick/Marshal." + MARSHAL_VERSION;
    String RUBYGEMS_UPDATE_GEM = "rubygems-update-3.0.6.gem";
    String GEMSPEC_RZ_EXTENSION = "gemspec.rz";
    String GEM_EXTENSION = "gem";
    String DEPENDENCY_PATH = ".dependencies";
    /**
     * Anchored at the start, so 'gems/rails-7.0.gem' matches. The '.*' may span further slashes,
     * and the expression requires the path to contain '.gem'.
     */
    String GEM_DEPLOY_LAYOUT_PATTERN = "^" + GEMS_DEPLOY_PATH + "/.*" + "\\." + GEM_EXTENSION;

    String FULL_SPECS_4_8_GZ = "specs." + MARSHAL_VERSION + ".gz";
    String LATEST_SPECS_4_8_GZ = "latest_specs." + MARSHAL_VERSION + ".gz";
    String PRERELEASE_SPECS_4_8_GZ = "prerelease_specs." + MARSHAL_VERSION + ".gz";
    /**
     * Holds the three index names, for example 'specs.4.8.gz' and 'latest_specs.4.8.gz'.
     */
    String[] ALL_SPECS = {FULL_SPECS_4_8_GZ, LATEST_SPECS_4_8_GZ, PRERELEASE_SPECS_4_8_GZ};

    String GEM_PREFIX_PROPERTY = "gem";
    String GEM_NAME_PROPERTY = GEM_PREFIX_PROPERTY + ".name";
    String GEM_VERSION_PROPERTY = GEM_PREFIX_PROPERTY + ".version";
    String GEM_PLATFORM_PROPERTY = GEM_PREFIX_PROPERTY + ".platform";
    String GEM_DEPENDENCIES_PROPERTY = GEM_PREFIX_PROPERTY + ".runtime.dependencies";
    String GEM_DEPENDENCIES_PROPERTY_SEPARATOR = "; ";

    //ruby
    String DEFAULT_RUBY_PLATFORM = "ruby";

    //content-type
    String APPLICATION_X_RUBYGEMS = "application/x-rubygems";
    String APPLICATION_X_RUBY_MARSHAL = "application/x-ruby-marshal";
    String APPLICATION_YAML = "application/yaml";
    String APPLICATION_X_YAML = "application/x-yaml";
    String MIME_TYPE_ALL = "*/*";

}
