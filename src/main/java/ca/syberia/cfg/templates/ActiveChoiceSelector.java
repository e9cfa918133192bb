/*
 * Keeps an active-choice resource pointing at the library entry that matches a real resource, and
 * copies later edits of that entry back onto the real resource. create first finds the matching
 * entry, or adds a new one built from the real configuration, and commits it as the active choice.
 * Only then does it register listeners. One observer watches the active-choice resource and
 * rebinds a second observer onto the chosen entry's whole part tree. The second observer only
 * queues the entry in m_changedResources; configApplyEvent drains that queue by copying differing
 * leaf values from the current choice onto the real resource. Internalized applies that carry the
 * library drop the incoming active choice first and recompute it afterwards, and close undoes the
 * registrations made by create.
 */
package ca.syberia.cfg.templates;

import ca.syberia.cfg.AbstractConfigEventListener;
import ca.syberia.cfg.AcceptException;
import ca.syberia.cfg.CommitException;
import ca.syberia.cfg.ConfigServiceFinder;
import ca.syberia.cfg.ConfigurationException;
import ca.syberia.cfg.ConfigurationRdfModel;
import ca.syberia.cfg.ConfigurationRdfModelReadOnly;
import ca.syberia.cfg.InstrumentConfigService;
import ca.syberia.cfg.ProposeException;
import ca.syberia.cfg.ResourceInfo;
import ca.syberia.cfg.notification.ResourceValueObserver;
import ca.syberia.field.InstrumentId;
import ca.syberia.field.NmxField;
import ca.syberia.field.PredefinedTokens;
import ca.syberia.rdf.LightWeightTriplesBundle;
import ca.syberia.rdf.MultipleValuesException;
import ca.syberia.rdf.RdfException;
import ca.syberia.rdf.RdfModel;
import ca.syberia.rdf.Triple;
import ca.syberia.util.Log;
import ca.syberia.util.progress.ProgressMonitor;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;

public class ActiveChoiceSelector extends AbstractConfigEventListener
{
    private static final String ACTIVE_CHOICE_FOR = "Active choice for ";
    private static final String IS = " is ";
    
    private final NmxField m_realResource;
    private final NmxField m_library;
    /**
     * Resource whose value names the selected library entry, as written by setActiveChoice and
     * read by getActiveChoice.
     */
    private final NmxField m_activeChoiceResource;

    private ActiveChoiceValuesChangedObserver m_activeChoiceValuesChangedObserver;
    /**
     * Entries queued by the values observer between applies. Being a LinkedHashSet, repeated
     * notifications for the same entry collapse into one, and the drain order follows the first
     * notification. It may hold null when no entry was bound.
     */
    private final Collection<NmxField> m_changedResources = new LinkedHashSet<NmxField>();
    /**
     * Type of the part used as a quick matching key between the real resource and each library
     * entry.
     */
    private final NmxField m_bootstrapType;
    
    private ActiveChoiceChangedObserver m_activeChoiceChangedObserver;
    /**
     * Set by addConfigObservers and read by close to detach from the real instrument's service.
     */
    private InstrumentId m_realInstrument;

    // ------------------------------------------------------------------------
    public static ActiveChoiceSelector create(ProgressMonitor monitor, InstrumentId realInstrument,
        NmxField realResource, NmxField library, NmxField activeChoice, NmxField bootstrapType)
    {
        ActiveChoiceSelector selector = new ActiveChoiceSelector(realResource,
            library, activeChoice, bootstrapType);

        // Runs before addConfigObservers, so the commit made here reaches no observer of this
        // selector, and the values observer later binds to whichever choice this leaves in place.
        selector.setActiveChoiceIfNotAlreadySet(monitor);

        selector.addConfigObservers(realInstrument);
        
        return selector;
    }
    
    // ------------------------------------------------------------------------
    private ActiveChoiceSelector(NmxField realResource, NmxField library,
        NmxField activeChoice, NmxField bootstrapType)
    {
        m_realResource = realResource;
        m_library = library;
        m_activeChoiceResource = activeChoice;
        m_bootstrapType = bootstrapType;
    }    

