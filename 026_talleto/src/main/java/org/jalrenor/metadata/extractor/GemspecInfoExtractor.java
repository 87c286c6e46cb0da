package org.jalrenor.metadata.extractor;

import java.io.InputStream;
import java.util.zip.InflaterInputStream;

import org.jalrenor.metadata.extractor.api.GemspecArtifact;
import org.jalrenor.metadata.extractor.model.GemInfo;
import org.jruby.Ruby;
import org.jruby.RubyObject;
import org.jruby.runtime.marshal.UnmarshalStream;
import org.talleto.addon.gems.helpers.GemSpecHelper;

/**
 * Reads a gem's quick index specification (a deflated Marshal of its Gem::Specification) with the given Ruby
 * runtime, which must know Gem::Specification.
 */
public class GemspecInfoExtractor {

    private final Ruby runtime;

    public GemspecInfoExtractor(Ruby runtime) {
        this.runtime = runtime;
    }

    public GemInfo extract(GemspecArtifact artifact) throws Exception {
        try (InputStream in = new InflaterInputStream(artifact.getStream());
             UnmarshalStream unmarshalStream = new UnmarshalStream(runtime, in, null, false)) {
            return GemSpecHelper.buildGemInfo((RubyObject) unmarshalStream.unmarshalObject());
        } finally {
            artifact.dispose();
        }
    }
}
