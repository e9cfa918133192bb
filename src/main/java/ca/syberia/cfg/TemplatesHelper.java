package ca.syberia.cfg;

import ca.syberia.cfg.ConfigResponse.ActivityType;
import ca.syberia.cfg.ConfigResponse.MessageType;
import ca.syberia.cfg.notification.SynchronousResourceValueObserver;
import ca.syberia.cfg.proxy.ResourceOwnerProxy;
import ca.syberia.field.NmxBoolean;
import ca.syberia.field.NmxField;
import ca.syberia.field.NmxFieldFactory;
import ca.syberia.field.NmxFieldHelper;
import ca.syberia.field.NmxNumber;
import ca.syberia.field.NmxSchema;
import ca.syberia.field.PredefinedTokens;
import ca.syberia.field.RdfSequenceToken;
import ca.syberia.rdf.MultipleValuesException;
import ca.syberia.rdf.NmxRdfModelReadOnly;
import ca.syberia.rdf.RdfModelFactory;
import ca.syberia.rdf.RdfModelReadOnly;
import ca.syberia.rdf.Triple;
import ca.syberia.rdf.TripleFactory;
import ca.syberia.util.Log;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Static helpers that create, copy, shift and delete indexed template entries and their views in a
 * configuration model. The private constructor blocks instances.
 */
class TemplatesHelper
{
	/**
	 * Unique labels built from a label starting with LABEL_PREFIX_DEFAULT get this prefix instead.
	 * Note that String.replace swaps every occurrence, not only the leading one.
	 */
	private static final String LABEL_PREFIX_MY="My";
	private static final String LABEL_PREFIX_DEFAULT="Default";
	
	/**
	 * Copies the 'template' and its child template entries onto the template's owner resource.
	 * The index for the entry is calculated and used to make a uri for the root level entry.
	 * If unique names are requested and a name starts with "Default", that prefix is replaced by "My"
	 * and the name gets the first index not yet used by another label.
	 * <p>
	 * This method registers a {@link SynchronousResourceValueObserver} on the entry's 'used' flag.
	 * When the flag becomes true, the observer removes itself and notifies that the entry is ready to use.
	 * 
	 * @param service the {@link InstrumentConfigService} on which the 'used' flag observer is registered
	 * when no proxy handles the template.
	 * @param observers the repository of observers where information about observed resources is stored.  
	 * @param proxies the resource owner proxies that may handle the template
	 * @param source the source {@link ConfigurationRdfModelReadOnly}
	 * @param target the target {@link ConfigurationRdfModel}
	 * @param template the template resource such as "{NMX_STATION_BASE_URI}/chn/{NMX_TERMS_SENSOR}"
	 * @param entryToCopy A resource of correct type to be used as the source for entry generation  
	 * @param uniqueNames true if the new label must be changed to ensure it is a unique entry.
	 * @return the uri for the entry just created.
	 * @throws ProposeException if a problem occurs getting the template's type or owner
	 */
	static NmxField addEntry(InstrumentConfigService service, ResourceObservers observers, Iterable<ResourceOwnerProxy> proxies,
			ConfigurationRdfModelReadOnly source, ConfigurationRdfModel target, NmxField template, NmxField entryToCopy, boolean uniqueNames)
			throws ProposeException
	{
		Log.info(TemplatesHelper.class, 1, "Adding new entry to "+template+" based on "+entryToCopy);
		NmxField entry = null;
		// Only the first proxy that returns an entry handles it. The internal path runs only when
		// no proxy did.
		for (ResourceOwnerProxy proxy : proxies)
		{
			entry = addEntryProxy(proxy, observers, source, target, template, entryToCopy, uniqueNames);
			if (entry != null) break;
		}
		if (entry == null) entry = addEntryInternal(service, observers, source, target, template, entryToCopy, uniqueNames);
		return entry;	
	}	
	
	private static NmxField addEntryProxy(ResourceOwnerProxy proxy, ResourceObservers observers, 
			ConfigurationRdfModelReadOnly source, ConfigurationRdfModel target, NmxField template, NmxField entryToCopy, boolean uniqueNames)
			throws ProposeException
	{
		NmxField entry = null;
		if (proxy.isProxied(template))
		{
			// The entry is built and its 'used' flag observer registered before the proxy is told,
			// so the proxy gets a complete document.
			NmxField templateOwner = getTemplateOwner(target, template);
			
			Map<NmxField,NmxField> templatedToEntry = new HashMap<NmxField,NmxField>();
			entry = addEntry(target, templateOwner, template, templatedToEntry);
			copyEntryValues(source, target, entry, templatedToEntry, template, entryToCopy, uniqueNames);

			NmxField usedFlag = addUsedFlag(target, entry);
			UsedFlagObserver acceptObserver = new UsedFlagObserver(entry, templateOwner, observers, usedFlag);
			// Unlike addEntryInternal, the observer goes on the observer repository rather than on
			// the service.
			observers.addSynchronousAcceptObserver(usedFlag, acceptObserver);
			observers.notifyEntryAdded(templateOwner, entry);
			proxy.proposedEntry(entry, target.getDocument(entry));
		}
		return entry;  
	}

