package ca.syberia.cfg;

import ca.syberia.cfg.notification.ProposeObserver;
import ca.syberia.cfg.proxy.ResourceOwnerProxy;
import ca.syberia.cfg.validate.Validator;
import ca.syberia.cfg.validate.ValidatorFactory;
import ca.syberia.field.NmxField;
import ca.syberia.rdf.MultipleValuesException;
import ca.syberia.rdf.RdfModel;
import ca.syberia.rdf.RdfModelFactory;
import ca.syberia.rdf.RdfModelReadOnly;
import ca.syberia.rdf.cache.RdfQueryCache;
import ca.syberia.rdf.schema.Label;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

class Proposal
{
private RdfModelReadOnly m_proposal;


//************************************************************************

public RdfModelReadOnly getProposal() { return m_proposal; }

NmxField getValue(NmxField resource)
{ return (m_proposal == null ? null : m_proposal.getValue(resource)); }


//************************************************************************

    /**
     * Propose a configuration change.
     *
     * @param observers  Config change observers.
     * @param rdf  Current configuration.
     * @param proposal  Proposed configuration.
     * @param proxies  Proxies for resources not directly owned by instrument.
     * @return  Configuration response.
     * @throws ProposeException
     */
    ConfigResponseList propose(ResourceObservers observers, ConfigurationRdfModelReadOnly rdf, RdfModelReadOnly proposal, Iterator<ResourceOwnerProxy> proxies) throws ProposeException
    {
	ConfigResponseList response = new ConfigResponseList();
	// Cleared first so that, if a ProposeException escapes, getValue returns null rather than the
	// previous proposal.
	m_proposal = null;
	RdfQueryCache parents = new ParentRdfQueryCache(rdf);

	// Local resources are checked before proxies run, so a local failure throws before any proxy
	// sees the proposal.
	Collection<NmxField> unknownResources = proposeLocal(observers, rdf, proposal, response, parents);

	proposeProxies(proxies, observers, rdf, proposal, response, parents);

	// The consistency check sees the full proposal, before unknown resources are stripped.
	ConfigServiceFinder.getGlobal().doConsistencyCheck(proposal, response);

	// Resources that have no current value on this instrument are removed from the stored
	// proposal.
	if (!unknownResources.isEmpty()) {
	    RdfModel model = RdfModelFactory.load(proposal);
	    for (NmxField resource : unknownResources) {
		model.removeSubject(resource);
	    }
	    m_proposal = model;
	}
	else {
	    m_proposal = proposal;
	}

	return response;
    }


    private void proposeProxies(Iterator<ResourceOwnerProxy> proxies, ResourceObservers observers, ConfigurationRdfModelReadOnly rdf, RdfModelReadOnly proposal, ConfigResponseList response, RdfQueryCache parents) throws ProposeException
    {
	while (proxies.hasNext()) {
	    ResourceOwnerProxy proxy = proxies.next();
	    // Each proxy returns the resources it handled. Observers are notified with the old value
	    // taken from the current configuration.
	    Collection<NmxField> proposed = proxy.propose(rdf, proposal, response);
	    for (NmxField resource : proposed) {
		NmxField oldValue = rdf.getValue(resource);
		notifyProposal(observers, parents, proposal, resource, oldValue, proposal.getValue(resource), response);
	    }
	}
    }


