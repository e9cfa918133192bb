package ca.syberia.web;

import ca.syberia.cfg.ConfigServiceFinder;
import ca.syberia.cfg.ui.AbstractConfigurationBean;
import ca.syberia.cfg.ui.ConfigurationBean;
import ca.syberia.cfg.ui.RenderResourceBean;
import ca.syberia.field.NmxField;
import ca.syberia.field.NmxFieldFactory;
import ca.syberia.util.Log;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.fileupload.FileUploadBase;

/**
 * Front controller of the configuration pages ({@code *.page}, GET or POST). Keeps one
 * {@link ConfigurationBean} per HTTP session in the session attribute
 * {@value AbstractConfigurationBean#SESSION_ATTRIBUTE_CONFIG_BEAN}, applies the request to it, runs
 * the requested action and forwards to {@value #PAGE}. Requests of one session are handled one at
 * a time.
 * <p>
 * Request parameters, applied in this order after {@code bean.setRequest(request)} (which reads
 * {@code instrumentId}):
 * <ul>
 * <li>{@code newbread=true}: back to the top view;</li>
 * <li>{@code target}, {@code configAction}, {@code actionResource}: passed to the bean's setters;</li>
 * <li>{@code changes}: DOM ids ({@link RenderResourceBean#getDomIdForResource}) of the edited
 * controls, separated by commas or blanks, the parameter may repeat. The new value of each is the
 * parameter named by the id; a listed id without one is an unchecked check box, "false". The
 * change is recorded in {@code getResourceChanges()} for the model of the view the id names (the
 * id's own resource if it names no view);</li>
 * <li>{@code action}: the bean action, the name of a public {@code doXxx} method of the bean that
 * takes no argument or the request ({@code doApply}, {@code doCommit}, {@code doReset},
 * {@code doUpload}, {@code doPrevious}, {@code doAdd}, {@code doDelete}); "apply" stands for
 * "doApply". No other method can be called.</li>
 * </ul>
 * A multipart form is parsed first (at most 100 MB): its fields count as parameters and its
 * uploaded file goes to {@code setFileContent}; any other request sets the file content to null.
 */
public class ActionServlet extends HttpServlet
{
  private static final long serialVersionUID = 1L;

  /** The page shown after every request. */
  public static final String PAGE = "/pages/common/genericConfig.jsp";

  public static final String PARAMETER_NEWBREAD = "newbread";
  public static final String PARAMETER_CONFIG_ACTION = "configAction";
  public static final String PARAMETER_ACTION_RESOURCE = "actionResource";
  public static final String PARAMETER_CHANGES = "changes";
  public static final String PARAMETER_ACTION = "action";

  private static final long MAX_UPLOAD_SIZE = 100L * 1024 * 1024;
  private static final int MAX_MEMORY_SIZE = 1024 * 1024;

  private static final Object SESSION_LOCK = new Object();


  @Override
  protected void doGet(HttpServletRequest request, HttpServletResponse response)
      throws ServletException, IOException
  {
    handle(request, response);
  }


  @Override
  protected void doPost(HttpServletRequest request, HttpServletResponse response)
      throws ServletException, IOException
  {
    handle(request, response);
  }


  private void handle(HttpServletRequest request, HttpServletResponse response)
      throws ServletException, IOException
  {
    ConfigurationBean bean = getBean(request.getSession());
    synchronized (bean)
    {
      bean.setRequest(request);
      Map<String, String[]> parameters = getParameters(request, bean);
      if (parameters != null)
      {
        applyParameters(bean, parameters);
        runAction(bean, request, getParameter(parameters, PARAMETER_ACTION));
      }
      request.getRequestDispatcher(PAGE).forward(request, response);
    }
  }


  private static ConfigurationBean getBean(HttpSession session)
  {
    synchronized (SESSION_LOCK)
    {
      Object attribute = session.getAttribute(AbstractConfigurationBean.SESSION_ATTRIBUTE_CONFIG_BEAN);
      if (attribute instanceof ConfigurationBean)
        return (ConfigurationBean)attribute;
      ConfigurationBean bean = new ConfigurationBean();
      session.setAttribute(AbstractConfigurationBean.SESSION_ATTRIBUTE_CONFIG_BEAN, bean);
      return bean;
    }
  }