	private static NmxField addEntryInternal(InstrumentConfigService service, ResourceObservers observers,
			ConfigurationRdfModelReadOnly source, ConfigurationRdfModel target, NmxField template, NmxField entryToCopy, boolean uniqueNames)
			throws ProposeException
	{
		NmxField templateOwner = getTemplateOwner(target, template);
		
		Map<NmxField,NmxField> templateToEntryResourceMap = new HashMap<NmxField,NmxField>();
		NmxField entry = addEntry(target, templateOwner, template, templateToEntryResourceMap);
		copyEntryValues(source, target, entry, templateToEntryResourceMap, template, entryToCopy, uniqueNames);
		Log.info(TemplatesHelper.class, 2, "Added new entry to "+entry);
		
		NmxField usedFlag = addUsedFlag(target, entry);
		UsedFlagObserver observer = new UsedFlagObserver(entry, templateOwner, observers, usedFlag);
		// The flag starts FALSE; the observer reports the entry ready only after a later change to
		// true, as proposed by setEntryReadyToUse.
		service.addSynchronousAcceptObserver(usedFlag, observer);
		observers.notifyEntryAdded(templateOwner, entry);

		return entry;
	}
	
	private static void copyEntryValues(ConfigurationRdfModelReadOnly source, ConfigurationRdfModel target, NmxField entry,
			Map<NmxField, NmxField> templatedToEntry, NmxField template, NmxField entryToCopy, boolean uniqueNames)
	{
		// Copying the template itself fills in only name values. Copying an existing entry copies
		// every value found for the templated resources.
		if (template.equals(entryToCopy))
		{
			// copy any name values that are part of template
			Collection<NmxField> nameResources = source.getDeepPartsOfTypeOrSubclass(template, PredefinedTokens.NMX_TYPE_NAME);
			if (!nameResources.isEmpty())
			{
				for (NmxField nameResource : nameResources)
				{
					NmxField value = source.getValue(nameResource);
					if (uniqueNames)
					{
						// Existing labels are checked against target, where the new entries are.
						value = getNewLabel(target, nameResource, value, true, entry.getIndex());
					}
					NmxField entryResource = templatedToEntry.get(nameResource);
					target.setValue(entryResource, value);
				}
			}
		}
		else
		{
			NmxRdfModelReadOnly docToCopy = RdfModelFactory.loadNmxRdfModelReadOnly(source.getDocumentAsCollection(entryToCopy));
			// An entry unknown to this configuration is looked up in the global configuration
			// instead.
			if (docToCopy.isEmpty()) // fall back to the global configuration
			{
				docToCopy = RdfModelFactory.loadNmxRdfModelReadOnly(ConfigServiceFinder.getGlobal().getRdf().getDocumentAsCollection(entryToCopy));
			}
			for (NmxField templated : templatedToEntry.keySet())
			{
				NmxField toCopy = getResourceToCopy(target, docToCopy, templated);
				NmxField entryResource = templatedToEntry.get(templated);
				NmxField value = docToCopy.getValue(toCopy);
				if (value != null)
				{
					if (uniqueNames && target.isResourceSubClassOf(templated, PredefinedTokens.NMX_TYPE_NAME))
					{
						value = getNewLabel(target, templated, value, true, entry.getIndex());
					}
					target.setValue(entryResource, value);
				}
			}
		}
	}
	
	/**
	 * Takes the only resource of the templated type if there is exactly one. Otherwise it matches
	 * on parent type and index plus own type and index. Returns null when that lookup finds
	 * several.
	 */
	private static NmxField getResourceToCopy(ConfigurationRdfModel rdf, NmxRdfModelReadOnly docToCopy, NmxField templated)
	{
		NmxField type = rdf.getType(templated);
		Collection<NmxField> resources = docToCopy.getResourcesOfType(type);
		if (resources.size() == 1)
		{
			return resources.iterator().next();
		}
		NmxField parent = rdf.getParent(templated);
		NmxField parentType = rdf.getType(parent);
		try
		{
			return docToCopy.getResource(parentType, rdf.getIndex(parent), type, rdf.getIndex(templated));
		}
		catch (MultipleValuesException e)
		{
			Log.warning(Log.getSimpleName(TemplatesHelper.class), 6, "No matching resource found for "+templated, e);
			return null;
		}
	}
	
	private static NmxField addEntry(ConfigurationRdfModel rdf, NmxField templateOwner, NmxField template,
			Map<NmxField, NmxField> templateToEntryResourceMap) throws ProposeException
	{
		// The index is chosen before anything is copied, so every resource and view of the new
		// entry shares it.
		NmxField templateType = getTemplateType(rdf, template);
		int index = getNextIndex(rdf, templateOwner, templateType);
		
		// set view --> template entry map
		Map<NmxField, NmxField> viewToEntry = new HashMap<NmxField, NmxField>();
			
		// copyTemplate fills viewToEntry, and copyView needs it, so this order must hold.
		NmxField entry = copyTemplate(rdf, templateOwner, template, templateOwner, index,
			templateToEntryResourceMap, viewToEntry);
		copyView(rdf, template, viewToEntry, index);
		return entry;
	}
	
