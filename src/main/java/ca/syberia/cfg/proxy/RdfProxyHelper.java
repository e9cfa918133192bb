package ca.syberia.cfg.proxy;

import ca.syberia.cfg.ConfigSchema;
import ca.syberia.field.AlgorithmToken;
import ca.syberia.field.NmxField;
import ca.syberia.field.NmxFieldFactory;
import ca.syberia.field.NmxSchema;
import ca.syberia.field.PredefinedTokens;
import ca.syberia.field.RdfSchema;
import ca.syberia.rdf.NmxRdfModel;
import ca.syberia.rdf.RdfModelReadOnly;
import ca.syberia.rdf.SchemaException;
import ca.syberia.rdf.Triple;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Helper class with methods to perform RDF operations needed by proxy classes
 */
class RdfProxyHelper {
    private static final String TEMPLATED_ENTRY = "Templated Entry <";

    private RdfProxyHelper() {
        // everything is static
    }

    /**
     * The template is assumed to be the entry URI cut at its last "#_". For example, "a#b#_2"
     * gives the template "a#b", while the index comes from entry.getIndex().
     */
    private static void generateMetadataForEntry(NmxRdfModel data, NmxRdfModel metadata, NmxField entry) throws SchemaException {
        String entryString = entry.getString();
        int fragmentIndex = entryString.lastIndexOf("#_"); // test for #_ as indexed field fragments are strange
        // An entry URI without "#_" cannot be mapped to a template and is rejected.
        if (fragmentIndex < 0) {
            throw new SchemaException(TEMPLATED_ENTRY + entryString + '>' + " is not properly formed");
        }
        String assumedTemplateEntryString = entryString.substring(0, fragmentIndex);
        NmxField assumedTemplateEntry = NmxFieldFactory.loadResource(assumedTemplateEntryString);
        int entryIndex = entry.getIndex();
        addMetadataForEntry(data, metadata, entry, entryIndex, assumedTemplateEntry);
        addViewForEntry(data, metadata, entryIndex, assumedTemplateEntry);
    }

    /**
     * Copies the template's metadata onto the entry, then attaches the entry to an owner. A
     * resource pointing at the template through TERMS_TEMPLATE becomes the owner, ordered by
     * entryIndex. Otherwise the template's parent, indexed the same way, becomes the owner and is
     * generated recursively. This throws if no parent exists.
     */
    static void addMetadataForEntry(NmxRdfModel data, NmxRdfModel metadata, NmxField entry, int entryIndex,
            NmxField assumedTemplateEntry) throws SchemaException {
        int numTriplesAdded = addMetadataForEntry(metadata, assumedTemplateEntry, entry, entryIndex);
        // Zero triples means the metadata knows nothing of the assumed template, so the URI guess
        // failed.
        if (numTriplesAdded < 1) {
            throw new SchemaException(TEMPLATED_ENTRY + entry.getString() + "> has no information about it with assumed template " + assumedTemplateEntry.getString());
        }
        Collection<NmxField> possibleOwnersOfTemplateEntry = metadata.getSubjectsWithPredicateObject(ConfigSchema.TERMS_TEMPLATE, assumedTemplateEntry); // look for new owners
        if (possibleOwnersOfTemplateEntry.size() < 1) {
            possibleOwnersOfTemplateEntry = metadata.getParents(assumedTemplateEntry); // try to re-use parent
            if (possibleOwnersOfTemplateEntry.size() < 1) {
                throw new SchemaException("Cannot determine owner of " + TEMPLATED_ENTRY + entry.getString() + "> with assumed template " + assumedTemplateEntry.getString());
            }
            // Only the first owner or parent is used, so collection order decides which one when
            // there are several.
            NmxField templateEntryOwner = possibleOwnersOfTemplateEntry.iterator().next(); // use existing owner if can
            NmxField entryOwner = NmxFieldFactory.makeIndexed(templateEntryOwner, entryIndex);
            int orderForPart = metadata.getOrderForPart(templateEntryOwner, assumedTemplateEntry);
            // The entry is appended only when the owner is a view and the template has no order in
            // its parent. For example, 2 existing parts give order 3.
            if ((orderForPart < 1) && metadata.isResourceSubClassOf(entryOwner, ConfigSchema.TYPE_VIEW)) {
                orderForPart = metadata.getParts(entryOwner).size() + 1; // new instruments might only have parts
            }
            addPart(metadata, entryOwner, entry, orderForPart);
            // The indexed owner's URI must also contain "#_", or the recursion throws
            // SchemaException.
            generateMetadataForEntry(data, metadata, entryOwner); // fix the owner and repeat
        } else {
            NmxField entryOwner = possibleOwnersOfTemplateEntry.iterator().next(); // use existing owner
            addPart(metadata, entryOwner, entry, entryIndex);
        }

    }

