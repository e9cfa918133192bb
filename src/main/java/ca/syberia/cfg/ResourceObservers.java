/*
 * Keeps, per configuration resource, a validator, a saver and lists of observers, plus lists of
 * observers that hear about every resource, and sends change events to them. Each resource's
 * settings live in a ResourceDescription created on first use and found through one shared map,
 * and every per-resource getter and setter goes through it. When a value is accepted, synchronous
 * observers are called at once on the caller's thread for the resource and for each ancestor.
 * Asynchronous and template-owner observers instead get notification objects queued on the global
 * configuration service.
 */
package ca.syberia.cfg;

import ca.syberia.cfg.notification.ConfigurationNotification;
import ca.syberia.cfg.notification.ConfigurationObserver;
import ca.syberia.cfg.notification.EntryAddedNotification;
import ca.syberia.cfg.notification.EntryDeletedNotification;
import ca.syberia.cfg.notification.NewEntryToUseNotification;
import ca.syberia.cfg.notification.ProposeObserver;
import ca.syberia.cfg.notification.ResourceValueChangedNotification;
import ca.syberia.cfg.notification.ResourceValueObserver;
import ca.syberia.cfg.notification.SynchronousResourceValueObserver;
import ca.syberia.cfg.saver.ConfigSaver;
import ca.syberia.cfg.templates.TemplateOwnerObserver;
import ca.syberia.cfg.validate.Validator;
import ca.syberia.field.NmxField;
import ca.syberia.rdf.RdfModelReadOnly;
import ca.syberia.rdf.cache.RdfQueryCache;
import ca.syberia.util.collections.CopyOnAddList;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

class ResourceObservers
{
    /**
     * Keys of a ResourceDescription's map: VALIDATOR and SAVER each hold one object, and the other
     * four each hold a CopyOnAddList of observers built by addObservers.
     */
    enum Key
    {
        VALIDATOR, SYNCHRONOUS_OBSERVERS, ASYNCHRONOUS_OBSERVERS, PROPOSE_OBSERVERS, TEMPLATEOWNER_OBSERVERS, SAVER
    }

    /**
     * Guarded by synchronizing on the map itself. Entries are added lazily by
     * getResourceDescription and removed only by clear.
     */
    private final Map<NmxField, ResourceDescription> m_resources = new HashMap<NmxField, ResourceDescription>();
    /**
     * The three all-resource lists are notified for every resource, after the per-resource
     * observers, and are filled only by the addAll* methods.
     */
    private final List<SynchronousResourceValueObserver> m_allResourceSynchronousAcceptObservers = new CopyOnAddList<SynchronousResourceValueObserver>();
    private final List<ResourceValueObserver> m_allResourceAsynchronousAcceptObservers = new CopyOnAddList<ResourceValueObserver>();
    private final List<TemplateOwnerObserver> m_allTemplateOwnerObservers = new CopyOnAddList<TemplateOwnerObserver>();

    /**
     * Drops every per-resource description, including its validator and saver, and then empties
     * the three all-resource lists.
     */
    void clear()
    {
        synchronized(m_resources)
        {
            m_resources.clear();
        }
        m_allResourceAsynchronousAcceptObservers.clear();
        m_allResourceSynchronousAcceptObservers.clear();
        m_allTemplateOwnerObservers.clear();
    }

    /**
     * Every per-resource getter comes through here, so even a read such as getValidator on an
     * unknown resource adds an empty description. The lock makes the check and the put one step,
     * so two threads asking for the same resource share one description.
     */
    private ResourceDescription getResourceDescription(NmxField resource)
    {
        // create if necessary
        synchronized(m_resources)
        {
            ResourceDescription description = m_resources.get(resource);
            if (description == null)
            {
                description = new ResourceDescription();
                m_resources.put(resource, description);
            }
            return description;
        }
    }