    // ------------------------------------------------------------------------
    public void close()
    {
        // Detaching goes through the values observer's remembered entry, so close must follow
        // create, which builds that observer.
        ConfigServiceFinder.get().removeObserver(getActiveChoiceResource(), m_activeChoiceChangedObserver);
        ConfigServiceFinder.get().removeObserver(getActiveChoiceResource(), m_activeChoiceValuesChangedObserver);
        unhookActiveChoiceEntry();
        ConfigServiceFinder.get().removeConfigEventListener(this);
        // Called even when the real instrument is the default service's instrument, where no
        // second registration was made.
        ConfigServiceFinder.get(m_realInstrument).removeConfigEventListener(this);
    }

    private void addConfigObservers(InstrumentId realInstrument)
    {
        InstrumentConfigService service = ConfigServiceFinder.get();
        service.addConfigEventListener(this);
        m_realInstrument = realInstrument;
        
        // A second registration is made only when the real instrument differs, so the same service
        // does not receive this listener twice.
        if (!realInstrument.equals(service.getInstrumentId()))
        {
            ConfigServiceFinder.get(realInstrument).addConfigEventListener(this);
        }

        NmxField activeChoiceResource = getActiveChoiceResource();
        m_activeChoiceChangedObserver = new ActiveChoiceChangedObserver();
        // A change of the active-choice value calls swapActiveChoiceObserver, which moves the
        // values observer to the new entry's tree.
        service.addAsynchronousAcceptObserver(activeChoiceResource, m_activeChoiceChangedObserver);
        
        m_activeChoiceValuesChangedObserver = new ActiveChoiceValuesChangedObserver();
        // Must come after the values observer is created, because addActiveChoiceObserver
        // dereferences it.
        addActiveChoiceObserver();
    }
    
    // ------------------------------------------------------------------------
    void swapActiveChoiceObserver()
    {
        // Unhooks the tree of the entry the values observer remembers, not the current choice,
        // which by now may already hold the new value.
        unhookActiveChoiceEntry();
        addActiveChoiceObserver();
    }

    private void unhookActiveChoiceEntry()
    {
        NmxField activeChoiceEntry = m_activeChoiceValuesChangedObserver.getActiveChoiceEntry();
        if (activeChoiceEntry != null)
        {
            // Guarded because no tree was hooked when the active choice was null at binding time.
            observeTree(m_activeChoiceValuesChangedObserver, activeChoiceEntry, false);
        }
    }

    private void addActiveChoiceObserver()
    {
        NmxField activeChoice = getActiveChoice();
        // Remembered so that unhooking and queued changes refer to this entry even after the
        // active-choice resource moves on.
        m_activeChoiceValuesChangedObserver.setActiveChoiceEntry(activeChoice);
        // The values observer also watches the active-choice resource itself, so a change of
        // choice also queues a copy onto the real resource at the next apply.
        ConfigServiceFinder.get().addAsynchronousAcceptObserver(getActiveChoiceResource(),
            m_activeChoiceValuesChangedObserver);
        
        if (activeChoice != null)
        {
            // Hooks the whole subtree, so a value change at any depth of the entry queues it.
            observeTree(m_activeChoiceValuesChangedObserver, activeChoice, true);
        }
    }

    // ------------------------------------------------------------------------
    private void observeTree(ResourceValueObserver observer, NmxField owner, boolean add)
    {
        if (add)
        {
            ConfigServiceFinder.get().addAsynchronousAcceptObserver(owner, observer);    
        }
        else
        {
            ConfigServiceFinder.get().removeObserver(owner, observer);
        }
        
        // Parts are read from the default service's model at call time, and each non-null part
        // gets the same add or remove as owner, recursively down the part hierarchy.
        Collection<NmxField> resourceUris = ConfigServiceFinder.get().getRdf().getParts(owner);
        for (NmxField resource : resourceUris)
        {
            if (resource != null)
            {
                observeTree(observer, resource, add);
            }
        }
    }
    
    // ------------------------------------------------------------------------
    public NmxField getRealResource()
    {
        return m_realResource;
    }

