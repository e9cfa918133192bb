package ca.syberia.cfg;

import ca.syberia.cfg.validate.ValidValuesList;
import ca.syberia.cfg.validate.ValidatorFactory;
import ca.syberia.field.InstrumentId;
import ca.syberia.field.NmxBoolean;
import ca.syberia.field.NmxField;
import ca.syberia.field.NmxFieldFactory;
import ca.syberia.field.NmxInstrumentId;
import ca.syberia.field.PredefinedTokens;
import ca.syberia.rdf.NmxRdfModel;
import ca.syberia.rdf.RdfException;
import ca.syberia.rdf.RdfModel;
import ca.syberia.rdf.RdfModelFactory;
import ca.syberia.rdf.RdfModelReadOnly;
import ca.syberia.rdf.SchemaException;
import ca.syberia.rdf.Triple;
import ca.syberia.rdf.TripleFactory;
import ca.syberia.util.Log;
import ca.syberia.util.progress.ProgressMonitor;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Classes modifying the configuration.  Since reuse of names for resources and paths changes the
 * meaning of the URIs used to access resources, an upload which replaces various resources has to
 * handled specifically.
 */
class ApplyEquivalentChanges {

    /**
     * Shared by prepareResourceLibraries and the restore path, so it depends on
     * doApplyEquivalentChanges holding the global lock.
     */
    private final InstrumentConfigServiceImpl<? extends ResourceOwnerFactory> m_service;
    /**
     * Maps each active choice to the value it had before it was switched to a default, so a failed
     * apply can set it back.
     */
    private Map<NmxField, NmxField> m_preExistingActiveChoices;		// only used for apply equivalent changes
    /**
     * Maps each deleted modifiable entry to its template and triples, so a failed apply can re-add
     * it.
     */
    private Map<NmxField, EntryDefinition> m_preExistingEntries;		// only used for apply equivalent changes


    public ApplyEquivalentChanges(InstrumentConfigServiceImpl<? extends ResourceOwnerFactory> service) {
        m_service = service;
    }

    /**
     * Applies changes to an instrument,
     * internalizing the resource names if necessary
     *
     * @param externalChanges the equivalent changes to apply
     * @param configEventListeners A collection of listeners for configuration
     *     changes
     * @throws ProposeException The method was unable to apply the given changes
     * @throws AcceptException The given changes could not be accepted
     */
    public ConfigResponseList doApplyEquivalentChanges(
        final ConfigurationRdfModel externalChanges,
        final Collection<ConfigEventListener> configEventListeners)
        throws ProposeException, AcceptException {

        ConfigResponseList response;


        // The whole upload runs under the global service lock. This keeps the shared pre-existing
        // maps and the disabled-events state from mixing with another apply.
        synchronized (m_service.getGlobal()) {
            // *****************************************
            // phase one - internalize data and triples
            // *****************************************
            if (Log.isVerbose()) {
                Log.verbose(this, 8,
                            m_service.getServiceName() + " submitting " +
                            externalChanges.size() + " equivalent changes");
            }
            response = new ConfigResponseList();
            // disable event notification while the changes are applied
            m_service.setEventsEnabled(false);

            try {
                // Template owners are read from the external model, so they still carry the
                // external prefix until prepareResourceLibraries (or the restore) internalizes
                // each one.
                Collection<NmxField> templateOwners =
                    externalChanges.getResourcesOfType(
                        PredefinedTokens.NMX_TYPE_TEMPLATEOWNER);
                // Without template owners only the data triples are needed. Otherwise the full
                // model is internalized so that the library parts and entry documents can be read
                // from it.
                ConfigurationRdfModel source =
                    doInternalize(templateOwners.isEmpty() ?
                            externalChanges.getDataTriples() :
                            externalChanges);

                for (ConfigEventListener listener : configEventListeners) {
                    listener.preprocessInternalizedApply(m_service, source);
                }

                // Internalize the resource library triples
                prepareResourceLibraries(source, templateOwners, response);
                // Any failure in the apply rolls the resource libraries back to their recorded
                // state, then rethrows the original exception.
                try {
                    response.addAll(m_service.apply(source.getDataTriples()));

                    // if success now re-enable events
                    m_service.setEventsEnabled(true);
                } catch (ProposeException e) {
                    restoreResourceLibrariesAfterApplyEquivalentDueToError(templateOwners);
                    throw e;
                } catch (AcceptException e) {
                    restoreResourceLibrariesAfterApplyEquivalentDueToError(templateOwners);
                    throw e;
                } catch (RuntimeException e) {
                    restoreResourceLibrariesAfterApplyEquivalentDueToError(templateOwners);
                    throw e;
                }
                // Reached only when the apply succeeded, because every failure above is rethrown.
                for (ConfigEventListener listener : configEventListeners) {
                    listener.postprocessInternalizedApply(m_service, source);
                }
            } finally {
                // re-enable events, will be already enabled if success
                m_service.setEventsEnabled(true);
            }

            // all changes applied, sync views
            m_service.applyEvent();
        }
        return response;
    }

