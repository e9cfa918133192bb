package ca.syberia.cfg.proxy;

import ca.syberia.cfg.ConfigResource;
import ca.syberia.cfg.ConfigServiceFinder;
import ca.syberia.cfg.Resource;
import ca.syberia.cfg.ResourceInfo;
import ca.syberia.cfg.ResourceOwner;
import ca.syberia.cfg.ResourceOwnerLocal;
import ca.syberia.cfg.ValidationException;
import ca.syberia.cfg.templates.ActiveLibraryResource;
import ca.syberia.cfg.templates.SelectableResourceLibrary;
import ca.syberia.field.NmxField;
import ca.syberia.meta.Label;

import java.util.Collection;
import java.util.Iterator;

/**
 * For resources where the user can select the value from a library of previous
 * entries.
 */
public abstract class ProxySelectableResourceLibrary
        extends SelectableResourceLibrary {

    public ProxySelectableResourceLibrary(NmxField uri,
            NmxField type, int typeIndex, Label label) {
        super(uri, type, typeIndex, label);
    }
    
    /**
     * Called each time createActiveChoice runs, so the owner is looked up afresh for each new
     * active choice.
     */
    protected abstract ResourceOwner getRealActiveResourceOwner();


    /**
     * Creates the ActiveChoice for this resource. The ActiveChoice is owned by
     * the real active resource owner.
     */
    protected ConfigResource createActiveChoice() {
        ResourceOwner realOwner = getRealActiveResourceOwner();
        
        return new ActiveLibraryResource(
                realOwner,
                getActiveChoiceRelativeUri(),
                TYPE_ACTIVECHOICE, new Label(getActiveChoiceLabel()));
    }

    /**
     * If the user has selected an existing Entry we need to go get it. If the
     * proposed Active Choice matches an entry from the library, that entry is
     * copied into the proposal.
     * 
     * @param proposal the proposal to add the selected entry to
     */
    public void addCrossProposals(ResourceInfo proposal)
            throws ValidationException {
        // A null value means the proposal does not touch the active choice.
        NmxField proposedActiveChoice = proposal.getValue(getActiveChoiceResource().getUri());

        if (proposedActiveChoice == null)
            return;
        
        // This is a reference comparison. An equal but distinct NmxField falls through to the
        // library lookup and is copied.
        if (proposedActiveChoice == getActiveChoice()) {
            // proposal does not change active choice
            return;
        }

        // A choice that is not a library entry rejects the whole proposal.
        ResourceOwnerLocal entry = getEntry(proposedActiveChoice);
        if (entry == null)
            throw new ValidationException("Invalid choice: "
                    + proposedActiveChoice);

        copyEntryToProposal(proposal, entry);
    }

    /**
     * Get all parts for this config resource
     * 
     * @param proposal
     * @param entry
     * @throws ValidationException
     */
    private void copyEntryToProposal(ResourceInfo proposal,
            ResourceOwnerLocal entry) throws ValidationException {
        Collection allParts = entry.getAllConfigResources();
        // An entry with no parts copies nothing.
        if (allParts != null)
            copyPartsToProposal(proposal, allParts);
    }

    /**
     * Walk through all given parts and copy any with values to their
     * equivalent template resources
     * 
     * @param proposal
     * @param resources
     * @throws ValidationException
     */
    private void copyPartsToProposal(ResourceInfo proposal, Collection resources)
            throws ValidationException {

        for (Iterator it = resources.iterator(); it.hasNext();) {
            Resource resource = (Resource) it.next();
            
            // The selected entry's own part values are copied.
            NmxField value = ((ConfigResource) resource).getValue();
            
            if (value != null) {
                NmxField equivalentResource = getTemplate()
                        .getTemplateResource(ConfigServiceFinder.get().getRdf(),
                                resource.getUri());
                // If both the library part and its real template resource are set in one proposal,
                // the proposal is rejected rather than one being picked.
                if (proposal.getValue(equivalentResource) != null)
                    throw new ValidationException(
                            "Selected Library Entry and Real Value both changed.  Don't know which one to use!");
                    
                proposal.setValue(equivalentResource, value);
            }
        }
    }
}