    // ------------------------------------------------------------------------
    public void setActiveChoiceIfNotAlreadySet(ProgressMonitor monitor)
    {
        try
        {
            // Progress is split into 1 percent here and 98 percent for the library search; setDone
            // in the finally block closes the monitor even if the search or the commit throws.
            monitor.incrementPercentDone(this, 1, false);
            
            NmxField realActiveChoice = getRealChoiceInLibrary(new ProgressMonitor("Find Active Choice for "
                + getRealResource(), monitor, 98.0F, false));
    
            boolean doCommit = false;
            
            // Null means no matching entry was found, and also covers a real resource with no
            // parts, no bootstrap value or a failed search. A new entry is then built from the
            // real configuration and becomes the choice.
            if (realActiveChoice == null)
            {
                NmxField entry = addLibraryEntryBasedOnReal();
                Log.info(this, 2, "Actual entry is not in library.  Adding it: " + entry);
                // If the entry could not be added, nothing is set or committed and the stored
                // choice keeps its previous value.
                if (entry != null)
                {
                    realActiveChoice = entry;
                    setActiveChoice(realActiveChoice);
                    doCommit = true;
                }
            }      
            else if (getActiveChoice() == null || !getActiveChoice().equals(realActiveChoice))
            {
                // This branch is reached only when the stored choice differs, so an unchanged
                // choice leads to no apply and no commit.
                if (Log.isVerbose()) Log.verbose(this, 7, "Setting active choice for " + getRealResource() + " to " + realActiveChoice);
                setActiveChoice(realActiveChoice);
                doCommit = true;
            }
    
            if (Log.isDebug()) Log.debug(this, 8, ACTIVE_CHOICE_FOR + getRealResource() + IS + realActiveChoice);
            // doCommit is set even when setActiveChoice only logged a failed apply, and commit
            // failures are also just logged.
            if (doCommit)
            {
                try
                {
                    ConfigServiceFinder.get().commit();
                }
                catch (CommitException e)
                {
                    Log.error(this, 6, "Could not commit active choice for " + getRealResource(), e);
                }
            }
            // Runs whether or not a commit happened.
            checkForMultipleValues();
        }
        finally
        {
            monitor.setDone(this);
        }
    }

    // ------------------------------------------------------------------------
    /**
     * Logs a warning for every resource that has more than one value.
     */
    private void checkForMultipleValues()
    {
        ConfigurationRdfModelReadOnly rdf = ConfigServiceFinder.getGlobal().getRdf();
        // Iterates value triples rather than subjects, so a subject with two values is reported
        // once for each of its two triples.
        for (Triple triple : rdf.getCollectionWithPredicate(PredefinedTokens.RDF_VALUE))
        {
            Collection<NmxField> values = rdf.getObjectsWithSubjectPredicate(triple.getSubjectField(),
                PredefinedTokens.RDF_VALUE);
            if (values.size() > 1)
            {
                StringBuilder message = new StringBuilder("Multiple values for ");
                message.append(triple.getSubject());
                message.append(": &");
                for (NmxField value : values)
                {
                    message.append("  ");
                    message.append(value.toString());
                    message.append(" &");
                }
                Log.warning(this, 5, message.toString());
            }
        }
    }

    // ------------------------------------------------------------------------
    private void setActiveChoice(NmxField choice)
    {
        try
        {
            NmxField activeChoiceResource = getActiveChoiceResource();
            // A one-triple proposal applied to the default service. It still needs the commit that
            // setActiveChoiceIfNotAlreadySet issues.
            RdfModel proposal = new LightWeightTriplesBundle(1);
            proposal.setValue(activeChoiceResource, choice);
            ConfigServiceFinder.get().apply(proposal);
            if (Log.isDebug()) Log.debug(this, 3, ACTIVE_CHOICE_FOR + getRealResource()
                + " copied to target");
        }
        catch (ConfigurationException e)
        {
            // Not rethrown; callers carry on as if the choice were set.
            Log.warning(this, 1, "Could not set active choice of "
                + getActiveChoiceResource(), e);
        }
    }
    
    // ------------------------------------------------------------------------
    public NmxField getBootstrapType()
    {
        return m_bootstrapType;
    }