    /**
     * Best-effort rollback. Failures are logged and not thrown, so the caller's original exception
     * is the one that propagates.
     */
    private void restoreResourceLibrariesAfterApplyEquivalentDueToError(
        Collection<NmxField> externalTemplateOwners) {
        Log.warning(this, 1, m_service.getInstrumentId() +
                    " applying equivalent changes failed - attempting to restore previous resource libraries");
        try {
            // delete all changes for rollback
            // we pass null as the response object should have no responses, hence we will not be adding
            // any responses from deleting.
            for (NmxField templateOwner : externalTemplateOwners) {
                // Passing null for both response and map means nothing is recorded and no delete
                // responses are kept.
                deleteAllExistingEntries(null, internalize(templateOwner, m_service.getInstrumentId().getModel()), null);
            }

            // Null only if prepareResourceLibraries has never run on this instance.
            if (m_preExistingEntries != null) {
                for (Map.Entry<NmxField, EntryDefinition> entry : m_preExistingEntries.entrySet()) {
                    EntryDefinition value = entry.getValue();
                    ConfigurationRdfModelReadOnly saved = new ResourceInfoReadOnly(value.getSource());
                    NmxField added = m_service.addEntry(value.getTemplate(), entry.getKey(), false, saved);
                    // addEntry writes a used flag of FALSE; a saved TRUE is given back.
                    NmxField usedFlag = NmxFieldFactory.addSuffixToUri(entry.getKey(),
                                                                       PredefinedTokens.RESOURCE_CONFIG_USED);
                    if (NmxBoolean.TRUE.equals(saved.getValue(usedFlag))) {
                        m_service.setEntryReadyToUse(added);
                    }
                }
            }
            if (m_preExistingActiveChoices != null) {
                for (Map.Entry<NmxField, NmxField> entry : m_preExistingActiveChoices.entrySet()) {
                    NmxField activeChoice = entry.getKey();
                    NmxField value = entry.getValue();
                    // A choice that cannot be restored is logged and skipped, so the remaining
                    // choices are still restored.
                    try {
                        m_service.setValue(activeChoice, value);
                    } catch (ConfigurationException e) {
                        Log.warning(this, 640,
                                    "Could not set " + activeChoice + " back to " + value);
                    }
                }
            }
        } catch (ConfigurationException e1) {
            Log.warning(this, 2,
                        m_service.getInstrumentId() +
                        " Failed to restore previous resource libraries", e1);
        }
    }

    private void prepareResourceLibraries(ConfigurationRdfModel source,
                                          Collection<NmxField> externalTemplateOwners,
                                          ConfigResponseList response
    ) throws ProposeException, AcceptException {
        // New maps on every call, so a restore only reverts what this upload changed.
        m_preExistingActiveChoices = new HashMap();		// active choice setting for template owner
        m_preExistingEntries = new HashMap();			// previous entries for template owner
        for (NmxField externalTemplateOwner : externalTemplateOwners) {
            // External owners must be mapped into this instrument's namespace before the service
            // can look them up.
            NmxField templateOwner =
                internalize(externalTemplateOwner, m_service.getInstrumentId().getModel());

            // any list that is not add and deletable can be ignored.
            if (isAddAndDeletableFrom(templateOwner)) {

                // Active choices are moved to a non-modifiable value first, so none of them points
                // at an entry that is about to be deleted.
                try {
                    // ensure active choice is set to a valid value for that entry.
                    setActiveChoiceToAnyDefaultChoice(templateOwner, m_preExistingActiveChoices);

                    // delete all pre-existing resource entries in that resource library
                    deleteAllExistingEntries(response, templateOwner, m_preExistingEntries);

                    // The template comes from the current configuration, not from the uploaded
                    // model.
                    NmxField template = m_service.getRdf().getTemplate(templateOwner);
                    // then send over the values for the equivalent changes of that library
                    for (NmxField entry : source.getOrderedParts(templateOwner)) {
                        // only user defined resources are added, default
                        // resources are always there regardless.
                        if (m_service.getRdf().isModifiable(entry)) {
                            // Entries that are not modifiable are skipped; they stay in the
                            // library regardless.
                            NmxField added = m_service.addEntry(template, entry, false, source);
                            // Set flag to ready to use if required
                            m_service.setEntryReadyToUse(added);
                            // The copy took the entry's values; by the uploaded URIs they could
                            // land on another entry, as the new index may differ.
                            source.removeDocument(entry);
                        }
                    }

                    // Cached views of the library are stale once its entries have been replaced.
                    for (NmxField view : m_service.getRdf().getViewsForModel(templateOwner)) {
                        m_service.clearViewCache(view);
                    }
                } catch (RdfException e) {
                    // RDF errors become a single generic propose error, with the cause kept.
                    throw new ProposeException(new ConfigResponse(ConfigResponse.MessageType.ERROR,
                                                                  ConfigResponse.ActivityType.PROPOSE,
                                                                  null,
                                                                  null,
                                                                  "Could not upload configuration due to internal errors"),
                                               e);
                }

            }
        }
    }