	/**
	 * Creates a view for a template and its children with the same model as the template.
	 * The index argument determines the index of the entry corresponding to the template.
	 * 
	 * @param rdf the {@link ConfigurationRdfModel} to be used to store the resources and their relationships
	 * @param template the view's template
	 * @param templateOwner the parent of the entry corresponding to the template
	 * @param index the index of the view, which should equal template index for view to be valid
	 */
	static void copyView(ConfigurationRdfModel rdf, NmxField template, NmxField templateOwner, int index)
	{
		Map<NmxField, NmxField> viewToEntry = new HashMap<NmxField, NmxField>();
		// Rebuilds the view-to-entry map from the template's structure without copying the
		// template.
		initViewToEntryMap(rdf, template, templateOwner, index, viewToEntry);
		try
		{
			copyView(rdf, template, viewToEntry, index);
		}
		catch (ProposeException e)
		{
			Log.error(TemplatesHelper.class.getSimpleName(), 10, "Unable to copy view for template "+template+", index "+index, e);
		}	
	}
	
	private static void copyView(ConfigurationRdfModel rdf, NmxField template, Map<NmxField, NmxField> viewToEntry, int index)
	throws ProposeException
	{
		Collection<NmxField> views = rdf.getViewsForModel(template);
		for (NmxField viewToCopy : views)
		{
			NmxField viewTemplateOwner = getTemplateOwner(rdf, viewToCopy);
			copyView(rdf, viewTemplateOwner, viewToCopy, viewTemplateOwner, viewToEntry, index);
		}
	}
	
	/**
	 * Each view maps to the entry recorded for it in viewToEntry. A view missing from the map has
	 * no entry to attach to.
	 */
	private static NmxField copyView(ConfigurationRdfModel rdf, NmxField viewTemplateOwner, NmxField viewToCopy, NmxField parent, Map<NmxField, NmxField> viewToEntry, int index)
			throws ProposeException
	{
		// add entry to model that contains the children of the view
		NmxField suffix = getSuffix(viewToCopy);
		NmxField entry = viewToEntry.get(viewToCopy);
		NmxField viewEntry = NmxFieldFactory.addSuffixToUri(entry, suffix);
		rdf.setModelForView(viewEntry, entry);
		int orderForPart = rdf.getOrderForPart(viewTemplateOwner, viewToCopy);
		// Falls back to the parent's next free order, and to an unordered part when that also
		// gives -1.
		if (orderForPart == -1)
		{
			orderForPart = rdf.getNextAvailableOrder(parent);
		}
		if (orderForPart == -1)
		{
			rdf.addPart(parent, viewEntry);
		}
		else
		{
			rdf.addOrderedPart(parent, viewEntry, orderForPart);
		}
		
		// get triples of the model that match the view
		Collection<Triple> triples = rdf.getCollectionWithSubject(viewToCopy);
		
		// recurse thru view parts
		List<NmxField> parts = rdf.getOrderedParts(viewToCopy);
		// Triples were read before this recursion, so parts added below are not copied twice.
		for (NmxField part : parts)
		{
			copyView(rdf, viewToCopy, part, viewEntry, viewToEntry, index);
		}
		
		// copy existing triples
		for (Triple triple : triples)
		{
			NmxField predicateField = triple.getPredicateField();
			// Parts and sequence positions come from the recursion, and the model was set at
			// setModelForView. Copying them too would link the new view to the template's
			// resources.
			if (!( 
					predicateField.equals(PredefinedTokens.DC_HAS_PART)
					|| predicateField.getClass().equals(RdfSequenceToken.class)
					|| predicateField.equals(PredefinedTokens.NMX_TERMS_MODEL)
				 )
			)
			{
				Triple copied = copyTriple(triple, viewEntry, index);
				rdf.addTriple(copied);
			}
		}
		return viewEntry;
	}
	
	
	/**
	 * Adds a boolean 'used' part, initially FALSE, under the entry.
	 */
	private static NmxField addUsedFlag(ConfigurationRdfModel rdf, NmxField entry)
	{
		NmxField usedFlag = NmxFieldFactory.addSuffixToUri(entry, PredefinedTokens.RESOURCE_CONFIG_USED);
		rdf.setType(usedFlag, PredefinedTokens.NMX_TYPE_CONFIG_USED);
		rdf.setDataType(usedFlag, NmxSchema.DATATYPE_BOOLEAN);
		rdf.setValidator(usedFlag, ConfigSchema.VALIDATOR_BOOLEAN);
		rdf.setValue(usedFlag, NmxBoolean.FALSE);
		rdf.addPart(entry, usedFlag);
		return usedFlag;
	}
	
