/*
 * Maps one instrument's configuration resources to parent view composites and assigns each
 * resource an order within its parent. A subclass fills the tables in initMapping, which init
 * calls, through addViewComposite, addTypeMapping, addUriMapping, addTypeOrderMapping and
 * setOrder. Lookups then go by a (type, index) key or by URI. determineParentView tries the type
 * mapping, then the view URI, then the resource URI, then a default. determineOrder tries mapped
 * orders, then a default or type order, then the first gap in the parent's order map, stepping
 * past orders held by parts in the RDF model.
 */
package ca.syberia.cfg;

import ca.syberia.cfg.generate.java.ConfigResource;
import ca.syberia.field.InstrumentId;
import ca.syberia.field.NmxField;
import ca.syberia.field.NmxFieldFactory;
import ca.syberia.field.PredefinedTokens;
import ca.syberia.field.TokenConstants;
import ca.syberia.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class AbstractViewGuru implements ViewGuru
{

	private final InstrumentId m_id;

	/**
	 * Views declared through addViewComposite, in call order; declaring a view twice lists it
	 * twice.
	 */
	private final Collection<NmxField> m_definedViewComposites;

	/**
	 * Maps a (type, index) key to its parent view; a key mapped to null counts as mapped but
	 * yields no composite.
	 */
	private final Map<TypeKey, NmxField> m_viewByTypeMap;

	/**
	 * Maps a resource or view URI to its parent view.
	 */
	private final Map<NmxField, NmxField> m_viewByResourceMap;

	private final Map<NmxField, NmxField> m_labelMap;

	/**
	 * Keyed by parent view; each inner map gives a child URI its order, and it is created only by
	 * setOrder.
	 */
	private final Map<NmxField, Map<NmxField, Integer>> m_orderMaps;

	/**
	 * A resource type's order, used by determineOrder in place of the caller's default order.
	 */
	private final Map<NmxField, Integer> m_typeOrderMap;

	/**
	 * Computed lazily by getTopViewComposite.
	 */
	private NmxField m_top;

	private NmxField m_entryPoint;

	public AbstractViewGuru(InstrumentId id)
	{
		m_id = id;
		m_definedViewComposites = new ArrayList<NmxField>();
		m_viewByTypeMap = new HashMap<TypeKey, NmxField>();
		m_viewByResourceMap = new HashMap<NmxField, NmxField>();
		m_labelMap = new HashMap<NmxField, NmxField>();
		m_orderMaps = new HashMap<NmxField, Map<NmxField, Integer>>();
		m_typeOrderMap = new HashMap<NmxField, Integer>();
	}

	protected abstract void initMapping();

	/** Enabled by default; subclasses may override this to disable it. */
	public boolean isViewEnabled()
	{
		return true;
	}

	public NmxField getEntryPoint()
	{
		// Computed once and cached; the instrument id is final, so the cached value stays valid.
		if (m_entryPoint == null)
			m_entryPoint = ConfigResource.convertToDeviceSpecific(getInstrumentId(),
					PredefinedTokens.SUFFIX_DEFAULTVIEW);

		return m_entryPoint;
	}

	public NmxField getEntryPointLabel()
	{
		return NmxFieldFactory.loadLiteral(getInstrumentId().getLongString() + " Configuration");
	}

	public boolean isMapped(NmxField type, int typeIndex)
	{
		// Returns false for a null type before building a TypeKey, whose constructor calls
		// hashCode on the type.
		if (type == null)
			return false;

		TypeKey key = new TypeKey(type, typeIndex);
		// containsKey, not a null check on get, so a key mapped to null still counts as mapped;
		// determineParentView relies on this difference.
		return m_viewByTypeMap.containsKey(key);
	}

	public boolean isMapped(NmxField resource)
	{
		if (resource == null)
			return false;

		return m_viewByResourceMap.containsKey(resource);
	}

	public NmxField getViewComposite(NmxField type, int typeIndex)
	{
		if (type == null)
			return null;

		TypeKey key = new TypeKey(type, typeIndex);
		return m_viewByTypeMap.get(key);
	}

	public NmxField getViewComposite(NmxField resourceOrViewUri)
	{
		if (resourceOrViewUri == null)
			return null;
		else
			return m_viewByResourceMap.get(resourceOrViewUri);
	}

	public Collection<NmxField> getViews()
	{
		// The set drops duplicates from type-mapped parents, URI-mapped parents, ordered views and
		// their ordered children.
		Set<NmxField> result = new HashSet<NmxField>(m_viewByTypeMap.values());
		result.addAll(m_viewByResourceMap.values());

		for (NmxField view : m_orderMaps.keySet())
		{
			result.add(view);
			result.addAll(getOrderMap(view, false).keySet());
		}

		return result;
	}

	public Collection<NmxField> getDefinedViewComposites()
	{
		// Returns the field itself, so callers see later additions.
		return m_definedViewComposites;
	}

	public boolean isOrderDefined(NmxField viewComposite, int order)
	{
		Map<NmxField, Integer> orderMap = getOrderMap(viewComposite, false);
		if (orderMap == null)
			return false;

		return orderMap.values().contains(order);
	}

	/**
	 * Returns the lowest positive order not taken: orders {1,2,4} give 3, {1,2,3} give 4, {2,3}
	 * give 1, and no map gives 1.
	 */
	public int getFirstUndefinedOrder(NmxField view)
	{
		Map<NmxField, Integer> orderMap = getOrderMap(view, false);
		if (orderMap == null)
			return 1;

		List<Integer> orders = new ArrayList<Integer>(orderMap.values());
		Collections.sort(orders);

		int prevOrder = 0;
		for (int order : orders)
		{
			if (order > prevOrder + 1)
				return prevOrder + 1;

			prevOrder = order;
		}

		return prevOrder + 1;
	}

	public NmxField getLabel(NmxField view)
	{
		return m_labelMap.get(view);
	}

	public void init()
	{
		try
		{
			// Failures in the subclass mapping are logged, not thrown, so init always returns;
			// mappings added before the failure stay in place.
			initMapping();
		}
		catch (Exception e)
		{
			Log.error(this, 100, "Error initializing view mapping", e);
		}
	}

	protected void addViewComposite(NmxField view, String label)
	{
		addViewComposite(view, NmxFieldFactory.loadLiteral(label));
	}

	protected void addViewComposite(NmxField view, NmxField label)
	{
		// A repeated view replaces its label but is appended to the defined list again.
		m_labelMap.put(view, label);
		m_definedViewComposites.add(view);
	}

	public void addTypeMapping(NmxField type, int typeIndex, NmxField viewParent)
	{
		// Replaces any earlier parent for the same type and index.
		m_viewByTypeMap.put(new TypeKey(type,typeIndex), viewParent);
	}

	public void addTypeOrderMapping(NmxField resourceType, int order)
	{
		m_typeOrderMap.put(resourceType, order);
	}

	public void addUriMapping(NmxField resourceOrViewUri, NmxField viewParent)
	{
		m_viewByResourceMap.put(resourceOrViewUri, viewParent);
	}

	public void addUriMapping(NmxField resourceOrViewUri, NmxField viewParent, int order)
	{
		addUriMapping(resourceOrViewUri, viewParent);
		// The order is stored only when it is zero or more; see setOrder.
		setOrder(resourceOrViewUri, viewParent, order);
	}

	public int getMaximumDefinedOrder(NmxField viewParent)
	{
		Map<NmxField, Integer> orderMap = getOrderMap(viewParent, false);
		if (orderMap == null || orderMap.size() < 1)
			return 0;

		List<Integer> orders = new ArrayList<Integer>(orderMap.values());
		Collections.sort(orders);
		// Sorted ascending, so the last element is the largest order; an absent or empty map gives
		// 0.
		return orders.get(orders.size() - 1);
	}

	public void setOrder(NmxField resourceOrViewUri, NmxField viewParent, int order)
	{
		// Negative orders are ignored and create no map; 0 is stored, but getMappedOrder then
		// returns 0, which determineOrder treats as unset.
		if (order > -1)
		{
			Map<NmxField, Integer> viewOrderMap = getOrderMap(viewParent, true);
			viewOrderMap.put(resourceOrViewUri, order);
		}
	}

	protected NmxField getTopViewComposite()
	{
		if (m_top == null)
			m_top = getViewUri(TokenConstants.BLANK_TOKEN);

		return m_top;
	}

	public static NmxField getViewUriForFullyQualified(InstrumentId id, NmxField fullyQualifiedUri)
	{
		// A fully qualified URI is only given the default-view suffix, not converted.
		return getViewUri(id, fullyQualifiedUri, false);
	}

	public NmxField getViewUri(NmxField relativeUri)
	{
		return getViewUri(getInstrumentId(), relativeUri, true);
	}

	public static NmxField getViewUri(InstrumentId id, String relativeUri)
	{
		return getViewUri(id, NmxFieldFactory.loadResource(relativeUri));
	}

	public static NmxField getViewUri(InstrumentId id, NmxField relativeUri)
	{
		return getViewUri(id, relativeUri, true);
	}

	private static NmxField getViewUri(InstrumentId id, NmxField uri, boolean relative)
	{
		// Relative URIs are first made specific to the instrument, then both kinds get the
		// default-view suffix.
		if (relative)
			uri = ConfigResource.convertToDeviceSpecific(id, uri);

		return NmxFieldFactory.addSuffixToUri(uri, PredefinedTokens.SUFFIX_DEFAULTVIEW);
	}

	public InstrumentId getInstrumentId()
	{
		return m_id;
	}

	public NmxField determineParentView(NmxField type, int typeIndex, NmxField resourceUri, NmxField viewUri,
			NmxField defaultViewComposite)
	{
		// Each step falls through only when its key has no mapping at all; a key mapped to null
		// stops the chain and returns null. For example, with an unmapped type and view URI and
		// the resource URI mapped to view V, the result is V.
		NmxField composite = getViewComposite(type, typeIndex);

		if (composite == null && !isMapped(type,typeIndex))
		{
			composite = getViewComposite(viewUri);

			if (composite == null && !isMapped(viewUri))
			{
				composite = getViewComposite(resourceUri);

				if (composite == null && !isMapped(resourceUri))
				{
					composite = defaultViewComposite;
				}
			}
		}

		return composite;
	}

	public int determineOrder(ConfigurationRdfModelReadOnly rdf, NmxField parentView,
			NmxField resourceUri, NmxField resourceType, NmxField viewUri, int defaultOrder)
	{
		// A type order stands in for defaultOrder, so mapped orders of the view or resource still
		// come first.
		Integer typeOrder = m_typeOrderMap.get(resourceType);
		return determineOrder(rdf, parentView, resourceUri, viewUri, typeOrder == null ? defaultOrder : typeOrder);
	}

	public int determineOrder(ConfigurationRdfModelReadOnly rdf, NmxField parentView,
			NmxField resourceUri, NmxField viewUri, int defaultOrder)
	{
		// getMappedOrder returns -1 when nothing is mapped, and a stored 0 also fails the test
		// below, so both fall through to the resource URI.
		int order = getMappedOrder(viewUri, parentView);

		if (order > 0)
			return order;

		order = getMappedOrder(resourceUri, parentView);

		if (order > 0)
			return order;

		// A default of zero or less means an order must be computed.
		if (defaultOrder > 0)
			return defaultOrder;

		Collection<NmxField> partsInParentView = rdf.getParts(parentView);
		int numParts = partsInParentView.size();

		if (numParts == 0)
		{
			// With no parts in the RDF model, only the guru's own orders are checked.
			return getFirstUndefinedOrder(parentView);
		}

		Set<Integer> ordersForParts = rdf.getOrdersForParts(parentView, partsInParentView);

		Map<NmxField, Integer> orderMap = getOrderMap(parentView, false);

		// The loop finds the first gap in the sorted orders, or one past the last order; the break
		// leaves prevOrder unchanged, so the assignment after the loop keeps that value. For
		// example, map orders {1,2,5} give 3, and if parts already use {3,4} the loop below moves
		// it to 5.
		if (orderMap != null)
		{
			List<Integer> orders = new ArrayList<Integer>(orderMap.values());
			Collections.sort(orders);
			int prevOrder = 0;
			for (Integer orderInteger : orders)
			{
				if (orderInteger > prevOrder + 1)
				{
					order = prevOrder + 1;
					break;
				}

				prevOrder = orderInteger;
			}
			order = prevOrder + 1;
		}
		else
		{
			// With no order map for the parent, counting starts at 1.
			order = 1;
		}

		// Skip orders already used by parts in the parent view
		while (ordersForParts.contains(order))
		{
			order++;
		}

		return order;
	}

	/**
	 * Returns null for an unknown view unless create is true, in which case an empty map is
	 * registered and returned.
	 */
	private Map<NmxField, Integer> getOrderMap(NmxField view, boolean create)
	{
		Map<NmxField, Integer> map = m_orderMaps.get(view);
		if (create && map == null)
		{
			map = new HashMap<NmxField, Integer>();
			m_orderMaps.put(view, map);
		}

		return map;
	}

	/**
	 * Returns -1 when the parent has no order map or the resource has no entry in it.
	 */
	private int getMappedOrder(NmxField resource, NmxField parentView)
	{
		Map<NmxField, Integer> viewOrderMap = getOrderMap(parentView, false);
		if (viewOrderMap == null)
			return -1;

		Integer order = viewOrderMap.get(resource);
		if (order == null)
			return -1;
		else
			return order;
	}

	/**
	 * Hash key pairing a type with an index; the type must not be null.
	 */
	private static class TypeKey
	{
		private final NmxField m_type;

		private final int m_index;
		
		private final int m_hash;

		TypeKey(NmxField type, int typeIndex)
		{
			m_type = type;
			m_index = typeIndex;
			// An index of -1 hashes as the type alone, otherwise the index is added: a type hash
			// of 100 gives 102 for index 2 and 100 for index -1. Index 0 also gives 100, but
			// equals compares both fields, so such keys only share a bucket.
			m_hash = (typeIndex == -1 ? type.hashCode() : type.hashCode() + typeIndex);
		}

		public boolean equals(Object obj)
		{
			if (obj instanceof TypeKey)
			{
				TypeKey that = (TypeKey) obj;
				return (m_index == that.m_index && m_type.equals(that.m_type));
			}
			else
				return false;
		}

		public int hashCode()
		{
			return m_hash;
		}
		
		public String toString()
		{
			return m_type + ":" + m_index;
		}
	}
}