    /**
     * Every active choice under the template owner's parent gets the first valid value that is not
     * modifiable. Its previous value is recorded in existingActiveChoices.
     */
    private void setActiveChoiceToAnyDefaultChoice(NmxField templateOwner,
                                                   Map<NmxField, NmxField> existingActiveChoices) throws RdfException, ProposeException, AcceptException {
        ConfigurationRdfModelReadOnly rdf = m_service.getRdf();
        NmxField parent = rdf.getParent(templateOwner);
        Collection<NmxField> activeChoices =
            rdf.getPartsOfTypeOrSubclass(parent, PredefinedTokens.NMX_TYPE_ACTIVECHOICE);

        // pick the first non-modifiable valid value for each active choice
        for (NmxField activeChoice : activeChoices) {
            final NmxField validatorUri = rdf.getValidator(activeChoice);
            // The cast assumes every active choice uses a ValidValuesList validator.
            final ValidValuesList validator =
                (ValidValuesList)ValidatorFactory.load(rdf, validatorUri);

            List<NmxField> validValues = validator.getValidValues();
            NmxField dummyValue = null;
            for (NmxField possible : validValues) {
                if (!rdf.isModifiable(possible)) {
                    dummyValue = possible;
                    break;
                }
            }

            // Without a non-modifiable value, deleting the modifiable entries could leave the
            // choice with no valid setting.
            if (dummyValue == null) {
                throw new SchemaException(activeChoice +
                                          " must have default values to choose from");
            }
            // The old value is recorded before it is overwritten, so restore can put it back. A
            // second library under the same parent keeps the value recorded by the first.
            existingActiveChoices.putIfAbsent(activeChoice, rdf.getValue(activeChoice));
            m_service.setValue(activeChoice, dummyValue);
        }
    }


    /**
     * Deletes only modifiable entries. Definitions and responses are recorded only when both
     * response and preexistingEntries are non-null.
     */
    private void deleteAllExistingEntries(ConfigResponseList response, NmxField templateOwner,
                                          Map<NmxField, EntryDefinition> preexistingEntries)
        throws ProposeException, AcceptException {

        final ConfigurationRdfModelReadOnly rdf = m_service.getRdf();
        final NmxField template = rdf.getTemplate(templateOwner);
        for (NmxField entry : rdf.getParts(templateOwner)) {
            // delete all pre-existing resource entries in that resource library, ignore any defaults
            if (rdf.isModifiable(entry)) {
                // The document is read before the delete removes it.
                EntryDefinition definition = new EntryDefinition(template, rdf.getDocument(entry));
                ConfigResponseList deleteResponse = m_service.deleteEntry(entry);
                if (response != null && preexistingEntries != null) {
                    preexistingEntries.put(entry, definition);
                    response.addAll(deleteResponse);
                }
            }
        }

    }

    // interface to check if a resource library is able to have entries created/deleted
    // this would be false for entry lists with a fixed list of possible items
    private boolean isAddAndDeletableFrom(NmxField templateOwner) {
        // -1 for the maximum means unbounded.
        int maxEntries = m_service.getRdf().getNumMaxEntries(templateOwner);
        int minEntries = m_service.getRdf().getNumMinEntries(templateOwner);

        // Only a fixed-size list is excluded. For example, min 2 and max 2 gives false, while min
        // 1 and max 5, or min 0 and max 0, give true.
        return ((maxEntries == -1) || (minEntries == 0) ||
                (maxEntries != minEntries));
    }

    /**
     * Converts the resources of the given triples into this instrument's
     * id namespace.
     *
     * @param external the triples of the external configuration
     * @return the internalized triples
     */
    private ConfigurationRdfModel doInternalize(final RdfModelReadOnly external) {
        // Sized to the number of external triples, since each one maps to exactly one internal
        // triple.
        RdfModel result = RdfModelFactory.load(external.size());
        ProgressMonitor monitor =
            new ProgressMonitor("Internalize for " + m_service.getInstrumentId());
        internalize(external, result);
        monitor.setDone(this);
        return new ResourceInfo(result);
    }