    // ------------------------------------------------------------------------
    /**
     * Find active choice for current resource
     * <ul>
     * <li>Get contents of Real resource
     * <li>For each template entry:
     * <ul>
     * <li>if entry matches resource
     * <ul>
     * <li>set active choice to entry
     * </ul>
     * </ul>
     * </ul>
     */
    protected NmxField getRealChoiceInLibrary(ProgressMonitor monitor)
    {
        NmxField realResource = getRealResource();
        // Real parts are read from the global service with the caller's monitor, while the
        // template owner below is looked up in the default service's model.
        ConfigurationRdfModelReadOnly rdf = ConfigServiceFinder.getGlobal().getRdf(monitor);        
        Collection<NmxField> parts = rdf.getParts(realResource);
        
        if (parts == null || parts.isEmpty())
        {
            Log.warning(this, 5,
                "Could not find any parts of the real resource to choose for: " + realResource);
            return null;
        }

        
        // The bootstrap-type value is a cheap key. Entries whose key differs are skipped before
        // the full recursive comparison.
        NmxField realValue = getValueOfResourceOfType(rdf, realResource, getBootstrapType());

        
        if (realValue == null)
        {
            if (Log.isDebug()) Log.debug(this, 6, "Real value of " + getBootstrapType() + " in "
                + realResource + " is not found");
            return null;
        }

        try
        {
            NmxField templateOwnerUri = ConfigServiceFinder.get().getRdf().getPartOfType(
                getLibrary(), PredefinedTokens.NMX_TYPE_TEMPLATEOWNER);
            parts = rdf.getParts(templateOwnerUri);
            if (parts.isEmpty())
            {
                if (Log.isDebug()) Log.debug(this, 7, "No parts found in template " + templateOwnerUri);
                return null;
            }
            // The first entry, in part order, that matches both the key and every real part wins.
            // For example, with two entries sharing the key where only the second matches all
            // leaves, the second is returned.
            for (NmxField entry : parts)
            {
                NmxField entryValue = getValueOfResourceOfType(rdf, entry, getBootstrapType());
                if (entryValue != null && realValue.equals(entryValue))
                {
                    if (isAllEqual(rdf, realResource, entry))
                    {
                        return entry;
                    }
                }
                else
                {
                    if (Log.isDebug()) Log.debug(this, 8, "Entry " + entry + "=" + entryValue
                        + " does not match real value "+ realValue );
                }
            }
            
            return null;
        }
        catch (Exception e)
        {
            // Any failure, including an ambiguous template-owner lookup, yields null, and the
            // caller then adds a new entry.
            Log.warning(this, 9, "Problem while finding real value in library",
                e);
            return null;
        }
    }

    // ------------------------------------------------------------------------
    private NmxField getValueOfResourceOfType(ConfigurationRdfModelReadOnly rdf,
        NmxField resource, NmxField type)
    {
        NmxField nameResource;
        try
        {
            // Several parts of the type count as no value, so such a resource never matches by
            // key.
            nameResource = rdf.getPartOfType(resource, type);
        }
        catch (MultipleValuesException e)
        {
            // more than one part of this type: treated as no value
            return null;
        }
        return rdf.getValue(nameResource);
    }

    // ------------------------------------------------------------------------
    /**
     * Updates the real resource with the values of the active choice.
     * @throws ProposeException
     * @throws AcceptException 
     * @throws RdfException 
     */
    void setChoiceToReal() throws RdfException, ProposeException, AcceptException
    {
        // The whole change set is built against the global model first and then applied in one
        // call, without a commit here.
        ResourceInfo rdf = copyChoiceToReal();

        Log.verbose(this, 1, "Applying active choice to real "
            + getRealResource());
        ConfigServiceFinder.getGlobal().apply(rdf);
    }

    // ------------------------------------------------------------------------
    private ResourceInfo copyChoiceToReal() throws RdfException
    {
        ConfigurationRdfModelReadOnly rdf = ConfigServiceFinder.getGlobal().getRdf();

        // Walks from the current active choice, read live, not from whichever entry was queued.
        NmxField choiceParentPart = getActiveChoice();
        NmxField realParentPart = getRealResource();

        ResourceInfo changes = new ResourceInfo();
        return copyChoiceToReal(rdf, realParentPart, choiceParentPart, changes);
    }

    private ResourceInfo copyChoiceToReal(ConfigurationRdfModelReadOnly rdf,
        NmxField realParentPart, NmxField choiceParentPart, ResourceInfo changes)
        throws RdfException
    {
        // Only the real tree is walked, so parts present only in the choice are ignored.
        // Containers, which have no value, are recursed into, and each leaf is compared with the
        // choice part of the same index and type.
        Collection<NmxField> parts = rdf.getParts(realParentPart);
        for (NmxField realPart : parts)
        {
            NmxField realValue = rdf.getValue(realPart);
            int index = rdf.getIndex(realPart);
            NmxField type = rdf.getType(realPart);
            NmxField choicePart = getEntryPart(rdf, choiceParentPart, index, type);
            
            if (realValue == null)
            {
                copyChoiceToReal(rdf, realPart, choicePart, changes);
            }
            else
            {
                Triple choiceValueTriple = rdf.getValueTriple(choicePart);
                
                if (choiceValueTriple != null)
                {
                    NmxField choiceValue = choiceValueTriple.getObjectField();
    
                    if (!realValue.equals(choiceValue))
                    {
                        // Records the choice's value with its literal flag. For example, a real
                        // leaf of 5 against a choice leaf of 7 records 7, while equal leaves
                        // record nothing, so the apply touches only differing leaves.
                        changes.setValue(realPart, choiceValue, choiceValueTriple.isLiteral());
                    }
                }
            }
        }
        return changes;
    }

