/*
 * JSTL loop tag that walks the table rows of the session's configuration bean and gives the body
 * each row's column collection as the loop item. LoopTagSupport calls prepare once to take a fresh
 * row iterator, then alternates hasNext and next. When a row name is set, the current row itself
 * is also kept in page scope under that name, and doFinally removes it.
 */
package ca.syberia.cfg.ui.tags;

import ca.syberia.cfg.ui.AbstractConfigurationBean;
import ca.syberia.cfg.ui.ConfigurationBean;
import ca.syberia.field.NmxField;

import java.io.Writer;
import java.util.Collection;
import java.util.Iterator;

import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.jstl.core.LoopTagSupport;

public class TableRowIteratorTag extends LoopTagSupport
{
	private Iterator m_rowIterator;
	private String m_rowId = null;

	protected Object next() throws JspTagException
	{
		try
		{
			NmxField row = (NmxField)m_rowIterator.next();
			Collection tableColumns = getBean().getTableColumns(row);
			if(m_rowId != null)
			{
				pageContext.setAttribute(m_rowId, row);
			}
			return tableColumns;
		} catch(Exception e)
		{
			// Any failure in next is rethrown as a JspTagException, including an exhausted
			// iterator and an error from getTableColumns.
			throw new JspTagException(e);
		}
	}

	protected boolean hasNext()
	{
		return m_rowIterator.hasNext();
	}

	protected void prepare()
	{
		m_rowIterator = getBean().getTableRows().iterator();
	}

	protected Iterator getRowIterator()
	{
		return m_rowIterator;
	}

	protected ConfigurationBean getBean()
	{
		return (ConfigurationBean) pageContext.getSession().getAttribute(AbstractConfigurationBean.SESSION_ATTRIBUTE_CONFIG_BEAN);
	}

	public Writer getOut()
	{
		return pageContext.getOut();
	}

	public void setVar( String id )
	{
		super.setVar(id);
	}

	public void setRow( String rowId )
	{
		m_rowId = rowId;
	}

	public void doFinally()
	{
		super.doFinally();
		if(m_rowId != null)
		{
			pageContext.removeAttribute(m_rowId, PageContext.PAGE_SCOPE);
		}
	}
}