	private static NmxField copyTemplate(ConfigurationRdfModel rdf, NmxField templateOwner, NmxField template, NmxField parent, int index,
		Map<NmxField, NmxField> templateToEntryResourceMap, Map<NmxField, NmxField> viewToEntry) throws ProposeException
	{
		// create entry uri using index
		NmxField entry = getEntryUri(parent, template, index);
		// Keeps the template's ordering among its owner's parts when it has one.
		int orderForPart = rdf.getOrderForPart(templateOwner, template);
		if (orderForPart == -1)
		{
			rdf.addPart(parent, entry);
		}
		else
		{
			rdf.addOrderedPart(parent, entry, orderForPart);
		}
		
		// set view --> template entry map of all views for the template
		Collection<NmxField> viewsForModel = rdf.getViewsForModel(template);
		for (NmxField view : viewsForModel)
		{
			viewToEntry.put(view, entry);
		}
		
		// get triples of the model that match the template
		Collection<Triple> triples = rdf.getCollectionWithSubject(template);
		// Parts are copied before the label reference is resolved, because the map must already
		// hold the copy of the referenced part.
		Collection<NmxField> parts = rdf.getParts(template);
		for (NmxField part : parts)
		{
			NmxField copied = copyTemplate(rdf, template, part, entry, index, templateToEntryResourceMap, viewToEntry);
			templateToEntryResourceMap.put(part, copied);
		}
		
		// copy existing triples
		NmxField templateLabelRef = null;
		for (Triple triple : triples)
		{
			NmxField predicateField = triple.getPredicateField();
			// hasPart triples are skipped because the recursion above re-adds parts under their
			// new entry URIs.
			if (!predicateField.equals(PredefinedTokens.DC_HAS_PART))
			{
				Triple copied = copyTriple(triple, entry, index);
				// The label reference is held back and resolved below to the copied part instead
				// of the template's part.
				if (predicateField.equals(PredefinedTokens.NMX_TERMS_LABEL_REFERENCE))
				{
					templateLabelRef = triple.getObjectField();
				}
				else
				{
					rdf.addTriple(copied);
				}
			}
		}
		if (templateLabelRef != null)
		{
			// The map holds only parts of the template. A reference to anything else gives null
			// here.
			NmxField labelRef = templateToEntryResourceMap.get(templateLabelRef);
			Triple triple = rdf.getSingleTriple(templateLabelRef, PredefinedTokens.RDF_VALUE);
			if (triple != null)
			{
				NmxField value = triple.getObjectField();
				boolean literal = triple.isLiteral();
				rdf.setLabel(entry, labelRef, true);
				rdf.setValue(labelRef, value, literal);
			}
		}

		return entry;
	}

	private static void initViewToEntryMap(ConfigurationRdfModel rdf, NmxField template, NmxField parent, int index,
			Map<NmxField, NmxField> viewToEntry)
	{
		NmxField entry = getEntryUri(parent, template, index);
		// set view --> template entry map of all views for the template
		Collection<NmxField> viewsForModel = rdf.getViewsForModel(template);
		for (NmxField view : viewsForModel)
		{
			viewToEntry.put(view, entry);
		}
		Collection<NmxField> parts = rdf.getParts(template);
		for (NmxField part : parts)
		{
			initViewToEntryMap(rdf, part, entry, index, viewToEntry);
		}		
	}
	
	/**
	 * With literal true and an absolute reference, this returns the first label indexed from 1
	 * upward that no rdf:value uses yet. The loop stops at the first free index. Otherwise the
	 * label simply takes the entry's index.
	 */
	private static NmxField getNewLabel(ConfigurationRdfModelReadOnly rdf, NmxField labelRefResource, NmxField labelToCopy, boolean literal, int index)
	{
		if (literal && NmxField.isAbsolute(labelRefResource.toString()))
		{
			// use the first index for which no label exists yet
			NmxField unindexed = labelToCopy.isIndexed() ? NmxFieldFactory.removeIndex(labelToCopy) : labelToCopy;
			String labelToCopyString = unindexed.toString();
			if (labelToCopyString.startsWith(LABEL_PREFIX_DEFAULT))
			{
				labelToCopyString = labelToCopyString.replace(LABEL_PREFIX_DEFAULT, LABEL_PREFIX_MY);
				unindexed = NmxFieldFactory.loadLiteral(labelToCopyString);
			}
			for (int i = 1; ; i++)
			{
				NmxField label = NmxFieldFactory.makeIndexed(unindexed, i, 1);
				if (!labelExists(rdf,label)) return label;
			}
		}
		else
		{
			
			return replaceIndex(labelToCopy, index, literal);
		}
	}
	
	/**
	 * A label counts as existing if any triple has it as rdf:value.
	 */
	private static boolean labelExists(ConfigurationRdfModelReadOnly rdf, NmxField label)
	{
		return ! rdf.getCollectionWithPredicateObject(PredefinedTokens.RDF_VALUE, label).isEmpty();
	}
	
	/**
	 * An absolute template URI is rebuilt under the parent entry: from the template's last segment
	 * when the parent is indexed, else from RESOURCE_ENTRY. A relative one is only re-indexed.
	 */
	private static NmxField getEntryUri(NmxField parentEntryUri, NmxField baseUri, int index)
	{
		NmxField uri = baseUri;
		if (NmxFieldHelper.isAbsolute(baseUri.toString()))
		{
			if (parentEntryUri != null && parentEntryUri.isIndexed())
			{
				NmxField suffix = getSuffix(baseUri);
				uri = NmxFieldFactory.addSuffixToUri(parentEntryUri, suffix);
			}
			else // entries may be at the same level as other templated suffixes, so ensure unique with {NMX_TERMS_ENTRY}
			{
				uri = NmxFieldFactory.addSuffixToUri(parentEntryUri, PredefinedTokens.RESOURCE_ENTRY);
			}
		}
		return replaceIndex(uri, index, false);
	}

