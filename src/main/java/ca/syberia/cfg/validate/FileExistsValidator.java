/*
 * Validates that a path names something that exists and is readable, through one shared instance
 * that is built lazily under the fixed URI.
 */
package ca.syberia.cfg.validate;

import ca.syberia.cfg.ConfigurationRdfModel;
import ca.syberia.cfg.ValidationException;
import ca.syberia.field.NmxField;
import ca.syberia.field.PredefinedTokens;

import java.io.File;

/**
 * FileExistsValidator validates that a file exists and can be read.
 */
public class FileExistsValidator extends AbstractRdfDefinedValidator {

    private static final NmxField URI =
            PredefinedTokens.NMX_VALIDATOR_FILE_EXISTS;
    private static FileExistsValidator s_validator;

    public static FileExistsValidator createValidator() {
        return getValidator(URI);
    }

    /**
     * The uri argument is used only when the single instance is first built; later calls return
     * that same instance.
     */
    private static FileExistsValidator getValidator(NmxField uri) {
        if (s_validator == null) {
            s_validator = new FileExistsValidator(uri);
        }
        return s_validator;
    }

    private FileExistsValidator(NmxField uri) {
        super(uri, PredefinedTokens.NMX_TYPE_VALIDATOR_FILE_EXISTS);
    }

    @Override
    public void addMetadata(ConfigurationRdfModel meta) {
        super.addMetadata(meta);
    }

    @Override
    public boolean isValid(NmxField value) throws ValidationException {
        File file = new File(value.toString());
        if (!file.exists()) {
            throw new ValidationException("File does not exist: " + value);
        }
        if (!file.canRead()) {
            throw new ValidationException("File exists but cannot be read: " + value);
        }
        return true;
    }

    @Override
    public String toString() {
        return "File validator";
    }

}