  /**
   * @return the request parameters, or null if a multipart form could not be read
   */
  @SuppressWarnings("unchecked")
  private Map<String, String[]> getParameters(HttpServletRequest request, ConfigurationBean bean)
  {
    Map<String, String[]> parameters = new LinkedHashMap<String, String[]>(request.getParameterMap());
    if (!MultipartForm.isMultipartForm(request))
    {
      bean.setFileContent(null);
      return parameters;
    }
    try
    {
      MultipartForm form = new MultipartForm(request, MAX_UPLOAD_SIZE, MAX_MEMORY_SIZE, null, null);
      parameters.putAll(form.getParameterMap());
      bean.setFileContent(form.getFileContentAsBytes());
      return parameters;
    }
    catch (IOException e)
    {
      bean.setFileContent(null);
      if (e.getCause() instanceof FileUploadBase.SizeLimitExceededException)
      {
        Log.warning(this, 1, "Upload rejected: " + e.getCause().getMessage());
        bean.setMessage("Upload failed because the file is larger than " + MAX_UPLOAD_SIZE + " bytes");
      }
      else
      {
        Log.warning(this, 2, "Could not read the uploaded form", e);
        bean.setMessage("Upload failed: the form could not be read");
      }
      return null;
    }
  }


  private void applyParameters(ConfigurationBean bean, Map<String, String[]> parameters)
  {
    if ("true".equalsIgnoreCase(getParameter(parameters, PARAMETER_NEWBREAD)))
      bean.setNewbread(true);
    String target = getParameter(parameters, RenderResourceBean.PARAM_TARGET);
    if (target != null)
      bean.setTarget(target);
    String configAction = getParameter(parameters, PARAMETER_CONFIG_ACTION);
    if (configAction != null)
      bean.setConfigAction(configAction);
    String actionResource = getParameter(parameters, PARAMETER_ACTION_RESOURCE);
    if (actionResource != null)
      bean.setActionResource(actionResource);
    applyChanges(bean, parameters);
  }


  private void applyChanges(ConfigurationBean bean, Map<String, String[]> parameters)
  {
    String[] lists = parameters.get(PARAMETER_CHANGES);
    if (lists == null)
      return;
    Map<NmxField, NmxField> changes = bean.getResourceChanges();
    for (String list : lists)
    {
      for (String domId : list.trim().split("[,\\s]+"))
      {
        if (domId.isEmpty())
          continue;
        try
        {
          String value = getParameter(parameters, domId);
          if (value == null)
            value = "false";
          NmxField view = RenderResourceBean.getResourceForDomId(domId);
          NmxField model = ConfigServiceFinder.getGlobal().getRdf().getModelForView(view);
          NmxField valueField = bean.isLiteral(view)
              ? NmxFieldFactory.loadLiteral(value) : NmxFieldFactory.loadResource(value);
          changes.put((model != null) ? model : view, valueField);
        }
        catch (RuntimeException e)
        {
          Log.warning(this, 3, "Ignoring change of " + domId, e);
        }
      }
    }
  }


  private void runAction(ConfigurationBean bean, HttpServletRequest request, String action)
  {
    if ((action == null) || (action.trim().length() == 0))
      return;
    String name = action.trim();
    if (!name.matches("do[A-Z].*"))
      name = "do" + Character.toUpperCase(name.charAt(0)) + name.substring(1);
    Method method = findAction(bean.getClass(), name);
    if (method == null)
    {
      Log.warning(this, 4, "Unknown action: " + action);
      bean.setMessage("Unknown action");
      return;
    }
    try
    {
      if (method.getParameterCount() == 1)
        method.invoke(bean, request);
      else
        method.invoke(bean);
    }
    catch (InvocationTargetException e)
    {
      Throwable cause = (e.getCause() != null) ? e.getCause() : e;
      Log.error(this, 5, "Action " + name + " failed", cause);
      bean.setMessage("Action " + name + " failed");
    }
    catch (IllegalAccessException e)
    {
      Log.error(this, 6, "Cannot run action " + name, e);
      bean.setMessage("Action failed");
    }
  }


  /**
   * @return the public instance method of that name taking the request, else taking nothing, or
   *         null
   */
  private static Method findAction(Class<?> beanClass, String name)
  {
    Method noArgument = null;
    for (Method method : beanClass.getMethods())
    {
      if (!method.getName().equals(name) || Modifier.isStatic(method.getModifiers())
          || (method.getDeclaringClass() == Object.class))
        continue;
      Class<?>[] types = method.getParameterTypes();
      if ((types.length == 1) && (types[0] == HttpServletRequest.class))
        return method;
      if (types.length == 0)
        noArgument = method;
    }
    return noArgument;
  }


  private static String getParameter(Map<String, String[]> parameters, String name)
  {
    String[] values = parameters.get(name);
    return ((values == null) || (values.length == 0)) ? null : values[0];
  }
}