	private static NmxField getSuffix(NmxField resource)
	{
		// With no '/', lastIndexOf gives -1 and the whole string is the suffix.
		int lastSlash = resource.toString().lastIndexOf('/');
		return NmxFieldFactory.loadResource(resource.toString().substring(lastSlash+1));
	}
	
	private static Triple copyTriple(Triple triple, NmxField subject, int index)
	{
		NmxField predicate = triple.getPredicateField();
		// Sequence tokens keep their position and are not re-indexed.
		if (predicate.isIndexed() && !(predicate instanceof RdfSequenceToken))
		{
			predicate = replaceIndex(predicate, index, false);
		}
		NmxField object = triple.getObjectField();
		object = copyObject(triple, index, predicate, object);
		return TripleFactory.triple(subject, predicate, object, triple.isLiteral());
	}

	private static NmxField copyObject(Triple triple, int index, NmxField predicate, NmxField object)
	{
		// Model and label-reference objects always take the new index, even when unindexed.
		if (object.isIndexed()
			|| predicate.equals(PredefinedTokens.NMX_TERMS_MODEL)
			|| predicate.equals(PredefinedTokens.NMX_TERMS_LABEL_REFERENCE)
		)
		{
			object = replaceIndex(object, index, triple.isLiteral());
		}
		return object;
	}

	/**
	 * The literal flag chooses the last argument passed to makeIndexed.
	 */
	private static NmxField replaceIndex(NmxField resource, int index, boolean literal)
	{
		NmxField unindexed = resource;
		if (resource.isIndexed())
		{
			unindexed = NmxFieldFactory.removeIndex(resource);
		}
		return NmxFieldFactory.makeIndexed(unindexed, index, literal ? 1 : 0);
	}

	/**
	 * Picks the next free index. Empty gives 1. A single entry gives 2 if it is 1, else 1. Several
	 * indices return the first gap after the lowest: {1,2,4} gives 3 and {2,3} gives 4. Indices of
	 * 0 or below are skipped.
	 */
	private static int getNextIndex(ConfigurationRdfModelReadOnly rdf, NmxField templateOwner, NmxField templateType)
	{
		Collection<NmxField> existingEntries = rdf.getPartsOfType(templateOwner, templateType);
		if (existingEntries.isEmpty()) return 1;
		if (existingEntries.size()==1)
		{
			int index = NmxFieldFactory.getIndex(existingEntries.iterator().next());
			if (index == 1) return 2;
			return 1;
		}
		
		int[] existingIndices = new int[existingEntries.size()];
		int i=0;
		for (NmxField entry : existingEntries)
		{
			existingIndices[i] = NmxFieldFactory.getIndex(entry);
			i++;
		}
		Arrays.sort(existingIndices);
		int result = existingIndices[0]+1;
		for (i=1; i<existingIndices.length; i++)
		{
			int index = existingIndices[i];
			if (index <= 0) continue;
			if (result > 0 && result != index) return result;
			result = index + 1;
		}
		return result <= 0 ? 1 : result;
	}
	
	private static NmxField getTemplateType(ConfigurationRdfModelReadOnly rdf, NmxField entryOrTemplateToCopy) throws ProposeException
	{
		NmxField type = rdf.getType(entryOrTemplateToCopy);
		if (type != null) return type;
		throw new ProposeException(new ConfigResponse(MessageType.ERROR, ActivityType.ADD, entryOrTemplateToCopy,
				getLabelString(rdf, entryOrTemplateToCopy), "Cannot find type of "+entryOrTemplateToCopy));
	}
	
	static NmxField getTemplateOwner(ConfigurationRdfModelReadOnly rdf, NmxField entryOrTemplateToCopy) throws ProposeException
	{
		NmxField templateOwner = rdf.getTemplateOwner(entryOrTemplateToCopy);
		if (templateOwner != null) return templateOwner;
		throw new ProposeException(new ConfigResponse(MessageType.ERROR, ActivityType.ADD, entryOrTemplateToCopy,
				getLabelString(rdf, entryOrTemplateToCopy), "Cannot find owner of "+entryOrTemplateToCopy));
	}

	private static String getLabelString(ConfigurationRdfModelReadOnly rdf, NmxField resource)
	{
		String labelString = rdf.getLabelString(resource);
		if (labelString == null) return resource.toString();
		return labelString;
	}
	
	/**
	 * Proposes and accepts TRUE on the 'used' flag, which fires UsedFlagObserver, and returns the
	 * accept's responses. Without a flag nothing is proposed and null is returned.
	 */
	static ConfigResponseList setEntryReadyToUse(InstrumentConfigService service, ConfigurationRdfModel rdf, NmxField entry) throws ProposeException, AcceptException
	{
		ConfigResponseList responses = null;
		NmxField usedFlag = getUsedFlag(rdf, entry);
		if (usedFlag != null)
		{
			service.propose(usedFlag, NmxBoolean.TRUE);
			responses = service.accept();
		}
		return responses;
	}
	
