/*
 * Converts a LicensesInfo to and from XML with an XStream that XStreamFactory builds for that
 * class. The file and stream readers feed into the string reader. A file is opened as a stream,
 * the stream is read whole as UTF-8 text, and that text is parsed, so every read path ends in the
 * same fromXML call.
 */
package org.talleto.addon.license.reader;

import com.google.common.io.Closeables;
import com.thoughtworks.xstream.XStream;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;
import org.talleto.api.license.LicensesInfo;
import org.talleto.factory.xstream.XStreamFactory;

public class LicencesReaderWriter {

    public LicensesInfo read(String xmlContent) {
        XStream xstream = XStreamFactory.create(LicensesInfo.class);
        return (LicensesInfo) xstream.fromXML(xmlContent);
    }

    public LicensesInfo read(File licencesFile) {
        FileInputStream fileInputStream = null;
        try {
            fileInputStream = new FileInputStream(licencesFile);
            return read(fileInputStream);
        } catch (FileNotFoundException e) {
            // A missing file becomes an unchecked exception that carries only the original
            // message, without the cause.
            throw new RuntimeException("File not found: " + e.getMessage());
        } finally {
            // This runs whether parsing succeeds or throws, and also gets null when opening the
            // file failed.
            Closeables.closeQuietly(fileInputStream);
        }
    }

    public LicensesInfo read(InputStream inputStream) {
        String xmlContent;
        try {
            xmlContent = IOUtils.toString(inputStream, "utf-8");
        } catch (IOException e) {
            throw new RuntimeException("Failed to read file content: " + e.getMessage(), e);
        }
        return read(xmlContent);
    }

    public String write(LicensesInfo licenses) {
        XStream xstream = XStreamFactory.create(LicensesInfo.class);
        return xstream.toXML(licenses);
    }
}