    // ------------------------------------------------------------------------
    /**
     * Reviews all parts of the real model to determine if they are equal to
     * the elements in the entryParentPart
     * 
     * @param rdf
     * @param realParentPart
     * @param entryParentPart
     * @return true if all parts of the real configuration are equal to elements
     *   in the entry model
     */
    private boolean isAllEqual(ConfigurationRdfModelReadOnly rdf, NmxField realParentPart,
        NmxField entryParentPart)
    {
        try
        {
            // Only real parts are checked, so an entry with extra parts still matches and a real
            // resource with no parts matches any entry.
            Collection<NmxField> parts = rdf.getParts(realParentPart);
            for (NmxField realPart : parts)
            {
                NmxField realValue = rdf.getValue(realPart);
                int index = rdf.getIndex(realPart);
                NmxField type = rdf.getType(realPart);
                NmxField entryPart = getEntryPart(rdf, entryParentPart, index, type);
    
                // A missing counterpart, including an ambiguous one that getEntryPart returns as
                // null, fails the whole match.
                if (entryPart == null)
                {
                    if (Log.isDebug()) Log.debug(this, 22, realParentPart + ": Equivalent part for " + type
                        + " does not exist in entry " + entryParentPart);
                    return false;
                }
           
                // A null value marks a container, whose parts must match recursively.
                if (realValue == null)
                {
                    if (!isAllEqual(rdf, realPart, entryPart))
                    {
                        return false;
                    }
                    continue;
                }
    
                NmxField entryValue = rdf.getValue(entryPart);
    
                // A leaf matches only when the entry has a non-null, equal value.
                if (entryValue != null && entryValue.equals(realValue))
                {
                    continue;
                }
                
                if (Log.isDebug()) Log.debug(this, 21, "Equivalent value for " + type + " is " + realValue
                    + ", but entry value is " + entryValue);
                return false;
            }
        }
        catch (RdfException e)
        {
            // An RdfException counts as a mismatch.
            Log.warning(this, 2, "Error finding matching active entry", e);
            return false;
        }
    
        return true;
    }

    // ------------------------------------------------------------------------
    private NmxField getEntryPart(ConfigurationRdfModelReadOnly rdf, NmxField entryParentPart, int index,
        NmxField type) throws MultipleValuesException
    {
        NmxField entryPart;
        // A negative index means the single part of that type is looked up, which throws when
        // several exist. Otherwise exactly one part must have that type and index; for example,
        // two parts with index 2 give null.
        if (index < 0)
        {
            entryPart = rdf.getPartOfType(entryParentPart, type);
        }
        else
        {
            Collection<NmxField> partsOfType = rdf.getPartsOfType(entryParentPart, type, index);
            if (partsOfType.size() == 1)
            {
                entryPart = partsOfType.iterator().next();
            }
            else
            {
                entryPart = null;
            }
        }
        return entryPart;
    }


    // ------------------------------------------------------------------------
    /**
     * Add a library entry based on the real configuration.
     */
    private NmxField addLibraryEntryBasedOnReal()
    {
        try
        {
            ConfigurationRdfModelReadOnly rdf = ConfigServiceFinder.get().getRdf();
            // The new entry goes into the template of the library's template owner, is seeded from
            // the real resource and is marked ready to use before being returned.
            NmxField template = rdf.getTemplate(rdf.getPartOfType(
                m_library, PredefinedTokens.NMX_TYPE_TEMPLATEOWNER));
            NmxField entry = ConfigServiceFinder.get().addEntry(template, getRealResource(), false);
            ConfigServiceFinder.get().setEntryReadyToUse(entry);
            return entry;
        }
        catch (MultipleValuesException e)
        {
            // Several template-owner parts yield null without a log entry.
            return null;
        }
        catch (ConfigurationException e)
        {
            Log.warning(this, 1,
                "Could not entry based on real configuration in " + getRealResource());
            return null;
        }
    }