	/**
	 * Watches the 'used' flag of each entry loaded with it FALSE, as addEntryInternal watches a new
	 * entry's.
	 */
	static void watchUsedFlags(InstrumentConfigService service, ResourceObservers observers, ConfigurationRdfModelReadOnly rdf)
	{
		for (NmxField usedFlag : rdf.getResourcesOfType(PredefinedTokens.NMX_TYPE_CONFIG_USED))
		{
			if (NmxBoolean.FALSE.equals(rdf.getValue(usedFlag)))
			{
				NmxField entry = rdf.getParent(usedFlag);
				service.addSynchronousAcceptObserver(usedFlag,
						new UsedFlagObserver(entry, rdf.getTemplateOwner(entry), observers, usedFlag));
			}
		}
	}
	
	private static NmxField getUsedFlag(ConfigurationRdfModel rdf, NmxField entry) throws ProposeException
	{
		try
		{
			// A MultipleValuesException here, from several 'used' flags, is reported as a
			// ProposeException.
			return rdf.getPartOfType(entry, PredefinedTokens.NMX_TYPE_CONFIG_USED);
		}
		catch (MultipleValuesException e)
		{
			throw new ProposeException(new ConfigResponse(MessageType.ERROR, ActivityType.ADD, entry,
					getLabelString(rdf, entry), "Could not find used flag"));
		}
	}
	
	/**
	 * Keeps indexes packed. With entries 1,2,3,4, deleting 2 copies 3 onto 2 and 4 onto 3, then
	 * deletes 4.
	 */
	static ConfigResponseList deleteEntryAndShiftIndexes(ResourceObservers observers, ConfigurationRdfModel rdf, NmxField entryToDelete, 
			Iterable<ResourceOwnerProxy> proxies) throws ProposeException, AcceptException
	{
		// The chosen entry is refused before the shift, which would otherwise overwrite it, and so
		// is a chosen last entry, which the shift leaves over to be deleted.
		ConfigResponseList refused = refuseActiveChoice(rdf, entryToDelete);
		if (refused == null) refused = refuseActiveChoice(rdf, getLastEntry(rdf, entryToDelete));
		if (refused != null) return refused;
		NmxField lastTemplateEntry = shiftIndexes(rdf, entryToDelete);
		return deleteEntry(observers, rdf, lastTemplateEntry, proxies);
	}
	
	static ConfigResponseList deleteEntry(ResourceObservers observers, ConfigurationRdfModel rdf, NmxField entryToDelete, Iterable<ResourceOwnerProxy> proxies)
			throws ProposeException, AcceptException
	{
		if (Log.isDebug()) Log.debug(TemplatesHelper.class, 10, "Deleting templated entry " + entryToDelete);
		ConfigResponseList refused = refuseActiveChoice(rdf, entryToDelete);
		if (refused != null) return refused;
		ConfigResponseList response = new ConfigResponseList();
		
		NmxField templateOwner = getTemplateOwner(rdf, entryToDelete);
			
		// The document is read before removal, so observers still get the deleted content.
		RdfModelReadOnly document = rdf.getDocument(entryToDelete);
		
		NmxField owner = removeFromRdf(rdf, entryToDelete);
 
		for (ResourceOwnerProxy proxy : proxies)
		{
			// Only the first proxy that allows templates and proxies the entry is told.
			if (proxy.isAllowTemplates() && proxy.isProxied(entryToDelete))
			{
				proxy.entryDeleted(rdf, templateOwner, entryToDelete, response);
				break;
			}
		}
		
		observers.notifyEntryDeleted(owner, entryToDelete, document);
		
		return response;
	}	

	/**
	 * An entry chosen by an active choice in the owner's parent is not deleted: the error comes back
	 * in the response and the model is unchanged. Null when the entry may be deleted.
	 */
	private static ConfigResponseList refuseActiveChoice(ConfigurationRdfModel rdf, NmxField entryToDelete) throws ProposeException
	{
		NmxField library = rdf.getParent(getTemplateOwner(rdf, entryToDelete));
		Collection<NmxField> activeChoices = rdf.getPartsOfType(library, PredefinedTokens.NMX_TYPE_ACTIVECHOICE);
		if (activeChoices != null && !activeChoices.isEmpty())
		{
			for (NmxField activeChoice : activeChoices)
			{
				NmxField value = rdf.getValue(activeChoice);
				if (value != null && value.equals(entryToDelete))
				{
					ConfigResponseList response = new ConfigResponseList();
					response.add(new ConfigResponse(MessageType.ERROR, ActivityType.DELETE, value,
							getLabelString(rdf, entryToDelete), "Cannot delete active choice"));
					return response;
				}
			}
		}
		return null;
	}