    /**
     * Walks from the resource up through parents.get() until it returns null; the parents must not
     * form a cycle or this never ends. At every level that level's observers are notified, and the
     * all-resource observers once after the walk. Synchronous observers run here on the caller's
     * thread; asynchronous ones are queued.
     */
    final void notifyResourceValueAccepted(ConfigResponseList response, RdfQueryCache parents, NmxField resource, NmxField oldValue, NmxField newValue)
    {
        // Example: for resource A whose parent is B, and B's parent is null, A's observers run
        // first and then B's, and both are passed A as the changed resource, not the level being
        // walked.
        for (NmxField observable = resource; observable != null; observable = parents.get(observable))
        {
            notifySynchronousResourceValueAccepted(response, getSynchronousAcceptObservers(observable), resource, oldValue, newValue);
            notifyAsynchronousResourceValueAccepted(getAsynchronousAcceptObservers(observable), resource, oldValue, newValue);
        }
        // The all-resource observers run after the whole walk, so they are notified last.
        notifySynchronousResourceValueAccepted(response, m_allResourceSynchronousAcceptObservers, resource, oldValue, newValue);
        notifyAsynchronousResourceValueAccepted(m_allResourceAsynchronousAcceptObservers, resource, oldValue, newValue);
    }

    /**
     * The owner-specific notification is skipped when that owner has no observers, but the
     * all-owner notification is queued every time, even when that list is empty.
     */
    final void notifyEntryAdded(NmxField templateOwner, NmxField entry)
    {
        Collection<TemplateOwnerObserver> observers = getTemplateOwnerObservers(templateOwner);
        if (!observers.isEmpty())
        {
            addNotification(new EntryAddedNotification(observers, templateOwner, entry));
        }
        addNotification(new EntryAddedNotification(m_allTemplateOwnerObservers, templateOwner, entry));
    }

    /**
     * Both calls go through addNewEntryReadyToUseNotification, which skips empty collections, so
     * unlike notifyEntryAdded nothing is queued for an empty all-owner list.
     */
    final void notifyEntryReadyToUse(NmxField templateOwner, NmxField entry)
    {
        Collection<TemplateOwnerObserver> observers = getTemplateOwnerObservers(templateOwner);
        addNewEntryReadyToUseNotification(observers, templateOwner, entry);
        addNewEntryReadyToUseNotification(m_allTemplateOwnerObservers, templateOwner, entry);
    }

    final void addNewEntryReadyToUseNotification(Collection<TemplateOwnerObserver> observers, NmxField templateOwner, NmxField entry)
    {
        if (!observers.isEmpty())
        {
            addNotification(new NewEntryToUseNotification(observers, templateOwner, entry));
        }
    }

    /**
     * Only the owner's own observers receive entryRdf; the all-owner notification is built with
     * null in its place.
     */
    final void notifyEntryDeleted(NmxField templateOwner, NmxField entry, RdfModelReadOnly entryRdf)
    {
        Collection<TemplateOwnerObserver> observers = getTemplateOwnerObservers(templateOwner);
        if (!observers.isEmpty())
        {
            addNotification(new EntryDeletedNotification(observers, templateOwner, entry, entryRdf));
        }
        addNotification(new EntryDeletedNotification(m_allTemplateOwnerObservers, templateOwner, entry, null));
    }

    /**
     * Every queued notification goes to the global configuration service; this class never
     * delivers it itself.
     */
    private void addNotification(ConfigurationNotification notification)
    {
        ConfigServiceFinder.getGlobal().addConfigurationNotification(notification);
    }

    /**
     * The response list is set on each observer just before its call, so the observer can act on
     * the response of the acceptance in progress. A null or empty collection does nothing.
     */
    private void notifySynchronousResourceValueAccepted(ConfigResponseList response, Collection<SynchronousResourceValueObserver> observers, NmxField resource, NmxField oldValue, NmxField value)
    {
        if (observers != null && !observers.isEmpty())
        {
            for (SynchronousResourceValueObserver observer : observers)
            {
                observer.setCurrentResponseList(response);
                observer.resourceValueChanged(resource, oldValue, value);
            }
        }
    }

