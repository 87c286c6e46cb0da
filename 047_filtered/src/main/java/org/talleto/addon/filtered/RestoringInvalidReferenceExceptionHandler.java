/*
 * Lets template rendering continue past undefined references by writing the offending ${...} text,
 * taken from the exception's instruction stack, into the output; every other template error is
 * rethrown.
 */
package org.talleto.addon.filtered;

import freemarker.core.Environment;
import freemarker.core.InvalidReferenceException;
import freemarker.template.TemplateException;
import freemarker.template.TemplateExceptionHandler;

import java.io.IOException;
import java.io.Writer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Restores Missing variables that can't be resolved in freemarker template tokens and writes them to the output as is.
 */
public class RestoringInvalidReferenceExceptionHandler implements TemplateExceptionHandler {
    /**
     * Greedy, so a match runs from the first "${" to the last "}" on the same line.
     */
    private final Pattern missingVarMessagePattern = Pattern.compile("\\$\\{(?:.+)\\}");

    @Override
    public void handleTemplateException(TemplateException te, Environment env, Writer out) throws TemplateException {
        // Rethrowing any other error type aborts processing.
        if (!(te instanceof InvalidReferenceException)) {
            throw te;
        }
        try {
            Matcher missingVarMessageMatcher = missingVarMessagePattern.matcher(te.getFTLInstructionStack());
            if (missingVarMessageMatcher.find()) {
                out.append(missingVarMessageMatcher.group(0));
            } else {
                // Used when the instruction stack holds no ${...} text.
                out.append("${INVALID.REF}");
            }
        } catch (IOException e) {
            throw new TemplateException("Failed to substitute missing variable. Cause: " + e, env);
        }
    }
}