    // ------------------------------------------------------------------------
    private NmxField getLibrary()
    {
        return m_library;
    }
    
    // ------------------------------------------------------------------------
    private NmxField getActiveChoice()
    {
        // Read live from the service on each call, so it reflects the latest applied value.
        return ConfigServiceFinder.getValue(getActiveChoiceResource());
    }

    // ------------------------------------------------------------------------
    NmxField getActiveChoiceResource()
    {
        return m_activeChoiceResource;
    }

    public void configReadyEvent()
    {
    }

    public void configCommitEvent()
    {
    }
    
    public void configApplyEvent()
    {
        // Each entry is removed before it is processed, so an entry whose copy fails is not
        // retried at the next apply.
        for (Iterator<NmxField> it = getChangedResources().iterator(); it.hasNext();)
        {
            NmxField activeChoiceEntry = it.next();
            it.remove();
            try
            {
                // Every queued key triggers a full copy from the current choice; the key only
                // decides which registration is dropped.
                setChoiceToReal();
                // move the values observer to the current active choice
                if (activeChoiceEntry != null)
                {
                    // Only the top-level registration moves here; the entry's subtree
                    // registrations are left as they are.
                    ConfigServiceFinder.get().removeObserver(activeChoiceEntry, m_activeChoiceValuesChangedObserver);
                }
                activeChoiceEntry = getActiveChoice();
                if (activeChoiceEntry != null)
                {
                    ConfigServiceFinder.get().addAsynchronousAcceptObserver(activeChoiceEntry,
                        m_activeChoiceValuesChangedObserver);
                }
            }
            catch (Exception e)
            {
                Log.error(this, 1, "Error updating real resource: " + getRealResource(), e);
            }
        }
    }

    // -------------------------------------------------------------------------
    public void preprocessInternalizedApply(InstrumentConfigService service, ConfigurationRdfModel source)
    {
        // Works with postprocessInternalizedApply: an incoming library's active-choice value is
        // stripped so it cannot overwrite the local one, and the choice is then recomputed from
        // the real resource.
        if (source.containsSubject(m_library))
        {
            // the incoming configuration contains the library: drop its active choice
            source.removeSubject(m_activeChoiceResource);
        }
    }

    // -------------------------------------------------------------------------
    public void postprocessInternalizedApply(InstrumentConfigService service, ConfigurationRdfModel source)
    {
        // Runs after every internalized apply, whether or not it carried the library. It commits
        // only when a new entry was added or the matching entry differs from the stored choice.
        setActiveChoiceIfNotAlreadySet(
            new ProgressMonitor(
                "Check active choice for " + m_activeChoiceResource));
    }

    // -------------------------------------------------------------------------
    void addChangedResource(NmxField activeChoiceEntry)
    {
        m_changedResources.add(activeChoiceEntry);
    }

    // -------------------------------------------------------------------------
    Collection<NmxField> getChangedResources()
    {
        return m_changedResources;
    }   
    
    /**
     * Bound to one entry at a time; the binding is replaced through setActiveChoiceEntry whenever
     * the choice is swapped.
     */
    private class ActiveChoiceValuesChangedObserver
        implements ResourceValueObserver
    {
        
        private NmxField m_activeChoiceEntry;

        ActiveChoiceValuesChangedObserver()
        {
        }
        
        void setActiveChoiceEntry(NmxField activeChoiceEntry)
        {
            m_activeChoiceEntry = activeChoiceEntry;
        }

        NmxField getActiveChoiceEntry()
        {
            return m_activeChoiceEntry;
        }

        public void resourceValueChanged(NmxField resource,
            NmxField oldValue, NmxField newValue)
        {
            // Only queues the entry. The real resource is updated at the next configApplyEvent,
            // not during this notification.
            addChangedResource(m_activeChoiceEntry);
        }
        
    }

    private class ActiveChoiceChangedObserver
        implements ResourceValueObserver
    {
        
        ActiveChoiceChangedObserver()
        {
        }

        public void resourceValueChanged(NmxField resource,
            NmxField oldValue, NmxField newValue)
        {
            // Runs on each change of the active-choice value, unhooking the old entry's tree and
            // hooking the new one.
            swapActiveChoiceObserver();
        }
        
    }

}