    private static void addPart(NmxRdfModel metadata, NmxField entryOwner, NmxField entry, int orderIndex) throws SchemaException {
        if (metadata.isResourceSubClassOf(entryOwner, ConfigSchema.TYPE_VIEW)) {
            metadata.addOrderedPart(entryOwner, entry, orderIndex);
        } else {
            metadata.addPart(entryOwner, entry); // non-views do not need order
        }

    }

    static void addViewForEntry(NmxRdfModel data, NmxRdfModel metadata, int entryIndex,
            NmxField assumedTemplateEntry) throws SchemaException {
        // use same index
        // find views that this entry would have been in
        Collection<NmxField> templateViews = metadata.getSubjectsWithPredicateObject(NmxSchema.TERMS_MODEL, assumedTemplateEntry);
        // Each view that models the template through TERMS_MODEL gets an indexed copy with the
        // same index, and that copy is processed as a templated entry itself.
        for (NmxField templateView: templateViews) {
            // add instead to view of index
            // reuse same index
            // does not need to know order
            NmxField view = NmxFieldFactory.makeIndexed(templateView, entryIndex);
            addMetadataForEntry(data, metadata, view, entryIndex, templateView);
        }

    }

    /**
     * The returned count includes skipped hasPart and value triples. A template holding only those
     * still counts as having information.
     */
    private static int addMetadataForEntry(NmxRdfModel metadata, NmxField templateEntry, NmxField entry, int index) {
        int count = 0;
        for (Triple triple: metadata.getWithSubject(templateEntry)) {

            // Parts are not copied here because addPart attaches the entry to its owner
            // separately.
            if (NmxSchema.DC_HASPART.equals(triple.getPredicateField())) {
                // do nothing, this is handled elsewhere
            } else if (NmxSchema.TERMS_MODEL.equals(triple.getPredicateField())) {
                // preserve model
                // preserve indexing of model with index, but assume always single entry for models.
                metadata.addTriple(entry, NmxSchema.TERMS_MODEL, NmxFieldFactory.makeIndexed(triple.getObjectField(), index,0), triple.isLiteral());
            } else if (RdfSchema.RDF_LABEL.equals(triple.getPredicateField())) {
                // preserve label
                // preserve indexing of resource with 1, label is always the first one
                metadata.addTriple(entry, RdfSchema.RDF_LABEL, NmxFieldFactory.makeIndexed(triple.getObjectField(), index,1), triple.isLiteral());
            } else if (NmxSchema.TERMS_LABEL_REFERENCE.equals(triple.getPredicateField())) {
                // preserve label reference, indexed like the entry
                AlgorithmToken labelRefResource = NmxFieldFactory.makeIndexed(triple.getObjectField(), index, 0);
                metadata.addTriple(entry, NmxSchema.TERMS_LABEL_REFERENCE, labelRefResource, triple.isLiteral());
            } else if (PredefinedTokens.RDF_VALUE.equals(triple.getPredicateField())) {
                // do nothing for now as don't handle indexing or arrays
            } else { // for other settings, just preserve data, no matter what it is
                metadata.addTriple(entry, triple.getPredicateField(), triple.getObjectField(), triple.isLiteral());
            }
            count++;
        }
        // The type index is set even when no triple was copied.
        metadata.setTypeIndex(entry, index);
        return count;
    }

    /** 
     * Given RDF data with templated entries not in metadata, generate the metadata so that data and metadata lines up.
     * If no templated items, then nothing will be done.
     * @param data the data 
     * @param metadata the metadata
     * @throws SchemaException on error
     */
    static void generateTemplatedDataAndMetadataIfNecessary(NmxRdfModel data, NmxRdfModel metadata) throws SchemaException {
        RdfModelReadOnly templateTriples = metadata.getWithPredicate(ConfigSchema.TERMS_TEMPLATE);
        // Without any TERMS_TEMPLATE triple, unknown data resources are left without metadata.
        if (templateTriples == null || templateTriples.size() < 1) {
            // do not have any templates, so just return
            return;
        }

        Collection<NmxField> entries = findUnknownResources(data, metadata); // data element with no metadata are possible templated entries
        // Each pass adds to the metadata, so later entries see the owners and views created for
        // earlier ones.
        for (NmxField entry: entries) {
            generateMetadataForEntry(data, metadata, entry);
        }
    }

    /**
     * A data subject is unknown when the metadata has no triples for it, or none with rdf:type.
     */
    private static Collection<NmxField> findUnknownResources(RdfModelReadOnly data, NmxRdfModel metadata) {
        Collection<NmxField> result = new ArrayList<NmxField>();
        for (NmxField resource: data.getSubjects()) {
            RdfModelReadOnly rdf = metadata.getWithSubject(resource);
            if ((rdf == null) || (rdf.size() < 1)) {
                result.add(resource);
            } else {
                rdf = rdf.getWithPredicate(RdfSchema.RDF_TYPE);
                if ((rdf == null) || (rdf.size() < 1)) {
                    result.add(resource);
                }
            }
        }

        return result;
    }

}
