/*
 * Collects what has been accepted from configuration proposals and is waiting to be committed: the
 * merged accepted triples, and the entries created or deleted. accept merges a proposal's triples,
 * lets each resource owner proxy accept its own resources, and writes their values into the
 * configuration model. It then writes the proposal's other subjects locally. Observers are
 * notified through the shared response list. A WaitForAcceptNotification is registered globally
 * during accept and unblocked in finally. isAccepted and canCommit report whether anything is
 * pending.
 */
package ca.syberia.cfg;

import ca.syberia.cfg.notification.WaitForAcceptNotification;
import ca.syberia.cfg.proxy.ResourceOwnerProxy;
import ca.syberia.field.NmxField;
import ca.syberia.rdf.RdfModel;
import ca.syberia.rdf.RdfModelFactory;
import ca.syberia.rdf.RdfModelReadOnly;
import ca.syberia.rdf.cache.RdfQueryCache;
import ca.syberia.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;

class Acceptance
{
	/**
	 * Null until the first non-empty proposal is accepted; later proposals add their triples to
	 * it.
	 */
	private volatile RdfModel m_accepted;

	/**
	 * Null until the first entry is created or deleted; created and deleted entries share this
	 * list without being told apart.
	 */
	private volatile Collection<NmxField> m_templatesChanged;

	
	Acceptance()
	{
		m_templatesChanged = null;
	}

	
	final Collection<NmxField> getSubjects()
	{
		// Handles four cases: nothing recorded gives an empty list, only one source gives that
		// source's subjects, and both give a new list that may hold the same resource twice.
		if (m_accepted == null && m_templatesChanged == null)
			return Collections.emptyList();
		else if (m_accepted == null)
			return Collections.unmodifiableCollection(getOrCreateChangedTemplates());
		else if (m_templatesChanged == null)
			return m_accepted.getSubjects();

		Collection<NmxField> subjects = new ArrayList<NmxField>(m_accepted.getSubjects());
		if (m_templatesChanged != null)
			subjects.addAll(m_templatesChanged);
		
		return subjects;
	}
	
	final RdfModelReadOnly getAccepted()
	{
		return m_accepted;
	}

	
	
	//-----------------------------------------------------------------------------
	// Entry Creation and Deletion module
	//-----------------------------------------------------------------------------

	void acceptEntryDeleted(NmxField entry)
	{
		// An entry created and then deleted is recorded twice.
		getOrCreateChangedTemplates().add(entry);
	}

	void acceptEntryCreated(NmxField entry)
	{
		getOrCreateChangedTemplates().add(entry);
	}

	private Collection<NmxField> getOrCreateChangedTemplates()
	{
		if (m_templatesChanged == null)
			m_templatesChanged = new ArrayList<NmxField>(2);

		return m_templatesChanged;
	}
	
	ConfigResponseList accept(ResourceObservers observers, ConfigurationRdfModel rdf, Proposal proposal, Iterator<ResourceOwnerProxy> proxies) throws AcceptException
	{
		return accept(observers, rdf, proposal.getProposal(), proxies);
	}
	
	ConfigResponseList accept(ResourceObservers observers, ConfigurationRdfModel rdf, RdfModelReadOnly proposal, Iterator<ResourceOwnerProxy> proxies) throws AcceptException
	{
		ConfigResponseList response = new ConfigResponseList();
		// A null or empty proposal returns an empty response without registering a notification or
		// changing any state.
		if (proposal == null || proposal.isEmpty())
		{
			Log.info(this, 13, "No configuration proposal found - nothing to accept");
			return response;
		}

		WaitForAcceptNotification notification = new WaitForAcceptNotification();

		// Registered before any change; the finally below unblocks it even when a proxy throws
		// AcceptException.
		ConfigServiceFinder.getGlobal().addConfigurationNotification(notification);
		try
		{

			if (m_accepted == null)
			{
				// The first proposal becomes a new model; later proposals are merged into it.
				m_accepted = RdfModelFactory.load(proposal);
			}

			else
			{
				m_accepted.addTriples(proposal);
			}

			// A single parent cache over rdf is shared by the proxy step and the local step.
			RdfQueryCache parents = new ParentRdfQueryCache(rdf);

			// Pass along to the resource owner proxies
			Collection<NmxField> acceptedByProxy = acceptProxies(proxies, observers, rdf, proposal, response, parents);

			// Any remaining resources will be accepted locally
			acceptLocal(response, observers, rdf, proposal, parents, acceptedByProxy);

		}

		finally
		{
			notification.unblock();
		}
		
		
		
		return response;
	}

	private Collection<NmxField> acceptProxies(Iterator<ResourceOwnerProxy> proxies, ResourceObservers observers,
			ConfigurationRdfModel rdf, RdfModelReadOnly proposal, ConfigResponseList response, RdfQueryCache parents) 
	throws AcceptException
	{

		Collection<NmxField> resources = new HashSet<NmxField>();
	
		while (proxies.hasNext())
		{
			ResourceOwnerProxy proxy = proxies.next();

			// Each proxy appends its responses to the shared list and returns the resources it
			// took.
			Collection<NmxField> accepted = proxy.accept(proposal, response);
			resources.addAll(accepted);

			for (NmxField resource : accepted)
			{
				NmxField newValue = proposal.getValue(resource);
				// Every proxy-accepted resource is written and notified even when its value does
				// not change, unlike in acceptLocal.
				NmxField oldValue = rdf.setValue(resource, newValue);

				observers.notifyResourceValueAccepted(response, parents, resource, oldValue, newValue);
			}
		}

		return resources;
	}

	private void acceptLocal(ConfigResponseList response, ResourceObservers observers, ConfigurationRdfModel rdf,
	                         RdfModelReadOnly proposal, RdfQueryCache parents,
	                         Collection<NmxField> acceptedByProxy)
	{
		Collection<NmxField> subjects = proposal.getSubjects();
		for (NmxField resource : subjects)
		{
			// Resources a proxy already accepted are skipped so they are not written twice.
			if (!acceptedByProxy.contains(resource))
			{
				NmxField newValue = proposal.getValue(resource);
				if (newValue != null)
				{
					NmxField oldValue = rdf.setValue(resource, newValue);
	
					// Observers are notified only on a real change; a null old value counts as a
					// change.
					if (!newValue.equals(oldValue))
					{
						observers.notifyResourceValueAccepted(response, parents, resource, oldValue, newValue);
					}
				}
			}
		}
	}
	
	//-----------------------------------------------------------------------------
	// Acceptance Status
	//-----------------------------------------------------------------------------

	public boolean isAccepted()
	{
		// True once any entry change has been recorded, even with no accepted triples.
		return m_templatesChanged != null || canCommit();
	}
	
	/** @return true if there is something to commit */
	public boolean canCommit()
	{
		// An accepted model counts only if it holds triples.
		return (m_accepted != null && !m_accepted.isEmpty()) || (m_templatesChanged != null && !m_templatesChanged.isEmpty());
	}

	
}