	/**
	 * Copies each entry following firstEntryToOverwrite onto the entry with the preceding index.
	 * @return the entry with the highest index, which is left over after the shift
	 * @throws ProposeException if the owner cannot be found or firstEntryToOverwrite does not exist
	 */
	private static NmxField shiftIndexes(ConfigurationRdfModel rdf, NmxField firstEntryToOverwrite)
			throws ProposeException
	{
		NmxField templateOwner = getTemplateOwner(rdf, firstEntryToOverwrite);
		NmxField templateWithoutIndex = NmxFieldFactory.removeIndex(firstEntryToOverwrite);
		
		int[] indexes = getIndexes(rdf, templateOwner);
		Arrays.sort(indexes);
		
		int firstIndexToOverwrite = firstEntryToOverwrite.getIndex();
		boolean foundFirstIndexToOverwrite = false;
		// The last index is never a copy target, because each step reads indexes[i+1].
		for (int i = 0; i < indexes.length -1; i++)
		{
			int currentIndex = indexes[i];
			if (currentIndex >= firstIndexToOverwrite)
			{
				if (!foundFirstIndexToOverwrite)
				{
					// The first index at or above the target must equal the target, or the entry
					// to overwrite does not exist.
					if (currentIndex != firstIndexToOverwrite)
					{
						throw new ProposeException(
								new ConfigResponse(MessageType.ERROR,
										ActivityType.PROPOSE, firstEntryToOverwrite,
										firstEntryToOverwrite.getString(), "Attempting to overwrite non-existent entry"));
					}
					foundFirstIndexToOverwrite=true;
				}
				int nextIndex = indexes[i+1];
				copyTemplateEntry(rdf, templateWithoutIndex, nextIndex, currentIndex);
			}
		}

		int lastIndex = indexes[indexes.length - 1];
		return NmxFieldFactory.makeIndexed(templateWithoutIndex, lastIndex);
	}

	private static NmxField getLastEntry(ConfigurationRdfModel rdf, NmxField entry) throws ProposeException
	{
		int[] indexes = getIndexes(rdf, getTemplateOwner(rdf, entry));
		Arrays.sort(indexes);
		return NmxFieldFactory.makeIndexed(NmxFieldFactory.removeIndex(entry), indexes[indexes.length - 1]);
	}

	private static int[] getIndexes(ConfigurationRdfModel rdf, NmxField templateOwner)
	{
		// Unindexed parts are logged and left out, and the array is trimmed to the indexed ones.
		Collection<NmxField> parts = rdf.getParts(templateOwner);
		int[] indexes = new int[parts.size()];
		int numIndexes = 0;
		for (NmxField part : parts)
		{
			if (part.isIndexed())
			{
				indexes[numIndexes++] = part.getIndex();
			}
			else
			{
				Log.warning(TemplatesHelper.class.getSimpleName(), 2, 
						"Template owner "+templateOwner+" has an unexpected unindexed part: "+part);
			}
		}
		if (numIndexes < indexes.length)
		{
			int[] compressedIndexes = new int[numIndexes];
			System.arraycopy(indexes, 0, compressedIndexes, 0, numIndexes);
			indexes = compressedIndexes;
		}
		return indexes;
	}
	
	private static void copyTemplateEntry(ConfigurationRdfModel rdf, NmxField templateWithoutIndex, int fromIndex, int toIndex)
	{
		NmxField fromTemplate = NmxFieldFactory.makeIndexed(templateWithoutIndex, fromIndex);
		NmxField toTemplate = NmxFieldFactory.makeIndexed(templateWithoutIndex, toIndex);
		Collection<NmxField> fromParts = rdf.getDeepParts(fromTemplate);
		Collection<NmxField> toParts = rdf.getDeepParts(toTemplate);
		// The destination's own triples are all cleared. References to it are removed only for
		// parts with no counterpart in the source entry.
		for (NmxField part : toParts)
		{
			rdf.removeSubject(part);
			if (!fromParts.contains(getCounterpart(part, toTemplate, fromIndex)))
			{
				Collection<Triple> objectTriples = rdf.getCollectionWithObject(part);
				rdf.removeTriples(objectTriples);
			}
		}
		// An empty destination list makes every source part be copied.
		copyTemplateParts(rdf, fromTemplate, fromParts, toIndex, Collections.<NmxField>emptyList());
	}
	
	/**
	 * Adds only the parts toTemplate lacks; parts it already has are left as they are.
	 */
	static void copyMissingPartsOfTemplate(ConfigurationRdfModel rdf, NmxField fromTemplate, NmxField toTemplate)
	{
		Collection<NmxField> fromParts = rdf.getDeepParts(fromTemplate);
		Collection<NmxField> toParts = rdf.getDeepParts(toTemplate);
		int toIndex = toTemplate.getIndex();
		copyTemplateParts(rdf, fromTemplate, fromParts, toIndex, toParts);
	}
	
