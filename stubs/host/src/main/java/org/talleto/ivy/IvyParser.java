// Stand-in for the server core: reads an Ivy descriptor (ivy.xml) into Ivy's module descriptor.
package org.talleto.ivy;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.apache.ivy.core.module.descriptor.ModuleDescriptor;
import org.apache.ivy.core.settings.IvySettings;
import org.apache.ivy.plugins.parser.xml.XmlModuleDescriptorParser;

public class IvyParser {

    /**
     * The descriptor that the stream holds (its contentLength bytes), read without validation.
     */
    public ModuleDescriptor getModuleDescriptorForStringContent(InputStream input, long contentLength)
            throws Exception {
        File file = File.createTempFile("ivy", ".xml");
        try {
            Files.copy(input, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return XmlModuleDescriptorParser.getInstance().parseDescriptor(new IvySettings(), file.toURI().toURL(),
                    false);
        } finally {
            file.delete();
        }
    }
}
