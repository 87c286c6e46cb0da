/*
 * Reads a CRAN PACKAGES index, a series of field stanzas separated by empty lines, into a
 * CranPackagesMetadata. The loop gathers one logical field at a time in a StringBuilder and folds
 * continuation lines into it. When the next field starts, setField stores the finished one on the
 * current CranMetadata. At an empty line or at the end of input, the stanza is added to the map
 * under its name and path. Unknown field names are ignored.
 */
package org.jalrenor.repomd.cran.utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.commons.lang.StringUtils;
import org.jalrenor.repomd.cran.exception.CranParsingException;
import org.jalrenor.repomd.cran.model.CranMetadata;
import org.jalrenor.repomd.cran.model.CranMetadataKey;
import org.jalrenor.repomd.cran.model.CranPackagesMetadata;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CranPackagesParser {
    private static final Logger log = LoggerFactory.getLogger(CranPackagesParser.class);

    public static CranPackagesMetadata parse(InputStream inputStream){
        log.debug("start parsing cran PACKAGES file");
        // A null stream yields null rather than an empty result.
        if(inputStream == null) return null;
        // InputStreamReader decodes with the platform default charset.
        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
        CranPackagesMetadata cranPackagesMetadata = new CranPackagesMetadata();
        try {
            StringBuilder builder = new StringBuilder();
            String line;
            CranMetadata cranMetadata = null;
            while((line = reader.readLine()) != null){
                // A stanza object is created on any line where none exists, blank ones included;
                // repeated blank lines add nothing, because updateCranPackagesMetadata skips an
                // empty builder.
                if(cranMetadata == null) cranMetadata = new CranMetadata();
                // Only an exactly empty line ends a stanza; a line of spaces starts with
                // whitespace, so it is treated as a continuation and contributes only a space that
                // the final trim removes.
                if(notEmpty(line)) {
                    // A line without a colon, or one starting with whitespace, is joined onto the
                    // current field value with a single space.
                    if(notFieldDelimiter(line) || Character.isWhitespace(line.charAt(0))) {
                        builder.append(" ").append(line.trim());
                    } else {
                        // Stores the previous field before starting the new one; on a stanza's
                        // first field the builder is empty and setField returns at once.
                        setField(cranMetadata, builder);
                        builder.setLength(0);
                        builder.append(line);
                    }
                }
                else {
                    // Flushes the pending last field and stores the finished stanza before the
                    // next one begins.
                    updateCranPackagesMetadata(cranPackagesMetadata, cranMetadata, builder);
                    cranMetadata = null;
                    builder.setLength(0);
                }
            }
            // Stores the final stanza when the input does not end with an empty line; if it does,
            // the builder is already empty and nothing is added.
            updateCranPackagesMetadata(cranPackagesMetadata, cranMetadata, builder);
            log.debug("PACKAGES file parsed successfully");
        } catch (IOException e) {
            log.error("Error occurred while parsing cran PACKAGES file: {}", e.getMessage());
            log.debug("Error occurred while parsing cran PACKAGES file", e);
            throw new CranParsingException("Error occurred while parsing cran PACKAGES file", e);
        }
        return cranPackagesMetadata;
    }

    private static boolean notEmpty(String line){
        // Compares exactly with the empty string, so whitespace-only lines count as non-empty.
        return !StringUtils.equals(line, "");
    }

    private static boolean notFieldDelimiter(String line) {
        // Any colon anywhere in the line makes it a field line, not only one right after the field
        // name.
        return !StringUtils.contains(line, ":");
    }

    private static void updateCranPackagesMetadata(CranPackagesMetadata cranPackagesMetadata, CranMetadata cranMetadata,
                                                   StringBuilder builder){
        // A stanza whose key compares equal to an earlier one's under the map comparator replaces
        // that earlier entry.
        if(builder.length() > 0 && cranMetadata != null){
            setField(cranMetadata, builder);
            // The key is built after the last field is stored, so it reflects the final Package
            // and Path values.
            CranMetadataKey key = new CranMetadataKey(cranMetadata.name, cranMetadata.path);
            cranPackagesMetadata.entries.put(key, cranMetadata);
        }
    }

    private static void setField(CranMetadata packageMetadata, StringBuilder builder){
        if(builder.length() == 0) return;
        // Splits at the first colon only, so a value that itself holds a colon, such as "12:00",
        // keeps it; "Depends: R (>= 3.0)" gives the name Depends and the value R (>= 3.0).
        String[] parsedField = builder.toString().split(":", 2);
        // Raised when a stanza begins with a line lacking a colon, since that line is buffered
        // with no field name.
        if(parsedField.length < 2) throw new CranParsingException("Error occurred while parsing cran PACKAGES file - invalid file format");
        String name = parsedField[0].trim();
        String value = parsedField[1].trim();
        switch (name){
            case "Package":
                packageMetadata.name = value;
                break;
            case "Version":
                packageMetadata.version = value;
                break;
            case "License":
                packageMetadata.license = value;
                break;
            case "Title":
                packageMetadata.title = value;
                break;
            case "Author":
                packageMetadata.author = value;
                break;
            case "Maintainer":
                packageMetadata.maintainer = value;
                break;
            case "Description":
                packageMetadata.description = value;
                break;
            case "Priority":
                packageMetadata.priority = value;
                break;
            case "NeedsCompilation":
                packageMetadata.needsCompilation = value;
                break;
            case "Path":
                packageMetadata.path = value;
                break;
            case "OS_type":
                packageMetadata.osType = value;
                break;
            case "License_restricts_use":
                packageMetadata.licenseRestrictsUse = value;
                break;
            case "License_is_FOSS":
                packageMetadata.licenseIsFoss = value;
                break;
            case "MD5sum":
                packageMetadata.md5Sum = value;
                break;
            case "Depends":
                packageMetadata.setDependencies(value);
                break;
            case "Imports":
                packageMetadata.setImports(value);
                break;
            case "Suggests":
                packageMetadata.setSuggests(value);
                break;
            case "LinkingTo":
                packageMetadata.setLinkingTo(value);
                break;
            case "Enhances":
                packageMetadata.setEnhances(value);
                break;
            case "Archs":
                packageMetadata.setArchs(value);
                break;
            // Any other field name is dropped without error.
            default:
                break;
        }
    }
}
