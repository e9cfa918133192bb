/*
 * Marks configuration models as used whenever a change set edits one of their templated entries.
 * For each changed subject, it looks up the owning model in the configuration RDF, finds that
 * model's part typed as the used flag, and sets it to true in the same change set. A
 * MultipleValuesException from the lookup is logged and skipped.
 */
package ca.syberia.cfg.ui;

import ca.syberia.cfg.ConfigServiceFinder;
import ca.syberia.cfg.ConfigurationRdfModelReadOnly;
import ca.syberia.field.NmxBoolean;
import ca.syberia.field.NmxField;
import ca.syberia.field.PredefinedTokens;
import ca.syberia.rdf.MultipleValuesException;
import ca.syberia.rdf.NmxRdfModel;
import ca.syberia.util.Log;

public class ConfigurationUiHelper {

    /**
     * Private so the class is used only through its static methods.
     */
    private ConfigurationUiHelper() { }

    /**
     * Get the configuration RDF model.
     */
    private static ConfigurationRdfModelReadOnly getRdf() {
        return ConfigServiceFinder.get().getRdf();
    }

    /**
     * Set used = true for any model included in the data changes.
     */
    public static void setUsedIfExists(NmxRdfModel dataChanges) {
        ConfigurationRdfModelReadOnly rdf = getRdf();
        for (NmxField subject : dataChanges.getSubjects()) {
            NmxField model = rdf.getTemplatedEntryOwner(subject);
            // Subjects with no templated owner are left alone.
            if (model != null) {
                try {
                    NmxField used = rdf.getPartOfType(model,
                                    PredefinedTokens.NMX_TYPE_CONFIG_USED);
                    if (used != null) {
                        // Writes into the caller's change set, so the flag is applied together
                        // with the edits that triggered it.
                        dataChanges.setValue(used, NmxBoolean.TRUE);
                    }
                }
                catch (MultipleValuesException e) {
                    Log.warning(ConfigurationUiHelper.class, 17,
                            "Could not find used flag for " + model, e);
                }
            }
        }
    }
}
