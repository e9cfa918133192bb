/*
 * Base for simple JSP tags that gives subclasses shortcuts to the current request, output writer,
 * scoped attributes and the configuration bean stored under the shared config-bean key. Setting
 * the resource URI resolves it at once through NmxFieldFactory, so getResourceField returns the
 * field loaded at set time, or null after a null URI.
 */
package ca.syberia.cfg.ui.tags;

import ca.syberia.cfg.ui.AbstractConfigurationBean;
import ca.syberia.cfg.ui.ConfigurationBean;
import ca.syberia.field.NmxField;
import ca.syberia.field.NmxFieldFactory;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.SimpleTagSupport;

public class ConfigTag extends SimpleTagSupport
{
	private String m_resourceUri;
	private NmxField m_resourceField;

	public String getResourceUri()
	{
		return m_resourceUri;
	}

	public void setResourceUri( String resourceUri )
	{
		m_resourceUri = resourceUri;
		if( resourceUri != null )
		{
			m_resourceField = NmxFieldFactory.load(getResourceUri());
		} else
		{
			m_resourceField = null;
		}
	}

	protected NmxField getResourceField()
	{
		return m_resourceField;
	}

	protected ConfigurationBean getBean()
	{
		// findAttribute searches page, request, session and application scope in that order and
		// returns null if none holds the key.
		return (ConfigurationBean) getJspContext().findAttribute(AbstractConfigurationBean.SESSION_ATTRIBUTE_CONFIG_BEAN);
	}

	protected String getRemoteUser()
	{
		return getRequest().getRemoteUser();
	}

	protected String getUserAgent()
	{
		return getRequest().getHeader("User-Agent");
	}
	protected String findAttribute( String attribute )
	{
		return (String)getJspContext().findAttribute(attribute);
	}

	protected HttpServletRequest getRequest()
	{
		return (HttpServletRequest)((PageContext)getJspContext()).getRequest();
	}

	protected JspWriter getOut()
	{
		return getJspContext().getOut();
	}
}