    /**
     * One notification carries the whole collection, rather than one notification per observer.
     */
    private void notifyAsynchronousResourceValueAccepted(Collection<ResourceValueObserver> observers, NmxField resource, NmxField oldValue, NmxField newValue)
    {
        if (observers != null && !observers.isEmpty())
        {
            addNotification(new ResourceValueChangedNotification(observers, resource, oldValue, newValue));
        }
    }

    final void setValidator(NmxField resource, Validator validator)
    {
        getResourceDescription(resource).setValidator(validator);
    }

    /**
     * Returns null when no validator has been set, since the map has no VALIDATOR entry.
     */
    final Validator getValidator(NmxField resource)
    {
        return getResourceDescription(resource).getValidator();
    }

    final void setSaver(NmxField resource, ConfigSaver saver)
    {
        getResourceDescription(resource).setSaver(saver);
    }

    final ConfigSaver getSaver(NmxField resource)
    {
        return getResourceDescription(resource).getSaver();
    }

    /**
     * Removes the observer from the first list of this resource that holds it; see
     * ResourceDescription.removeObserver for the order.
     */
    final void removeObserver(NmxField resource, ConfigurationObserver observer)
    {
        getResourceDescription(resource).removeObserver(observer);
    }

    final void addAllResourceSynchronousAcceptObserver(SynchronousResourceValueObserver observer)
    {
        m_allResourceSynchronousAcceptObservers.add(observer);
    }

    final void addAllResourceAsynchronousAcceptObserver(ResourceValueObserver observer)
    {
        m_allResourceAsynchronousAcceptObservers.add(observer);
    }

    final void addAllTemplateOwnerObserver(TemplateOwnerObserver observer)
    {
        m_allTemplateOwnerObservers.add(observer);
    }

    /**
     * Shared by the synchronous, asynchronous and propose registrations; each key gets its own
     * list in the description.
     */
    private void addObserver(NmxField resource, Key key, ConfigurationObserver observer)
    {
        getResourceDescription(resource).addObservers(key, observer);
    }

    final void addSynchronousAcceptObserver(NmxField resource, SynchronousResourceValueObserver observer)
    {
        addObserver(resource, Key.SYNCHRONOUS_OBSERVERS, observer);
    }

    /**
     * Returns the stored list itself, or an empty immutable list when nothing is registered, so
     * callers can iterate it without a null check.
     */
    final Collection<SynchronousResourceValueObserver> getSynchronousAcceptObservers(NmxField resource)
    {
        return getResourceDescription(resource).<SynchronousResourceValueObserver> getObservers(Key.SYNCHRONOUS_OBSERVERS);
    }

    final void addAsynchronousAcceptObserver(NmxField resource, ResourceValueObserver observer)
    {
        addObserver(resource, Key.ASYNCHRONOUS_OBSERVERS, observer);
    }

    final Collection<ResourceValueObserver> getAsynchronousAcceptObservers(NmxField resource)
    {
        return getResourceDescription(resource).<ResourceValueObserver> getObservers(Key.ASYNCHRONOUS_OBSERVERS);
    }

    final void addTemplateOwnerObserver(NmxField resource, TemplateOwnerObserver observer)
    {
        // Goes through the same addObservers path, under the TEMPLATEOWNER_OBSERVERS key.
        getResourceDescription(resource).addTemplateOwnerObserver(observer);
    }

    final Collection<TemplateOwnerObserver> getTemplateOwnerObservers(NmxField resource)
    {
        return getResourceDescription(resource).getTemplateOwnerObservers();
    }

    final void addProposeObserver(NmxField resource, ProposeObserver observer)
    {
        addObserver(resource, Key.PROPOSE_OBSERVERS, observer);
    }

