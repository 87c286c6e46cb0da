package org.jalrenor.repomd.cocoapods.util;

import java.util.regex.Pattern;

/**
 * The parts of a podspec (Ruby or JSON) that the index reads or rewrites.
 */
public interface PodspecPatterns {

    /**
     * The "source" object of a JSON podspec with the white space before it.
     */
    Pattern JSON_SOURCE = Pattern.compile("\\s*\"source\"\\s*:\\s*\\{[^}]*}");

    /**
     * A Ruby podspec's attribute, e.g. s.name = 'Foo' or spec.version = "1.0": group 1 the attribute, 2 the value.
     */
    Pattern RUBY_ATTRIBUTE = Pattern.compile("^\\s*\\w+\\.(name|version)\\s*=\\s*(['\"])(.*?)\\2", Pattern.MULTILINE);

    /**
     * A Ruby podspec's source hash: s.source = { ... } (group 1 its content, which may hold #{...}).
     */
    Pattern RUBY_SOURCE = Pattern.compile("^\\s*\\w+\\.source\\s*=\\s*\\{((?:[^}#]|#\\{[^}]*}|#)*)}", Pattern.MULTILINE | Pattern.DOTALL);

    /**
     * A key of a Ruby hash, :git => 'url' or git: 'url' (group 1 the key, 3 the quoted value, 4 an unquoted one).
     */
    Pattern RUBY_HASH_ENTRY = Pattern.compile(
            ":?(\\w+)\\s*(?:=>|:)\\s*(?:(['\"])(.*?)\\2|([\\w.]+))");

    /**
     * A Ruby podspec's licence: s.license = 'MIT' or s.license = { :type => 'MIT', ... }.
     */
    Pattern RUBY_LICENSE = Pattern.compile(
            "^\\s*\\w+\\.licen[sc]e\\s*=\\s*(?:(['\"])(.*?)\\1|\\{[^}]*?:?type\\s*(?:=>|:)\\s*(['\"])(.*?)\\3)",
            Pattern.MULTILINE);
}