    private Collection<NmxField> proposeLocal(ResourceObservers observers, ConfigurationRdfModelReadOnly rdf, RdfModelReadOnly proposal, ConfigResponseList messages, RdfQueryCache parents) throws ProposeException
    {
	Collection<NmxField> subjects = proposal.getSubjects();
	Collection<NmxField> unknownResources = new ArrayList<NmxField>(1);

	// Skipped without validation or notification: resources with no proposed value, resources
	// unknown here, and unchanged values.
	for (NmxField resource : subjects) {
	    NmxField proposedValue = proposal.getValue(resource);
	    if (proposedValue == null) {
		//resource has no value
		continue;
	    }

	    NmxField currentValue = rdf.getValue(resource);
	    if (currentValue == null) {
		//resource is unknown to this instrument
		unknownResources.add(resource);
		continue;
	    }
	    if (currentValue.equals(proposedValue)) continue;

	    try {
		if (!rdf.isModifiable(resource)) {
		    throw new ValidationException(getLabelString(rdf, resource), "Resource is not modifiable");
		}

		validate(observers, rdf, resource, proposedValue);
		notifyProposal(observers, parents, proposal, resource, currentValue, proposedValue, messages);
	    }
	    catch (ValidationException e) {
		ConfigResponse response = new ConfigResponse(ConfigResponse.MessageType.ERROR, ConfigResponse.ActivityType.PROPOSE, resource, getLabelString(rdf, resource), e.getMessage());
		messages.add(response);
		// The first invalid resource stops the loop. Its error joins the messages already
		// collected, and all of them travel in the exception.
		throw new ProposeException(messages, e);
	    }
	}
	return unknownResources;
    }


    static final void validate(ResourceObservers observers, ConfigurationRdfModelReadOnly rdf, NmxField resource, NmxField value) throws ValidationException
    {
	// first check registered validators
	Validator validator = observers.getValidator(resource);
	// An RDF-defined validator is loaded once and stored in observers, so later calls find it as a
	// registered one.
	if (validator == null) {
	    // check if an RDF-defined validator
	    try {
		NmxField validatorUri = (rdf == null ? null : rdf.getValidator(resource));
		if (validatorUri != null) {
		    validator = ValidatorFactory.load(rdf, validatorUri);
		    observers.setValidator(resource, validator);
		}
	    }
	    catch (MultipleValuesException ex) {
		// ignore validator if multiple validators per resource
	    }
	}

	boolean valid = true;

	// With no validator the value is accepted.
	if (validator != null) {
	    try {
		valid = validator.isValid(value);
	    }
	    catch (ValidationException e) {
		// Fill in the label only if the validator left it unset.
		if (e.getResourceLabel() == null) e.setResourceLabel(getLabelString(rdf, resource));
		throw e;
	    }
	}

	if (!valid) {
	    String msg;
	    // Literals are quoted and URIs wrapped in angle brackets, e.g. Invalid value "5" versus
	    // Invalid value <uri>.
	    if (value.isLiteral()) {
		msg = "Invalid value \"" + value + '"';
	    }
	    else {
		msg = "Invalid value <" + value + '>';
	    }
	    throw new ValidationException(getLabelString(rdf, resource), msg);
	}
    }


    /**
     * Notify observers of the resource and of all its ancestors of a proposed config change, so they get
     * their chance to add warnings/errors messages.
     *
     * @param observers  Config change observers.
     * @param parents  Cache of parent lookups.
     * @param proposal  All new proposed configuration.
     * @param resource  Resource whose value is proposed.
     * @param oldValue  Current resource value.
     * @param value  Proposed resource value.
     * @param response  Configuration response.
     */
    private void notifyProposal(ResourceObservers observers, RdfQueryCache parents, RdfModelReadOnly proposal, NmxField resource, NmxField oldValue, NmxField value, ConfigResponseList response)
    {
	NmxField observable = resource;
	// Walk from the resource up through its ancestors until there is no parent. Every observer
	// receives the original resource, not the ancestor it observes.
	while (observable != null) {
	    Collection<ProposeObserver> proposeObservers = observers.getProposeObservers(observable);
	    if (!proposeObservers.isEmpty()) {
		for (ProposeObserver observer : proposeObservers) {
		    observer.valueProposed(proposal, resource, oldValue, value, response);
		}
	    }
	    observable = parents.get(observable);
	}
    }


    private static String getLabelString(ConfigurationRdfModelReadOnly rdf, NmxField resource)
    {
	Label label = rdf.getLabel(resource);
	// Empty string when the resource has no label.
	return (label == null ? "" : label.toString());
    }

}
