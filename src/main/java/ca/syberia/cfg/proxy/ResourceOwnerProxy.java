/*
 * Stands in for a configuration owner whose data and metadata live behind a ConfigGateway,
 * fetching them lazily, caching them and forwarding the propose, accept and commit steps to the
 * gateway. Data and metadata caches are refetched whenever they are null or empty, and a
 * successful metadata fetch also moves the view triples into a separate view cache that addViewRdf
 * reads. Propose keeps only the changed subjects this owner holds, adds values of used template
 * entries and sends them on. Accept drops the data cache and marks a commit as needed, and commit
 * reaches the gateway only while that mark is set. Gateway errors are found by scanning only the
 * responses appended during each call.
 */
package ca.syberia.cfg.proxy;

import ca.syberia.cfg.AcceptException;
import ca.syberia.cfg.CommitException;
import ca.syberia.cfg.ConfigGateway;
import ca.syberia.cfg.ConfigResponse;
import ca.syberia.cfg.ConfigResponseList;
import ca.syberia.cfg.ConfigSchema;
import ca.syberia.cfg.ConfigurationRdfModel;
import ca.syberia.cfg.ConfigurationRdfModelReadOnly;
import ca.syberia.cfg.InstrumentResourceRegistry;
import ca.syberia.cfg.ProposeException;
import ca.syberia.cfg.ResourceInfo;
import ca.syberia.cfg.ViewGuru;
import ca.syberia.cfg.generate.java.AbstractResourceOwner;
import ca.syberia.cfg.generate.java.ConfigResource;
import ca.syberia.field.InstrumentId;
import ca.syberia.field.NmxBoolean;
import ca.syberia.field.NmxField;
import ca.syberia.field.NmxFieldFactory;
import ca.syberia.field.NmxSchema;
import ca.syberia.field.PredefinedTokens;
import ca.syberia.rdf.MultipleValuesException;
import ca.syberia.rdf.NmxRdfModel;
import ca.syberia.rdf.RdfException;
import ca.syberia.rdf.RdfModel;
import ca.syberia.rdf.RdfModelFactory;
import ca.syberia.rdf.RdfModelReadOnly;
import ca.syberia.rdf.SchemaFinder;
import ca.syberia.rdf.Triple;
import ca.syberia.rdf.schema.Label;
import ca.syberia.rdf.turtle.TurtleWriter;
import ca.syberia.util.Log;
import ca.syberia.util.progress.ProgressMonitor;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class ResourceOwnerProxy extends AbstractResourceOwner {

    /**
     * When true and debug logging is on, propose, proposedEntry, accept and entryDeleted write
     * full Turtle dumps of their models; it is static, so it applies to every instance at once.
     */
    static boolean s_extremeLogging = false;

    /**
     * Cached data; null or empty makes getData fetch again, and accept clears it through dumpData.
     */
    private NmxRdfModel m_data = null;

    /**
     * Cached metadata with its view triples already removed; it is set only after a fetch succeeds
     * in getMetadata.
     */
    private NmxRdfModel m_metadata = null;

    /**
     * View triples stripped from the last successfully fetched metadata; it stays null until
     * getMetadata has succeeded once.
     */
    private NmxRdfModel m_viewMetadata = null;

    /**
     * Starts true so the first commit always reaches the gateway; accept sets it again, and only a
     * gateway commit returning true clears it.
     */
    private boolean m_needCommit = true;

    /**
     * Only read by isAllowTemplates; nothing else in this class consults it.
     */
    private final boolean m_allowTemplates;

    private final ConfigGateway m_gateway;

    /**
     * Subjects carrying rdf:value in proposals given to proposedEntry; null until the first such
     * call, and reset after a propose with templates included has folded them into the resource
     * set.
     */
    private Collection<NmxField> m_proposedEntryParts;

    /**
     * Entries recorded by proposedEntry; null when none are pending, and reset together with the
     * entry parts.
     */
    private Collection<NmxField> m_proposedEntries;

    /**
     * @param gateway
     *            Gateway to the proxied owner
     * @param id
     *            The owner of this proxied resource. It should always be a remote device.
     */
    public ResourceOwnerProxy(InstrumentId id, NmxField relativeUri, ConfigGateway gateway) {
        // Defaults to allowing templates.
        this(id, relativeUri, gateway, true);
    }

    /**
     * @param gateway
     *            Gateway to the proxied owner
     * @param id
     *            The owner of this proxied resource. It should always be a remote device.
     * @param allowTemplates
     */
    public ResourceOwnerProxy(InstrumentId id, NmxField relativeUri, ConfigGateway gateway, boolean allowTemplates) {
        // The owner URI is the device-specific form of relativeUri for this instrument, built in
        // the superclass call before the gateway is checked.
        super(ConfigResource.convertToDeviceSpecific(id, relativeUri));
        // Every fetch and every lifecycle step goes through the gateway, so a null one is refused
        // at construction.
        if (gateway == null) {
            throw new IllegalArgumentException("ResourceOwnerProxy's gateway cannot be null!");
        }
        m_gateway = gateway;
        m_allowTemplates = allowTemplates;
    }

    @Override
    public void register() {
        if (Log.isDebug()) {
            Log.debug(this, 5, "Registering resources of " + getUri());
        }
        InstrumentResourceRegistry resourceRegistry = getResourceRegistry();
        resourceRegistry.registerResource(this);
        resourceRegistry.registerProxiedResources(this);
    }

    /**
     * Excludes templates, so pending proposed entry parts are not folded in by this form.
     */
    public Collection<NmxField> propose(ConfigurationRdfModelReadOnly rdf, RdfModelReadOnly changes, ConfigResponseList changeResponses) throws ProposeException {
        return propose(rdf, changes, changeResponses, false);
    }

    /**
     * Returns the caller's changed subjects that belong to this owner, or, when none changed and
     * templates are excluded, the subjects of pending entry parts found in changes without
     * contacting the gateway; with templates included an empty proposal is still sent.
     */
    public Collection<NmxField> propose(ConfigurationRdfModelReadOnly rdf, RdfModelReadOnly changes, ConfigResponseList changeResponses, boolean includeTemplates)
            throws ProposeException {
        if (s_extremeLogging && Log.isDebug()) {
            TurtleWriter tw = new TurtleWriter(false);
            String turtle = new String(tw.write(changes));
            Log.debug(this, 600, "Proposing: (templates " + (includeTemplates ? "" : "not") + " included): " + turtle);
            turtle = new String(tw.write(rdf));
            Log.debug(this, 601, "RDF: " + turtle);
        }
        // getResources builds a new set on each call, so adding pending parts here leaves the
        // caches untouched.
        Collection<NmxField> resources = getResources();
        if (includeTemplates) {
            if (m_proposedEntryParts != null) {
                resources.addAll(m_proposedEntryParts);
                // Clear them, they are now included
                m_proposedEntryParts = null;
                m_proposedEntries = null;
            }
        }
        // Example: with changes on A and B[2] and this owner holding A and B, both survive the
        // filter because B[2] matches B once its index is removed.
        NmxRdfModel myResources = getMyResourceValues(resources, changes);
        if (myResources.isEmpty()) {
            // If no changes were made to me skip propose
            if (!includeTemplates) {
                // But save changes if requested
                if (m_proposedEntryParts != null) {
                    // Only the pending parts are looked up; they are returned without being
                    // proposed and stay pending.
                    myResources = getMyResourceValues(m_proposedEntryParts, changes);
                    // Return any proposed entries
                    return new ArrayList<NmxField>(myResources.getSubjects());
                }
                return Collections.emptyList();
            }
        }
        // Captured before template values are added, so the result lists only the caller's changed
        // subjects and not the template entries added for completeness.
        Collection<NmxField> proposed = new ArrayList<NmxField>(myResources.getSubjects());
        // Add in all the template data that is needed for a valid proposal
        addMyTemplateData(rdf, myResources);
        // The model returned by this hook, not the original, is what the gateway receives.
        myResources = prepareDataForProposal(rdf, myResources);
        try {
            // Remembering the size lets getFirstError inspect only responses appended by this
            // gateway call.
            int sizeBefore = changeResponses.size();
            m_gateway.propose(myResources, changeResponses);
            ConfigResponse error = getFirstError(sizeBefore, changeResponses);
            if (error != null) {
                // A metadata label, when found, replaces the label in the error response so it
                // reads in this owner's terms; without one the gateway's response is thrown
                // unchanged.
                Label errorLabel = getMetadata().getLabel(error.getUri());
                if (errorLabel != null) {
                    error = new ConfigResponse(error.getMessageType(), error.getActivityType(), error.getUri(), errorLabel.toString(), error.getMessage());
                }
                throw new ProposeException(error);
            }
            return proposed;
        } catch (IOException e) {
            if (Log.isDebug()) {
                Log.debug(this, 771, "Error during propose from proxy " + getUri());
            }
            // A transport failure becomes an ERROR response tagged with this owner's URI and
            // label, and the exception carries the whole response list.
            ConfigResponse response = new ConfigResponse(ConfigResponse.MessageType.ERROR, ConfigResponse.ActivityType.PROPOSE, getUri(), getLabel().toString(), e.getMessage());
            changeResponses.add(response);
            throw new ProposeException(changeResponses, e);
        }
    }

    /**
     * Writes into myResources; each changed subject that the model reports as part of a template
     * pulls in that template's used entries.
     */
    private void addMyTemplateData(ConfigurationRdfModelReadOnly rdf, NmxRdfModel myResources) {
        for (NmxField resource : myResources.getSubjects()) {
        	NmxField templateOwner = rdf.getTemplateOwner(resource);
            if (templateOwner != null) {
                // I am a template so make sure we get all the data and metadata so the propose is valid
                addEntireTemplateData(rdf, myResources, templateOwner);
            }
        }
    }

    protected NmxRdfModel prepareDataForProposal(ConfigurationRdfModelReadOnly rdf, NmxRdfModel myResources) {
        // Generic Resource Owner does not modify its data
        // Subclasses may change the data before it is proposed
        return myResources;
    }

    /**
     * Example: with three responses before the call and five after, only the responses at
     * positions three and four are checked; the first ERROR wins and other message types are
     * ignored.
     */
    private ConfigResponse getFirstError(int sizeBefore, ConfigResponseList changeResponses) {
        if (changeResponses.size() > sizeBefore) {
            for (int i = sizeBefore; i < changeResponses.size(); i++) {
                ConfigResponse response = changeResponses.get(i);
                if (response.getType() == ConfigResponse.MessageType.ERROR) {
                    return response;
                }
            }
        }
        return null;
    }

    /**
     * Copies the value of each changed subject that belongs to this owner; subjects without a
     * value are left out, and the shared EMPTY_MODEL comes back when no subject matches.
     */
    private NmxRdfModel getMyResourceValues(Collection<NmxField> myResources, RdfModelReadOnly changes) {
        Collection<NmxField> changedResources = new ArrayList<NmxField>(changes.getSubjects());
        retainMyResources(changedResources, myResources);
        if (changedResources.isEmpty()) {
            return NmxRdfModel.EMPTY_MODEL;
        }
        NmxRdfModel answer = RdfModelFactory.loadNmxRdfModel(changedResources.size());
        for (NmxField resource : changedResources) {
            NmxField value = changes.getValue(resource);
            if (value != null) {
                answer.setValue(resource, value);
            }
        }
        return answer;
    }

    /**
     * Removes from the first collection, in place, every field that is neither in the second nor,
     * when indexed, present there once its index is removed; so X[3] is kept when X is owned.
     */
    void retainMyResources(Collection<NmxField> resourcesToCheck, Collection<NmxField> allMyResources) {
        Iterator<NmxField> iter = resourcesToCheck.iterator();
        while (iter.hasNext()) {
            NmxField resourceToCheck = iter.next();
            if (!(allMyResources.contains(resourceToCheck) || (resourceToCheck.isIndexed() && allMyResources.contains(NmxFieldFactory.removeIndex(resourceToCheck))))) {
                iter.remove();
            }
        }
    }

    /**
     * Parts whose used flag is false are skipped, and a part without a flag counts as used; the
     * flag's value must be an NmxBoolean.
     */
    private void addEntireTemplateData(ConfigurationRdfModelReadOnly rdf, NmxRdfModel changes, NmxField templateOwner) {
        try {
            Collection<NmxField> parts = rdf.getParts(templateOwner);
            for (NmxField part : parts) {
            	NmxField usedFlag = rdf.getPartOfType(part, PredefinedTokens.NMX_TYPE_CONFIG_USED);
                if (usedFlag != null) {
                    // Check if this entry is to be used
                    boolean used = ((NmxBoolean) rdf.getValue(usedFlag)).booleanValue();
                    if (!used) {
                        // This entry is not to be used, continue with next entry
                        continue;
                    }
                }
                Collection<Triple> entireTemplate = rdf.getDocumentAsCollection(part);
                // Read again for each part, so subjects already in changes, including values
                // copied from earlier parts, are never overwritten by template values.
                Collection<NmxField> excludes = changes.getSubjects();
                for (Triple triple : entireTemplate) {
                    if (triple.getPredicateField().equals(PredefinedTokens.RDF_VALUE)) {
                        if (!excludes.contains(triple.getSubjectField())) {
                        	changes.addTriple(triple);
                        }
                    }
                }
                if (usedFlag != null) {
                    // The flag's own document is dropped so the flag is not proposed, even if its
                    // value was copied above.
                    changes.removeDocument(usedFlag);
                }
            }
        } catch (RdfException e) {
            // An RdfException stops the remaining parts from being added, but the propose goes on
            // with whatever was gathered.
            Log.warning(this, 5, "Could not add template data to proxy proposal", e);
        }
    }

    /**
     * Pending entries and parts accumulate across calls until a propose with templates included
     * consumes them.
     */
    public void proposedEntry(NmxField entry, RdfModelReadOnly proposal) {
        if (s_extremeLogging && Log.isDebug()) {
            Log.debug(this, 602, "Setting proposed entry " + entry + " with proposal " + new String(new TurtleWriter(false).write(proposal)));
        }
        if (m_proposedEntries == null) {
            // There will usually only be one proposed entry so only allocate space for one
            m_proposedEntries = new ArrayList<NmxField>(1);
        }
        m_proposedEntries.add(entry);
        if (m_proposedEntryParts == null) {
            m_proposedEntryParts = proposal.getWithPredicate(PredefinedTokens.RDF_VALUE).getSubjects();
        } else {
            m_proposedEntryParts.addAll(proposal.getWithPredicate(PredefinedTokens.RDF_VALUE).getSubjects());
        }
    }

    public Collection<NmxField> getProposedEntries() {
        // May be null, and returns the internal list itself.
        return m_proposedEntries;
    }

    /**
     * The gateway accept takes no model and accepts what was proposed earlier; changes only decide
     * whether this owner is involved and which subjects are returned.
     */
    public Collection<NmxField> accept(RdfModelReadOnly changes, ConfigResponseList changeResponses) throws AcceptException {
        RdfModel myResourceValues = getMyResourceValues(getResources(), changes);
        if (myResourceValues.isEmpty()) {
            return Collections.emptyList();
        }
        if (s_extremeLogging && Log.isDebug()) {
            Log.debug(this, 603, "accepting " + new String(new TurtleWriter(false).write(changes)));
        }
        // The data cache is dropped and a commit is flagged before the gateway call, so even a
        // failed accept forces a refetch and a later commit attempt.
        dumpData();
        setNeedsCommit(true);
        try {
            // Accept doesn't change the changes so we just need the Responses returned
            int sizeBefore = changeResponses.size();
            m_gateway.accept(changeResponses);
            ConfigResponse response = getFirstError(sizeBefore, changeResponses);
            if (response != null) {
                throw new AcceptException(response);
            }
        } catch (IOException e) {
            if (Log.isDebug()) {
                Log.debug(this, 772, "Error during accept from owner " + getUri());
            }
            changeResponses.add(new ConfigResponse(ConfigResponse.MessageType.ERROR, ConfigResponse.ActivityType.ACCEPT, getUri(), getLabel().toString(), e.getMessage()));
            throw new AcceptException(changeResponses, e);
        }
        return myResourceValues.getSubjects();

    }

    public Collection<NmxField> commit(ConfigResponseList changeResponses) throws CommitException {
        Log.debug(this, 604, "Committing");
        // Read before the try so the error response can use it; a null label falls back to the
        // URI.
        String label = getLabelString();
        try {
            if (needsCommit()) {
                int sizeBefore = changeResponses.size();
                // A false return leaves the commit flag set so the next commit retries, but
                // appended responses are still scanned for errors.
                if (m_gateway.commit(changeResponses)) {
                    setNeedsCommit(false);
                }
                ConfigResponse error = getFirstError(sizeBefore, changeResponses);
                if (error != null) {
                    throw new CommitException(error);
                }
            }
        } catch (IOException e) {
            Log.error(this, 888, "Error during commit", e);
            String message = e.getMessage();
            ConfigResponse response = new ConfigResponse(ConfigResponse.MessageType.ERROR, ConfigResponse.ActivityType.COMMIT, getUri(), label == null ? getUri()
                    .toString() : label, message == null ? e.getClass().toString() : message);
            changeResponses.add(response);
            throw new CommitException(changeResponses, e);
        }
        // Returns every resource, not only changed ones; after accept this refetches the data.
        return getResources();
    }

    @Override
    public void addRdf(ConfigurationRdfModel rdf, NmxField parentResourceUri) {
        ProgressMonitor monitor = new ProgressMonitor("Add RDF for " + getUri());
        // Links this owner as a part of the parent only when a parent is given.
        if (parentResourceUri != null) {
            rdf.addPart(parentResourceUri, getUri());
        }
        // A failed fetch yields an empty model, so nothing is added for it.
        rdf.addTriples(getData());
        monitor.incrementPercentDone(this, 25);
        // Fetching metadata here also fills the view cache that addViewRdf depends on.
        rdf.addTriples(getMetadata());
        monitor.setDone(this);
    }

    @Override
    public void addViewRdf(ConfigurationRdfModel rdf, ViewGuru viewGuru, NmxField defaultParentView) {
        ProgressMonitor monitor = new ProgressMonitor("Add View RDF for " + getUri());
        // The view metadata comes from the last successful metadata fetch; with none, no views are added.
        addReorderedViewSequences(getCachedViewMetadata(), rdf, viewGuru);
        monitor.setDone(this);
    }

    /**
     * Creates a new model containing only view metadata. If a metadata from the passed model contains view metadata (viewparts etc). The entire metadata resource is removed from
     * passed model and added to the new model. The new model is returned.
     *
     * @param source
     *            The source metadata to strip view metadata from. The source value is altered.
     * @return The new model containing the stripped metadata.
     */
    protected NmxRdfModel stripViewMetadata(NmxRdfModel source) {
        NmxRdfModel result = RdfModelFactory.loadNmxRdfModel(50);
        // Each schema subclass of the view type is moved, so the caller's metadata keeps no view
        // resources of those types.
        Collection<NmxField> viewTypes = SchemaFinder.get().getSubClassesOf(ConfigSchema.TYPE_VIEW);
        for (NmxField viewType : viewTypes) {
            stripViewMetadataForType(source, result, viewType);
        }
        return result;
    }

    private void stripViewMetadataForType(NmxRdfModel source, NmxRdfModel result, NmxField viewType) {
        Collection<NmxField> resources = source.getResourcesOfType(viewType);
        for (NmxField resource : resources) {
            stripViewMetadataForResource(source, result, resource);
        }
    }

    private void stripViewMetadataForResource(NmxRdfModel source, NmxRdfModel result, NmxField resource) {
        // The whole metadata document of the resource moves from source to result.
        NmxRdfModel metadata = source.getMetadata(resource);
        source.removeTriples(metadata);
        result.addTriples(metadata.getTriples());
    }

    private void addReorderedViewSequences(NmxRdfModel viewMetadata, ConfigurationRdfModel rdfToAddTo, ViewGuru viewGuru) {
        // The top view is always the guru's entry point, which also serves as the first default
        // parent for its parts.
        NmxField view = getTopViewForProxied(viewGuru);
        addAllViewMetadataExceptParts(viewMetadata, rdfToAddTo, view);
        addReorderedViewParts(viewMetadata, rdfToAddTo, viewGuru, viewGuru.getEntryPoint(), view);
    }

    private void addReorderedViewParts(NmxRdfModel viewMetadata, ConfigurationRdfModel rdfToAddTo, ViewGuru viewGuru, NmxField defaultParentView, NmxField view) {
        if (viewMetadata == null) {
            return;
        }
        Collection<NmxField> viewParts = viewMetadata.getParts(view);
        if (viewParts == null) {
            return;
        }
        for (NmxField viewPart : viewParts) {
            addReorderedView(viewMetadata, rdfToAddTo, viewGuru, defaultParentView, viewPart);
        }
        // Template links on the view are copied along with the full document of each template they
        // point to.
        Collection<Triple> templates = viewMetadata.getCollectionWithSubjectPredicate(view, PredefinedTokens.NMX_TERMS_TEMPLATE);
        if (templates != null && !templates.isEmpty()) {
            for (Triple template : templates) {
                rdfToAddTo.addTriple(template);
                rdfToAddTo.addTriples(viewMetadata.getDocument(template.getObjectField()));
            }
        }
    }

    private void addReorderedView(NmxRdfModel viewMetadata, ConfigurationRdfModel rdfToAddTo, ViewGuru viewGuru, NmxField defaultParentView, NmxField viewPart) {
        NmxField model = viewMetadata.getModel(viewPart);
        // The model link may be missing from the view metadata, so the target model is asked for
        // the model of this view.
        if (model == null) {
            // If our local metadata doesn't have the model yet
            // Try the new model for it.
            model = rdfToAddTo.getModelForView(viewPart);
        }
        NmxField parentView = viewGuru.determineParentView(rdfToAddTo.getType(model), rdfToAddTo.getIndex(model), model, viewPart, defaultParentView);
        if (parentView != null) {
            // Parents with no parts can be null
            Collection<NmxField> existingParts = rdfToAddTo.getParts(parentView);
            // Checking existing parts keeps repeated calls from giving the same view part a second
            // order slot.
            if (existingParts == null || !existingParts.contains(viewPart)) {
                // Example: if the parent's next free order is 4, the part is appended there after
                // the existing ones.
                int nextAvailableOrder = rdfToAddTo.getNextAvailableOrder(parentView);
                rdfToAddTo.addOrderedPart(parentView, viewPart, nextAvailableOrder);
            }
        }
        addAllViewMetadataExceptParts(viewMetadata, rdfToAddTo, viewPart);
        // Composite views recurse with themselves as both default parent and current view, placing
        // their own parts beneath them.
        if (rdfToAddTo.isViewComposite(viewPart)) {
            addReorderedViewParts(viewMetadata, rdfToAddTo, viewGuru, viewPart, viewPart);
        }
    }

    private void addAllViewMetadataExceptParts(NmxRdfModel viewMetadata, ConfigurationRdfModel rdfToAddTo, NmxField view) {
        if (viewMetadata == null) {
            return;
        }
        RdfModelReadOnly metadata = viewMetadata.getWithSubject(view);
        for (Triple triple : metadata) {
            // Part links are left to the reordering code, except on valid-values views, whose
            // parts are copied as they stand.
            if (triple.getPredicateField().equals(NmxSchema.DC_HASPART) && !viewMetadata.isResourceSubClassOf(triple.getSubjectField(), ConfigSchema.TYPE_VIEW_VALIDVALUES)) {
                continue;
            }
            rdfToAddTo.addTriple(triple);
            // Copying recurses into each object except model links, pulling in nested view
            // descriptions but not the data model itself.
            if (!triple.getPredicateField().equals(PredefinedTokens.NMX_TERMS_MODEL)) {
                addAllViewMetadataExceptParts(viewMetadata, rdfToAddTo, triple.getObjectField());
            }
        }
    }

    private boolean isCacheGood(RdfModelReadOnly cache) {
        // An empty model counts as no cache, so an owner whose gateway returns nothing is asked
        // again on every call.
        return cache != null && cache.size() != 0;
    }

    public NmxRdfModel getData() {
        if (isCacheGood(m_data)) {
            return m_data;
        }
        try {
            NmxRdfModel data;
            try {
                data = m_gateway.getData();
                m_data = data;
                return data;
            } catch (IOException e) {
                Log.warning(this, 1, "Could not get data for " + getUri(), e);
                // Failures return the shared EMPTY_MODEL without caching it, so the next call
                // retries the gateway.
                return NmxRdfModel.EMPTY_MODEL;
            }
        } catch (Exception e) {
            Log.warning(this, 3, "Could not get fresh data for " + getUri(), e);
            return NmxRdfModel.EMPTY_MODEL;
        }
    }

    public NmxRdfModel getMetadata() {
        if (isCacheGood(m_metadata)) {
            return m_metadata;
        }
        try {
            NmxRdfModel metadata = getFreshMetadata();
            // Template generation runs before the view triples are stripped, and it may fetch the
            // data first.
            RdfProxyHelper.generateTemplatedDataAndMetadataIfNecessary(getData(), metadata);
            // The view cache is replaced on each successful fetch, and stripping removes the view
            // triples from the cached metadata.
            m_viewMetadata = stripViewMetadata(metadata);
            m_metadata = metadata;
            return metadata;
        } catch (Exception e) {
            Log.warning(this, 3, "Could not get fresh data for " + getUri(), e);
            // As with data, a failure is not cached and the next call retries.
            return NmxRdfModel.EMPTY_MODEL;
        }
    }

    protected NmxRdfModel getFreshMetadata() throws IOException {
        // Subclasses may override where fresh metadata comes from; the default asks the gateway.
        return m_gateway.getMetadata();
    }

    protected NmxField getValueForResource(NmxField parentType, int parentTypeIndex, NmxField type, int typeIndex) {
        // The resource is found through the metadata and its value read from the data, so either
        // call may fetch.
        NmxField uri = getResource(parentType, parentTypeIndex, type, typeIndex);
        if (uri == null) {
            return null;
        }
        return getData().getValue(uri);
    }

    protected NmxField getResource(NmxField parentType, int parentTypeIndex, NmxField type, int typeIndex) {
        NmxField uri = null;
        try {
            uri = getMetadata().getResource(parentType, parentTypeIndex, type, typeIndex);
        } catch (MultipleValuesException e) {
            // An ambiguous match is logged and yields null, the same as finding nothing.
            Log.warning(this, 32, "Found multiples resource of type: " + type + " and parent type: " + parentType);
        }
        return uri;
    }

    private void dumpData() {
        // Only the data cache is dropped; metadata and view metadata stay cached.
        m_data = null;
    }

    private NmxRdfModel getCachedViewMetadata() {
        return m_viewMetadata;
    }

    public final boolean isAllowTemplates() {
        return m_allowTemplates;
    }

    public final boolean isProxied(NmxField resource) {
        if (getData().containsSubject(resource)) {
            return true;
        }
        if (getMetadata().containsSubject(resource)) {
            return true;
        }
        // Example: X[2] counts as proxied when X is a subject of the data or the metadata.
        if (resource.isIndexed()) {
        	NmxField baseField = NmxFieldFactory.removeIndex(resource);
            return getData().containsSubject(baseField) || getMetadata().containsSubject(baseField);
        }
        return false;
    }

    @Override
    public Collection<NmxField> getResources() {
        Collection<NmxField> data = getData().getSubjects();
        Collection<NmxField> meta = getMetadata().getSubjects();
        // A new set on each call, so callers may add to it freely.
        Set<NmxField> result = new HashSet<NmxField>(data.size() + meta.size());
        result.addAll(data);
        result.addAll(meta);
        return result;
    }

    /**
     * Rebuilds a proposal from the rdf:value triples of every deep part of the template owner and
     * tracks the highest part index; example: parts indexed 0 to 3 remove the entry's base field
     * at index 3.
     */
    public ConfigResponseList entryDeleted(ConfigurationRdfModelReadOnly rdf, NmxField templateOwner, NmxField entry, ConfigResponseList response) throws ProposeException, AcceptException {
        if (s_extremeLogging && Log.isDebug()) {
            Log.debug(this, 605, "entry " + entry + " deleted ");
            Log.debug(this, 606, "rdf: " + new String(new TurtleWriter(false).write(rdf)));
        }
        // Build a new proposal from the values embedded in the template
        ConfigurationRdfModel proposal = new ResourceInfo();
        // Get the embedded RDF in the template
        Collection<NmxField> parts = rdf.getDeepParts(templateOwner);
        int maxIndex = -1;
        for (NmxField part : parts) {
            int index = part.getIndex();
            if (index > maxIndex) {
                maxIndex = index;
            }
            Iterable<Triple> newOwnerRdf = rdf.getDocumentAsCollection(part);
            for (Triple newOwnerTriple : newOwnerRdf) {
                if (newOwnerTriple.getPredicateField().equals(PredefinedTokens.RDF_VALUE)) {
                    proposal.addTriple(newOwnerTriple);
                }
            }
        }
        // Remove the values that will be removed from this owner
        NmxRdfModel metadata = getMetadata();
        // Removal edits the cached metadata in place, and the removed triples then name the data
        // subjects dropped below.
        Collection<Triple> document = metadata.removeDocument(NmxFieldFactory.makeIndexed(NmxFieldFactory.removeIndex(entry), maxIndex));
        NmxRdfModel data = getData();
        for (Triple triple : document) {
            data.removeSubject(triple.getSubjectField());
        }
        // Propose and accept the new values with this owner
        propose(rdf, proposal, response);
        accept(proposal, response);
        return response;
    }

    @Override
	public NmxField getType() {
        // The type comes from metadata, so this may trigger a fetch.
        return getMetadata().getType(getUri());
    }

    private boolean needsCommit() {
        return m_needCommit;
    }

    private void setNeedsCommit(boolean needsCommit) {
        m_needCommit = needsCommit;
    }

    @Override
    public NmxField getViewUri() {
        // Derived from the owner URI alone, with no fetch.
        return NmxFieldFactory.addSuffixToUri(getUri(), PredefinedTokens.SUFFIX_DEFAULTVIEW);
    }

    private NmxField getTopViewForProxied(ViewGuru guru) {
        return guru.getEntryPoint();
    }

    /**
     * Equality is by identity, so two proxies for the same URI are still distinct; hashCode
     * follows suit.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }

        return this == obj;
    }

    @Override
    public int hashCode() {
        return System.identityHashCode(this);
    }

}