	private static void copyTemplateParts(ConfigurationRdfModel rdf, NmxField fromTemplate, 
			Collection<NmxField> fromDeepParts, int toIndex, Collection<NmxField> toDeepParts)
	{
		for (NmxField part : fromDeepParts)
		{
			NmxField toSubject = getCounterpart(part, fromTemplate, toIndex);
			if (!toDeepParts.contains(toSubject))
			{
				Collection<Triple> fromTriplesWithSubject = rdf.getCollectionWithSubject(part);
				for (Triple triple : fromTriplesWithSubject)
				{
					NmxField predicate = triple.getPredicateField();
					NmxField object = triple.getObjectField();
					boolean isLiteral = triple.isLiteral();
					if (isLiteral)
					{
						// The index literal is rewritten to the destination index.
						if (predicate.equals(PredefinedTokens.NMX_TERMS_INDEX))
						{
							object = NmxNumber.get(toIndex);
						}
					}
					else
					{
						// References inside the copied subtree, or to the template itself, are
						// redirected to their counterparts at toIndex. Other references are kept.
						if (fromDeepParts.contains(object) || object.equals(fromTemplate))
						{
							object = getCounterpart(object, fromTemplate, toIndex);
						}
					}
					rdf.addTriple(toSubject, predicate, object, isLiteral);
				}
				// Incoming references are copied only from subjects in the same subtree or the
				// template itself.
				Collection<Triple> fromTriplesWithObject = rdf.getCollectionWithObject(part);
				for (Triple triple : fromTriplesWithObject)
				{
					NmxField subject = triple.getSubjectField();
					NmxField predicate = triple.getPredicateField();
					if (!triple.isLiteral())
					{
						if (fromDeepParts.contains(subject) || subject.equals(fromTemplate))
						{
							subject = getCounterpart(subject, fromTemplate, toIndex);
							rdf.addTriple(subject, predicate, toSubject, false);
						}
					}
				}
			}
		}		
	}
	
	/**
	 * The resource at toIndex that stands for resource of fromTemplate. The parts of an indexed
	 * entry ("entry#_2/name#_2", "entry#_2/used") move under the entry at toIndex, with the entry's
	 * index replaced at every level as copyTemplate gave it; other resources change their last index.
	 */
	private static NmxField getCounterpart(NmxField resource, NmxField fromTemplate, int toIndex)
	{
		String from = fromTemplate.toString();
		String uri = resource.toString();
		if (fromTemplate.isIndexed() && uri.startsWith(from + "/"))
		{
			return NmxFieldFactory.loadResource(replaceIndex(fromTemplate, toIndex, false)
				+ uri.substring(from.length()).replaceAll("#_" + fromTemplate.getIndex() + "\\b", "#_" + toIndex));
		}
		return replaceIndex(resource, toIndex, false);
	}
	
	private static NmxField removeFromRdf(ConfigurationRdfModel rdf, NmxField entryToDelete)
	{
		// Parent, views and deep parts are read before removeDocument, while the entry's triples
		// still exist.
		NmxField owner = rdf.getParent(entryToDelete);
		Collection<NmxField> viewsForModel = rdf.getViewsForModel(entryToDelete);
		Collection<NmxField> parts = rdf.getDeepParts(entryToDelete);
		
		// remove triples
		rdf.removeDocument(entryToDelete);
		
		for (NmxField part : parts)
		{
			rdf.removeSubject(part);
		}
		for (NmxField view : viewsForModel)
		{
			rdf.removeDocument(view);
		}
		return owner;
	}
	
	private TemplatesHelper()
	{
	}
	
	private static class AbstractUsedFlagObserver
	{
		private final NmxField m_entry;
		private final NmxField m_templateOwner;
		private final ResourceObservers m_observers;
		private final NmxField m_usedFlag;
	
		AbstractUsedFlagObserver(NmxField entry, NmxField owner, ResourceObservers observers, NmxField usedFlag)
		{
			m_entry = entry;
			m_templateOwner = owner;
			m_observers = observers;
			m_usedFlag = usedFlag;
		}
	
		NmxField getEntry() { return m_entry; }
		
		NmxField getTemplateOwner() { return m_templateOwner; }
	
		ResourceObservers getObservers() { return m_observers; }
	
		NmxField getUsedFlag() { return m_usedFlag; }
	}
	
	/**
	 * Fires once. On the first change to boolean true it removes itself and announces the entry as
	 * ready to use.
	 */
	private static class UsedFlagObserver extends AbstractUsedFlagObserver implements SynchronousResourceValueObserver
	{
		private ConfigResponseList m_response;
	
		UsedFlagObserver(NmxField entry, NmxField owner, ResourceObservers observers, NmxField usedFlag)
		{
			super(entry, owner, observers, usedFlag);
		}
	
		@Override
		public void resourceValueChanged(NmxField resource, NmxField oldValue, NmxField newValue)
		{
			if (newValue.isBoolean() && ((NmxBoolean)newValue).is())
			{
				getObservers().removeObserver(getUsedFlag(), this);
				getObservers().notifyEntryReadyToUse(getTemplateOwner(), getEntry());
			}
		}
	
		@Override
		public void addResponse(ConfigResponse response)
		{
			// setCurrentResponseList must be called first, since m_response starts null.
			m_response.add(response);
		}
		
		@Override
		public void setCurrentResponseList(ConfigResponseList response)
		{
			m_response = response;
		}
	}

}
