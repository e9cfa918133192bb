package ca.syberia.cfg.ui.tags;

import ca.syberia.cfg.ui.AbstractConfigurationBean;
import ca.syberia.cfg.ui.ConfigurationBean;
import ca.syberia.field.NmxField;

import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.jstl.core.LoopTagSupport;

/**
 * Loops over view items, skipping any that isViewable rejects. Each item's label and add/delete
 * mode are published in page scope.
 */
public class ViewIteratorTag extends LoopTagSupport
{
	private List m_items;
	private Iterator m_iterator;
	private String m_labelId;
	private String m_addOrDeleteId;
	/**
	 * Count of items taken from m_iterator. hasNext peeks into m_items at this index, so the two
	 * must advance together and m_items must be an indexed List.
	 */
	private int m_nextIndex;

	protected Object next() throws JspTagException
	{
		// set up the control flow info
		NmxField resource = (NmxField)m_iterator.next();
		m_nextIndex++;
		// Repeats the skip in case next() is called without a hasNext() before it.
		while(!isViewable(resource))
		{
			// there must be more because hasNext() said so
			if(!m_iterator.hasNext())
			{
				throw new JspTagException(new NoSuchElementException());
			}
			resource = (NmxField) m_iterator.next();
			m_nextIndex++;
		}
		// set up the label info
		removeLabel();
		removeAddOrDelete();
		setLabel(resource);
		setAddOrDelete(resource);

		getBean().setCurrentResource(resource);

		return resource;
	}

	/**
	 * Skips over resources that are not viewable, peeking at the base list
	 * by index so the next viewable resource is left for next().
	 * @return true if a viewable resource remains
	 */
	protected boolean hasNext()
	{
		while (m_iterator.hasNext())
		{
			NmxField resource = (NmxField)m_items.get(m_nextIndex);

			if(isViewable(resource))
			{
				return true;
			} else
			{
				m_iterator.next();
				m_nextIndex++;
			}
		}
		return false;
	}

	private boolean isViewable(NmxField resource)
	{
		if(!getBean().isAllowed(resource))
		{
			return false;
		}

		// Tables are always viewable. Composites are hidden only when they have no parts;
		// everything else allowed is shown.
		if(getBean().isViewTable(resource)) return true;

		if(getBean().isViewComposite(resource) && !getBean().hasParts(resource))
		{
			return false;
		}

		return true;
	}

	private void setLabel(NmxField resource)
	{
		if(m_labelId != null)
		{
			pageContext.setAttribute(m_labelId, getBean().getLabel(resource), PageContext.PAGE_SCOPE);
		}
	}

	private void removeLabel()
	{
		if(m_labelId != null)
		{
			pageContext.removeAttribute(m_labelId, PageContext.PAGE_SCOPE);
		}
	}

	private void setAddOrDelete(NmxField resource)
	{
		if(m_addOrDeleteId != null)
		{
			// "both" for modifiable resources, otherwise only "add".
			String addOrDelete = "both";
			if(!getBean().isModifiable(resource))
			{
				addOrDelete = "add";
			}
			pageContext.setAttribute(m_addOrDeleteId, addOrDelete, PageContext.PAGE_SCOPE);
		}
	}

	private void removeAddOrDelete()
	{
		if(m_addOrDeleteId != null)
		{
			pageContext.removeAttribute(m_addOrDeleteId, PageContext.PAGE_SCOPE);
		}
	}

	public int doEndTag() throws JspException
	{
		// Clearing here makes the next use fall back to the bean's view items unless setItems is
		// called again.
		m_items = null;
		return super.doEndTag();
	}

	protected void prepare()
	{
		// Items given through setItems take precedence over the bean's view items.
		if(m_items == null)
		{
			// if none has been set yet (i.e. base-level)
			m_items = getBean().getViewItems();
		}
		m_iterator = m_items.iterator();
		m_nextIndex = 0;
	}

	public void release()
	{
		super.release();
		m_items = null;
		m_iterator = null;
		m_labelId = null;
	}

	protected ConfigurationBean getBean()
	{
		return (ConfigurationBean) pageContext.getSession().getAttribute(AbstractConfigurationBean.SESSION_ATTRIBUTE_CONFIG_BEAN);
	}

	public void setVar( String id )
	{
		super.setVar(id);
	}

	public void setVarStatus( String id )
	{
		super.setVarStatus(id);
	}

	public void setLabel( String labelId )
	{
		m_labelId = labelId;
	}

	public void setAddOrDeleteId( String addOrDeleteId )
	{
		m_addOrDeleteId = addOrDeleteId;
	}

	public void setItems( List items )
	{
		m_items = items;
	}
}