    private void internalize(RdfModelReadOnly external, RdfModel internal) {
        int myModelNumber = m_service.getInstrumentId().getModel();
        Iterator<Triple> it = external.iterator();
        while (it.hasNext()) {
            Triple externalTriple = it.next();
            // Every triple is carried over. Only its subject and object may be rewritten.
            internal.addTriple(internalize(externalTriple, myModelNumber));
        }
    }

    private Triple internalize(Triple externalTriple, int myModelNumber) {
        NmxField subject = internalize(externalTriple.getSubjectField(), myModelNumber);
        NmxField object = internalize(externalTriple.getObjectField(), myModelNumber);
        // The predicate and the literal flag are never rewritten.
        return TripleFactory.triple(subject, externalTriple.getPredicateField(), object,
                                    externalTriple.isLiteral());
    }

    /**
     * A prefixed field is resolved to this instrument's resource of the same name if there is one.
     * Otherwise it is re-prefixed with this instrument's id, but only when the prefix is an
     * instrument id of the same model. Any other field is returned unchanged.
     */
    private NmxField internalize(NmxField field, int myModelNumber) {
        NmxField[] unprefixed = field.unprefix();
        if (unprefixed != null) {
            NmxField prefix = unprefixed[0];
            NmxField internalResource = m_service.getResourceByName(unprefixed[1]);
            // replace with the real internal resource, or an equivalent one of the same model
            if (prefix.getClass().equals(NmxInstrumentId.class)) {
                if (internalResource != null) {
                    return internalResource;
                }
                if (((InstrumentId)prefix).getModel() == myModelNumber) {
                    return NmxFieldFactory.makePrefixedField(m_service.getInstrumentId(),
                                                             unprefixed[1]);
                }
            }
        }
        return field;
    }

    /**
     * Uses type to find triples with the same type in the given model, which it
     * uses to copy model relative to the given resource.  This method does not
     * verify if the RDF is valid against the schema.
     *
     * @param resource the resource to copy the triples to
     * @param external source of the triples
     * @param internal target of the copied triples
     * @param ownerType the type of the owner of the resource, or null
     * @param ownerTypeIndex the index of the owner type
     */
    public void internalize(NmxField resource, ConfigurationRdfModelReadOnly external, NmxRdfModel internal,
                            NmxField ownerType, int ownerTypeIndex) {
        // first if already internalized, just assign same values as external
        RdfModelReadOnly exactMatches = external.getWithSubject(resource);
        // If the external model already has triples for this exact subject, they are copied as
        // they are and no equivalence search is done.
        if (exactMatches != null && exactMatches.size() > 0) {
            for (Triple triple : exactMatches) {
                internal.addTriple(triple);
            }
            return;
        }
        // Type and index are read from the internal model, so the resource must already be typed
        // there.
        NmxField type = internal.getType(resource);
        int typeIndex = internal.getIndex(resource);
        Collection<NmxField> equivalentResources = null;
        // with an owner type, only entries which have the same owner type are used
        if (ownerType == null) {
            equivalentResources = external.getResourcesOfType(type, typeIndex);
        } else {
            equivalentResources =
                external.getResources(ownerType, ownerTypeIndex, type, typeIndex);
        }
        // If several external resources match, the triples of all of them are added under the
        // given resource.
        for (NmxField equivalentResource : equivalentResources) {
            for (Triple triple : external.getWithSubject(equivalentResource)) {
                internal.addTriple(resource,
                                   triple.getPredicateField(),
                                   triple.getObjectField(),
                                   triple.isLiteral());
            }
        }
    }


    /**
     * Holds which template an entry belongs to, as well as the triples for
     * that entry.
     */
    static class EntryDefinition {

        /**
         * Snapshot of a deleted entry, used to re-add it when an upload is rolled back.
         */
        private final NmxField m_template;
        private final RdfModelReadOnly m_source;

        /**
         * Constructions a new instance
         *
         * @param template the template that defines the entry
         * @param source the triples for the entry to be added
         */
        EntryDefinition(NmxField template, RdfModelReadOnly source) {
            m_template = template;
            m_source = source;
        }

        /**
         * Gets the template for the entry
         *
         * @return the template URI
         */
        public NmxField getTemplate() {
            return m_template;
        }

        /**
         * Gets the triples to create the entry
         *
         * @return the triples of the entry
         */
        public RdfModelReadOnly getSource() {
            return m_source;
        }
    }
}
