package ca.syberia.cfg.ui.cache;

import ca.syberia.cfg.ConfigServiceFinder;
import ca.syberia.cfg.ConfigurationRdfModelReadOnly;
import ca.syberia.cfg.ViewGuru;
import ca.syberia.field.InstrumentId;
import ca.syberia.field.NmxField;
import ca.syberia.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class ViewCompositeCacheImpl extends AbstractViewCompositeCache
{
	/** Getter for the viewTemplate field
	 * @param rdf
	 * @param view
	 * @return the viewTemplate
	 */
   @Override
	protected NmxField getViewTemplate(ConfigurationRdfModelReadOnly rdf, NmxField view)
	{
      try
      {
         List <NmxField> viewComposites = rdf.getViewComposites(view);

         // A template exists only when the view has exactly one child composite and that child is
         // a template owner.
         if ( viewComposites.size() != 1  )
         {
            return null;
         }

         NmxField possibleViewTemplateOwner = viewComposites.get(0);
         if ( !rdf.isViewTemplateOwner( possibleViewTemplateOwner ) )
         {
            return null;
         }

         return rdf.getTemplate(possibleViewTemplateOwner);
      }
      catch (Exception e)
      {
         // Lookup failures are logged and give no template, rather than propagating.
         Log.warning(this, 21, "Could not get template", e);
         return null;
      }
	}

	protected NmxField getParent(ConfigurationRdfModelReadOnly rdf, NmxField view)
	{
      NmxField parent = rdf.getViewParent(view);
      // A view with no parent hangs off the top view.
      if (parent == null)
         parent = getTopViewUri();
      else
      {
         // Template owners are flattened out of child lists in getViewComposites. The visible
         // parent is therefore the owner's own parent.
         if (rdf.isViewTemplateOwner(parent))
            parent = rdf.getViewParent(parent);
      }

      return parent;
	}

	protected InstrumentId getInstrumentId(ConfigurationRdfModelReadOnly rdf, NmxField view)
	{
	   // Lookup order: the service by model, then by view, then the rdf by view, then by the
	   // view's model. Finally the view items are scanned.
	   InstrumentId instrument = ConfigServiceFinder.getGlobal().getInstrument(getResourceModel());
	   if (instrument != null)
	      return instrument;
	   if (!getResourceModel().equals(view))
	   {
	     instrument = ConfigServiceFinder.getGlobal().getInstrument(view);
        if (instrument != null)
           return instrument;
	   }

	   //Try getting the instrument ID directly without logging warnings
	   //for invalid resources
	   instrument = rdf.getInstrumentIdForResource(view);
	   if (instrument == null)
	   {
	      //Try getting the instrument ID from the model
	      NmxField modelForView = rdf.getModelForView(view);
	      if (modelForView != null)
	         instrument = rdf.getInstrumentIdForResource(modelForView);
	   }

	   if (instrument == null) //couldn't get directly
	   {
      	// Uses the cached item list, so this requires m_viewItems to be assigned already.
      	List<NmxField> viewItems = getViewItems();
      	if ((viewItems == null) || (viewItems.isEmpty()))
      		return instrument;

      	for (NmxField viewItem : viewItems)
      	{
      		//This method avoids logging warnings for invalid resources
      		NmxField instrumentResource = rdf.getInstrumentForResource(viewItem);
      		if (instrumentResource == null)
      		{
      		   NmxField modelForView = rdf.getModelForView(viewItem); //Not very efficient
      		   if (modelForView != null)
      		      instrumentResource = rdf.getInstrumentForResource(modelForView);
      		}
      		// Items with no instrument are skipped. When all other items agree, that instrument is
      		// used. Two different instruments give null.
      		if ((instrument == null) && (instrumentResource != null))
      		{
      			if (instrumentResource instanceof InstrumentId)
      				instrument = (InstrumentId)instrumentResource;
      			else
      				instrument = rdf.getInstrumentIdForResource(instrumentResource);
      		}
      		else if ((instrument != null) && (instrumentResource != null) &&
      			!instrument.equals(instrumentResource instanceof InstrumentId ? instrumentResource
      				: rdf.getInstrumentIdForResource(instrumentResource))) {

      			/* if there are view items for more than one instrument,
      			 * then the view item itself is responsible for looking up the
      			 * instrument id.
      			 */
      			instrument = null;
      			break;
      		}
      	}
	   }

		return instrument;

	}

	protected NmxField getModelForTemplateOwner(ConfigurationRdfModelReadOnly rdf, NmxField view)
	{
      try
      {
         // Returns the model of the first template-owner child whose model has a template. Any
         // exception gives null without logging.
         List<NmxField> viewComposites = rdf.getViewComposites(view);
         for (NmxField possibleViewTemplateOwner : viewComposites)
         {
            if (!rdf.isViewTemplateOwner(possibleViewTemplateOwner))
               continue;

            NmxField model = rdf.getModelForView(possibleViewTemplateOwner);
            if (model != null)
            {
               if (rdf.hasTemplate(model))
                  return model;
            }
         }
         return null;
      }
      catch (Exception e)
      {
         return null;
      }
	}

	protected String createTitle(ConfigurationRdfModelReadOnly rdf)
	{
		NmxField view = getViewResource();
		try
		{
			InstrumentId instrument = getInstrumentId(rdf);
			String label = getLabel(rdf, view);
			if (instrument == null)
				return label;
			String longString = instrument.getLongString();
			// The instrument is not prefixed twice when the label already starts with it.
			if (label.startsWith(longString))
				return label;
			// For example, instrument "ABC" and label "Gain" give "ABC:&nbsp;Gain". The title is
			// HTML, so the space does not break.
			return longString + ":&nbsp;" + getLabel(rdf, view);
		}
		catch (Exception e)
		{
			// A null label throws on startsWith and lands here, which returns the label again
			// (null).
			Log.warning(this, 6,
				"Could not get title of " + view, e);
			return getLabel(rdf, view);
		}
	}

	protected List<NmxField> getViewItems(ConfigurationRdfModelReadOnly rdf, NmxField view)
	{
		try
		{
			return rdf.getViewItems(view);
		}
		catch (Exception e)
		{
			Log.warning(this, 5, "Could not get view items for "
				+ view, e);
			// On failure the view has no items rather than failing construction.
			return Collections.emptyList();
		}
	}

	protected List<NmxField> getViewComposites(ConfigurationRdfModelReadOnly rdf, NmxField view)
	{
		List<NmxField> viewComposites = rdf.getViewComposites(view);
		List<NmxField> result = new ArrayList<NmxField>(viewComposites.size());
        for (NmxField composite : viewComposites)
        {
            // Template owners are replaced by their own children, one level only. For example, [A,
            // T, B] with T owning [x, y] gives [A, x, y, B].
            if (rdf.isViewTemplateOwner(composite))
            {
               List<NmxField> entries = rdf.getViewComposites(composite);   // composite is actually the struct template
               result.addAll(entries);
            }
            else
               result.add(composite);
        }
		return result;
	}

	protected boolean isViewTable(ConfigurationRdfModelReadOnly rdf, NmxField view)
	{
		return rdf.isViewTable(view);
	}

	protected boolean isViewTemplateOwner(ConfigurationRdfModelReadOnly rdf, NmxField view)
	{
		return rdf.isViewTemplateOwner(view);
	}

	/** Constructor for the ViewCompositeCache object
	 * @param rdf
	 * @param view
	 */
	public ViewCompositeCacheImpl(ConfigurationRdfModelReadOnly rdf, NmxField view)
	{
		super(rdf, view);
	}

	/** Gets the top view of the ViewCompositeCache class
	 * @return the single entry point if there is exactly one view guru, otherwise the root view
	 */
	public static NmxField getTopViewUri()
	{
		Collection<ViewGuru> viewGurus = ConfigServiceFinder.getGlobal().getViewGurus();
		// One guru lets the UI start at its entry point and skip the root. Zero or several gurus
		// use ROOT_VIEW.
		if (viewGurus.size() == 1)
			return viewGurus.iterator().next().getEntryPoint();
		else
			return RootViewCompositeCache.ROOT_VIEW;
	}

}
