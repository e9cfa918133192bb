/*
 * Validates directory paths through two shared instances, one that creates missing paths and one
 * that does not. The two factory methods map a boolean or one of the two URIs to the matching
 * instance, which is built on first request and reused after that. The create flag is also written
 * as metadata.
 */
package ca.syberia.cfg.validate;

import ca.syberia.cfg.ConfigSchema;
import ca.syberia.cfg.ConfigurationRdfModel;
import ca.syberia.cfg.ValidationException;
import ca.syberia.field.NmxBoolean;
import ca.syberia.field.NmxField;
import ca.syberia.field.PredefinedTokens;

import java.io.File;

/**
 * DirectoryValidator validates that a directory exists and can optionally, create
 * a directory if it doesn't exist (creates everything in the path).
 */
public class DirectoryValidator extends AbstractRdfDefinedValidator {

    private static final NmxField CREATE_URI =
            PredefinedTokens.NMX_VALIDATOR_DIRECTORY_CREATE;
    private static DirectoryValidator s_createValidator;

    private static final NmxField NOCREATE_URI =
            PredefinedTokens.NMX_VALIDATOR_DIRECTORY_NOCREATE;
    private static DirectoryValidator s_noCreateValidator;

    private final boolean m_attemptToCreatePath;

    public static DirectoryValidator createValidator(boolean attemptToCreatePath) {
        return attemptToCreatePath ?
            getCreateValidator() :
            getNoCreateValidator();

    }

    public static DirectoryValidator createValidator(NmxField uri) {
        if (CREATE_URI.equals(uri)) {
            return getCreateValidator();
        } else if (NOCREATE_URI.equals(uri)) {
            return getNoCreateValidator();
        }
        // Any URI other than the two known ones gives null rather than an instance.
        return null;
    }

    private static DirectoryValidator getNoCreateValidator() {
        if (s_noCreateValidator == null) {
            s_noCreateValidator = new DirectoryValidator(NOCREATE_URI, false);
        }
        return s_noCreateValidator;
    }

    private static DirectoryValidator getCreateValidator() {
        if (s_createValidator == null) {
            s_createValidator = new DirectoryValidator(CREATE_URI, true);
        }
        return s_createValidator;
    }

    private DirectoryValidator(NmxField uri, boolean attemptToCreatePath) {
        super(uri, PredefinedTokens.NMX_TYPE_VALIDATOR_DIRECTORY);
        m_attemptToCreatePath = attemptToCreatePath;
    }

    @Override
    public void addMetadata(ConfigurationRdfModel meta) {
        super.addMetadata(meta);
        meta.addTriple(
            this.getUri(),
            ConfigSchema.TERMS_CREATEDIRECTORY,
            NmxBoolean.get(m_attemptToCreatePath),
            true);
    }

    @Override
    public boolean isValid(NmxField value) throws ValidationException {
        File file = new File(value.toString());
        if (file.isDirectory()) {
            return true;
        } else if (m_attemptToCreatePath) {
            // mkdirs creates the whole chain of missing parent directories, so this check has a
            // side effect on the file system.
            if (file.mkdirs()) {
                return true;
            } else {
                throw new ValidationException("Path can not be created: " + value);
            }
        } else {
            throw new ValidationException("Path does not exist: " + value);
        }
    }

    @Override
    public String toString() {
        return m_attemptToCreatePath ? "Active file path validator" : "Passive file path validator";
    }

}