    final Collection<ProposeObserver> getProposeObservers(NmxField resource)
    {
        return getResourceDescription(resource).<ProposeObserver> getObservers(Key.PROPOSE_OBSERVERS);
    }

    /**
     * One resource's settings, keyed by Key. The map is synchronized and starts with capacity 1.
     */
    private static class ResourceDescription
    {
        private final Map<Key, Object> m_description = Collections.synchronizedMap(new HashMap<Key, Object>(1));

        ResourceDescription()
        {
        }

        void setValidator(Validator validator)
        {
            m_description.put(Key.VALIDATOR, validator);
        }

        Validator getValidator()
        {
            return (Validator) m_description.get(Key.VALIDATOR);
        }

        void setSaver(ConfigSaver saver)
        {
            m_description.put(Key.SAVER, saver);
        }

        ConfigSaver getSaver()
        {
            return (ConfigSaver) m_description.get(Key.SAVER);
        }

        void addTemplateOwnerObserver(TemplateOwnerObserver observer)
        {
            addObservers(Key.TEMPLATEOWNER_OBSERVERS, observer);
        }

        Collection<TemplateOwnerObserver> getTemplateOwnerObservers()
        {
            return getObservers(Key.TEMPLATEOWNER_OBSERVERS);
        }

        final void addObservers(Key key, ConfigurationObserver observer)
        {
            // Collections.synchronizedMap locks on the map object itself, so this block also
            // excludes single put and get calls, and the check-and-create of a list is atomic.
            synchronized(m_description)
            {
                @SuppressWarnings("unchecked")
                List<ConfigurationObserver> observers = (List<ConfigurationObserver>) m_description.get(key);
                if (observers == null)
                {
                    observers = new CopyOnAddList<>();
                    m_description.put(key, observers);
                }

                observers.add(observer);
            }
        }

        /**
         * No lock is needed here, because a single get on the synchronized map is atomic. The
         * stored list is cast to CopyOnAddList, the type addObservers creates.
         */
        final <T extends ConfigurationObserver> Collection<T> getObservers(Object key)
        {
            @SuppressWarnings("unchecked")
            List<T> observers = (CopyOnAddList<T>) m_description.get(key);
            if (observers == null)
            {
                return Collections.<T> emptyList();
            }
            else
            {
                return observers;
            }
        }

        /**
         * Checks the asynchronous, synchronous, propose and template-owner lists in that order and
         * stops at the first one that removed the observer. An observer held in two lists is
         * therefore removed only from the first.
         */
        final boolean removeObserver(ConfigurationObserver observer)
        {
            synchronized(m_description)
            {
                if (removeObserver(Key.ASYNCHRONOUS_OBSERVERS, observer))
                {
                    return true;
                }

                if (removeObserver(Key.SYNCHRONOUS_OBSERVERS, observer))
                {
                    return true;
                }

                if (removeObserver(Key.PROPOSE_OBSERVERS, observer))
                {
                    return true;
                }

                return removeObserver(Key.TEMPLATEOWNER_OBSERVERS, observer);
            }
        }

        /**
         * Returns false when the key has no list. List.remove drops only the first occurrence, so
         * an observer added twice stays once.
         */
        private boolean removeObserver(Key key, ConfigurationObserver observer)
        {
            @SuppressWarnings("unchecked")
            List<ConfigurationObserver> observers = (List<ConfigurationObserver>) m_description.get(key);
            if (observers != null)
            {
                return observers.remove(observer);
            }
            return false;
        }
    }

    /**
     * An iterator over no elements: hasNext is always false, next throws NoSuchElementException,
     * and remove throws UnsupportedOperationException.
     */
    static class EmptyIterator<T> implements Iterator<T>
    {
        @Override
        public boolean hasNext()
        {
            return false;
        }

        @Override
        public T next()
        {
            throw new NoSuchElementException();
        }

        @Override
        public void remove()
        {
            throw new UnsupportedOperationException();
        }
    }
}
