/*
 * Holds per-session state for a web page that browses and edits a configuration RDF model: the
 * current target view, pending value edits, the accumulated status message and the last controller
 * response. setRequest derives the user, browser kind, base URL and an optional instrument entry
 * point from each request. View questions (title, items, composites, permissions, add/delete
 * limits) go through the target's view composite cache, or a shared null cache when none fits.
 * Editing actions clear the cached model and message, call ConfigController or the instrument's
 * config service, then append a status message. After apply, add and delete they also wait for
 * change notifications and clear the model again, so the next render reloads fresh data.
 * Subclasses supply the map of pending resource changes and how it is cleared.
 */
package ca.syberia.cfg.ui;

import ca.syberia.cfg.ConfigController;
import ca.syberia.cfg.ConfigResponseList;
import ca.syberia.cfg.ConfigServiceFinder;
import ca.syberia.cfg.ConfigurationRdfModelReadOnly;
import ca.syberia.cfg.ViewGuru;
import ca.syberia.cfg.ui.cache.NullViewCompositeCache;
import ca.syberia.cfg.ui.cache.RootViewCompositeCache;
import ca.syberia.cfg.ui.cache.ViewCache;
import ca.syberia.cfg.ui.cache.ViewCompositeCache;
import ca.syberia.cfg.ui.cache.ViewCompositeCacheImpl;
import ca.syberia.field.InstrumentId;
import ca.syberia.field.InstrumentIdFactory;
import ca.syberia.field.NmxBoolean;
import ca.syberia.field.NmxField;
import ca.syberia.field.NmxFieldFactory;
import ca.syberia.field.NmxNumber;
import ca.syberia.field.PredefinedTokens;
import ca.syberia.rdf.MultipleValuesException;
import ca.syberia.rdf.NmxRdfModel;
import ca.syberia.rdf.RdfReader;
import ca.syberia.rdf.RdfReaderWriterFactory;
import ca.syberia.rdf.Triple;
import ca.syberia.rdf.turtle.TurtleReader;
import ca.syberia.util.Log;
import ca.syberia.util.NumberFormatter;
import ca.syberia.web.BrowserUtilities;
import ca.syberia.web.security.Permission;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public abstract class AbstractConfigurationBean extends RenderResourceBean {

	/**
	 * Session key that setUserId reads when the container reports no remote user for the request.
	 */
	public static final String SESSION_ATTRIBUTE_REMOTE_USER = "remoteUser";
	public static final String SESSION_ATTRIBUTE_CONFIG_BEAN = "configBean";

	// Max time to wait for notifications to be delivered after
	// a config change
	private static final int MS_TO_WAIT_FOR_NOTIFICATIONS = 5000;

	private static final boolean DEFAULT_PERMISSION = true;
	
	/**
	 * Shared fallback from getViewCompositeCache when the target has no cache or its cache is not
	 * a composite, so view queries always get an object to ask.
	 */
	private static final NullViewCompositeCache NULL_VIEW_COMPOSITE_CACHE = new NullViewCompositeCache();

	/**
	 * Created per bean; apply, commit, upload and the uncommitted-changes check in isCommitEnabled
	 * all go through it.
	 */
	private final ConfigController m_controller;

	/**
	 * Current view being shown; set lazily to the top view by getTargetField and reset to it by
	 * setNewbread(true).
	 */
	private volatile NmxField m_target;

	private volatile StringBuffer m_baseUrl;

	/**
	 * View resource string naming the entry that doAdd or doDelete acts on;
	 * getResourceToAddOrDelete maps it to its model.
	 */
	private volatile String m_actionResource;
	private volatile String m_configAction;

	/**
	 * Bytes of an uploaded configuration file, consumed by doUpload.
	 */
	private volatile byte[] m_fileContent;

	private volatile boolean m_taurusBrowser = false;
	/**
	 * Set true after a successful add and false after a successful apply, a reset or an upload.
	 */
	private volatile boolean m_applyEnabled = false;
	private volatile boolean m_globalCommitPending = false;

	private volatile ConfigResponseList m_response;


	public AbstractConfigurationBean() {
		super();
		m_controller = new ConfigController();
	}
	
	/**
	 * Drops any query string, so "/cfg/page?view=a" is stored as "/cfg/page". Without a "?" past
	 * position zero the caller's buffer itself is stored, so later changes to it show through.
	 */
	public void setBaseUrl(StringBuffer baseUrl) {
		int queryIndex = baseUrl.indexOf("?");
		if (queryIndex > 0) {
			m_baseUrl = new StringBuffer(baseUrl.substring(0, queryIndex));
		} else {
			m_baseUrl = baseUrl;
		}
	}

	public StringBuffer getBaseUrl() {
		return m_baseUrl;
	}

	public String getFormAction() {
		return "";
	}

	/**
	 * Resets action state, cached model, pending changes and message; setNewbread(true) also
	 * returns the target to the top view.
	 */
	public void clear() {
		m_actionResource = null;
		m_configAction = null;
		clearModel();
		clearResourceChanges();
		clearMessage();
		setNewbread(true);
	}

	public String getTitle() {
		return getViewCompositeCache().getTitle(getRdf());
	}

	public String getPageComment() {
		return getViewCompositeCache().getComment();
	}

	public abstract void clearResourceChanges();

	public abstract Map<NmxField, NmxField> getResourceChanges();

	public String getActionResource() {
		return m_actionResource;
	}

	public void setActionResource(String resource) {
		m_actionResource = resource;
	}

	/**
	 * Only the root view is laid out in a single column.
	 */
	public boolean isOneColumn() {
		return isRootView();
	}

	/**
	 * Commit is offered when a global commit is flagged or the controller reports uncommitted
	 * changes for the target's instrument.
	 */
	public boolean isCommitEnabled() {
		return m_globalCommitPending
				|| m_controller.getIsUncommitedChanges(getTargetInstrumentId());
	}

	public boolean isApplyEnabled() {
		return m_applyEnabled;
	}

	public String getConfigAction() {
		return m_configAction;
	}

	/**
	 * The value is trimmed, so a null action is not accepted here.
	 */
	public void setConfigAction(String configAction) {
		m_configAction = configAction.trim();
	}

	/**
	 * Appends to any non-blank existing message on a new line, so "Changes Applied" followed by
	 * "Done" gives "Changes Applied\nDone". Callers that want a fresh message call clearMessage
	 * first. The new text is trimmed only when it is appended.
	 */
	@Override
	public void setMessage(String newMessage) {
		String message = getMessage();
		if ((message != null) && (message.trim().length() > 0)) {
			message = message + '\n' + newMessage.trim();
		} else {
			message = newMessage;
		}
		super.setMessage(message);
	}

	protected void setMessage(ConfigResponseList response) {
		setMessage(response
				.getString(ConfigResponseList.MULTI_LINE_MESSAGE_BUILDER));
	}

	public void setResponse(ConfigResponseList response) {
		m_response = response;
	}

	public ConfigResponseList getResponse() {
		return m_response;
	}

	public void setFileContent(byte[] content) {
		m_fileContent = content;
	}

	public byte[] getFileContent() {
		return m_fileContent;
	}

	/**
	 * Lazily defaults the target to the top view, so callers below never see a null target.
	 */
	public NmxField getTargetField() {
		if (m_target == null)
			m_target = ViewCompositeCacheImpl.getTopViewUri();
		return m_target;
	}

	public String getTarget() {
		return getTargetField().getString();
	}

	/**
	 * Only true has an effect: it moves to the top view and clears the message. False leaves the
	 * target as it is.
	 */
	public void setNewbread(boolean newbread) {
		if (newbread) {
			m_target = ViewCompositeCacheImpl.getTopViewUri();
			clearMessage();
		}
	}

	/**
	 * Null or empty targets leave the current one in place; otherwise the value is URL-decoded as
	 * UTF-8 and loaded as a resource.
	 */
	public void setTarget(String target) {
		if ((target != null) && (target.length() > 0)
				&& ((m_target == null) || (!m_target.equals(target)))) {
			m_target = NmxFieldFactory.loadResource(urlDecode(target));
		}
	}

	protected void setTargetField(NmxField target) {
		m_target = target;
	}

	/**
	 * Turns "a%2Fb" into "a/b"; if UTF-8 were unsupported it logs and returns the input unchanged.
	 */
	private String urlDecode(String url) {
		try {
			return URLDecoder.decode(url, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			Log.error(this, 20, "URL Decoding failed: " + url);
			return url;
		}
	}

	public InstrumentId getTargetInstrumentId() {
		return getInstrumentId(getTargetField());
	}

	/**
	 * Tries three sources in order: the view cache's instrument id, then the first element of the
	 * resource's unprefix result, then the text before the first '/'. With the last fallback
	 * "abc/def" loads "abc", and a string without '/' is loaded whole.
	 */
	private InstrumentId getInstrumentId(NmxField resource) {
		InstrumentId id = getViewCompositeCache(resource).getInstrumentId(getRdf());
		if (id != null)
			return id;
		
		//Backup
		NmxField[] unprefix = resource.unprefix();
		if (unprefix != null)
			return (InstrumentId) unprefix[0];
		
		String resourceString = resource.toString();
		int pos = resourceString.indexOf('/');
		if (pos == -1)
			return InstrumentIdFactory.load(resourceString);
		return InstrumentIdFactory.load(resourceString.substring(0, pos));
	}

	/**
	 * Converts pending edits to a data-change model and applies it under the global id. Pending
	 * edits are discarded whether or not the apply succeeds. If a value fails to parse,
	 * updateDataChanges sets an error and returns the changes gathered so far, and those are still
	 * sent. The response text is appended after "Changes Applied".
	 */
	public boolean doApply() {

		clearModel();
		clearMessage();

		NmxRdfModel dataChanges = updateDataChanges(getResourceChanges());
		// With no edits, the target model's used flag is set instead, so applying an untouched
		// page still records that the section is used.
		if (dataChanges.isEmpty()) {
			setUsedOnTargetField(dataChanges);
		} else {
			ConfigurationUiHelper.setUsedIfExists(dataChanges);
		}

		ConfigResponseList response = m_controller.doApply(
				ConfigController.GLOBAL_ID, dataChanges);

		setResponse(response);

		boolean success = response.isSuccess();
		if (success) {
			setMessage("Changes Applied");
			clearResourceChanges();
			clearChanges();
			// Waits for listeners to see the change before the model is cleared, so the reload
			// reflects the applied values.
			waitForAllNotifications();
			clearModel();
			m_applyEnabled = false;
		} else {
			clearResourceChanges();
			clearChanges();
		}

		setMessage(response);
		
		return success;
	}

	/**
	 * Looks up the model behind the target view and its part typed as config-used, and sets it
	 * TRUE in the change set. If the model has several such parts, a warning is logged and nothing
	 * is set.
	 */
	private void setUsedOnTargetField(NmxRdfModel dataChanges) {

		try {
			ConfigurationRdfModelReadOnly rdf = getRdf();
			NmxField model = rdf.getModelForView(getTargetField());
			if (model != null) {
				NmxField used = rdf.getPartOfType(model,
						PredefinedTokens.NMX_TYPE_CONFIG_USED);
				if (used != null) {
					dataChanges.setValue(used, NmxBoolean.TRUE);
				}
			}
		} catch (MultipleValuesException e) {
			Log.warning(this, 53, "Could not determine if "
					+ getTarget() + " has a used flag", e);
		}
	}

	/**
	 * On failure only the response message is shown; pending edits and the commit-pending flag are
	 * kept.
	 */
	public void doCommit() {

		clearModel();
		clearMessage();

		ConfigResponseList response = m_controller
				.doCommit(ConfigController.GLOBAL_ID);

		if (response.isSuccess()) {
			setMessage("Successful Commit");
			m_globalCommitPending = false;
			clearResourceChanges();
			clearModel();
		} else {
			setMessage(response);
		}
	}

	/**
	 * Besides clearing local state, discards the global view cache so all views are rebuilt from
	 * the model.
	 */
	public void doReset() {
		clearModel();
		clearMessage();
		clearResourceChanges();
		ConfigServiceFinder.getGlobal().dumpViewCache("User Initiated");
		m_applyEnabled = false;
	}

	/**
	 * Checks permission, then non-empty content, then parses and uploads to the target's
	 * instrument. Pending changes are cleared and apply is disabled whatever the outcome.
	 */
	public void doUpload(HttpServletRequest request) {
		clearModel();
		clearMessage();
		if (!canUploadConfig(request)) {
			setMessage("Not authorized to upload configuration");
			return;
		}

		byte[] fileContent = getFileContent();

		if ((fileContent == null) || (fileContent.length < 1)) {
			setMessage("No file uploaded");
			return;
		}

		// Fall back to Turtle if the content type is not recognized
		RdfReader reader = RdfReaderWriterFactory.getReader(request
				.getContentType(), fileContent);
		if (reader == null)
			reader = new TurtleReader(fileContent);

		ConfigResponseList response = m_controller.doUpload(
				getTargetInstrumentId(), reader);
		if (response.isSuccess())
			setMessage("Successful Upload");
		else
			setMessage(response);

		clearModel();
		clearChanges();
		m_applyEnabled = false;
	}

	/**
	 * Moves the target to the parent of the current view, as the view cache reports it.
	 */
	public void doPrevious() {
		setTargetField(getPrevious());
	}

	/**
	 * Picks what to copy in this order: the model of the action resource; else the model of the
	 * view template; else the template of a template-owner part, looked up on the target view and
	 * then on its model. After adding the entry it shows the first view of the new entry, if any.
	 * Any exception is logged and shown as a message.
	 */
	public void doAdd() {

		try {
			NmxField resourceToCopy = getResourceToAddOrDelete();
			if (resourceToCopy == null) {
				NmxField viewTemplate = getViewTemplate();
				if (viewTemplate != null) {
					resourceToCopy = getModelForView(viewTemplate);
				} else {
					NmxField targetField = getTargetField();
					NmxField table = getRdf().getPartOfType(targetField,
							PredefinedTokens.NMX_TYPE_TEMPLATEOWNER);
					if (table == null) {
						targetField = getRdf().getModelForView(targetField);
						table = getRdf().getPartOfType(targetField,
								PredefinedTokens.NMX_TYPE_TEMPLATEOWNER);
					}
					if (table != null)
						resourceToCopy = getRdf().getTemplate(table);
				}
			}

			NmxField entry = ConfigServiceFinder
					.get(getTargetInstrumentId()).addEntry(resourceToCopy);
			Collection<NmxField> views = ConfigServiceFinder.get(
					getTargetInstrumentId()).getRdf().getViewsForModel(entry);

			if (!views.isEmpty())
				setTargetField(views.iterator().next());
			setMessage("Added " + getLabel(entry));
			m_applyEnabled = true;
			waitForAllNotifications();
			clearModel();
		} catch (Exception e) {
			Log.error(this, 10, "Could not create new resource", e);
			setMessage("Could not create new resource " + e.getMessage());
		}
	}

	public void doDelete() {
		doDelete(false);
	}

	/**
	 * Does nothing when no action resource is set. The label is read before deleting so the
	 * message can still name the entry. A non-null service response is shown as the message; null
	 * is treated as success.
	 */
	public void doDelete(boolean shiftIndexes) {
		NmxField resourceToDelete = getResourceToAddOrDelete();
		if (resourceToDelete == null)
			return;
		String label = getLabel(resourceToDelete);
		try {
			ConfigResponseList response = ConfigServiceFinder.get(getTargetInstrumentId())
					.deleteEntry(resourceToDelete, shiftIndexes); 
			if (response != null) {
				setMessage(response.toString());
			} else {
				setMessage("Deleted " + label);
			}
			// Only the cache for the current target is dumped, so the table view rebuilds without
			// the deleted entry.
			ConfigServiceFinder.getGlobal().dumpViewCache(getTargetField(), "Entry deleted: " + resourceToDelete);
			clearResourceChanges();
			waitForAllNotifications();
			clearModel();
		} catch(Exception e) {
			String message = "Could not delete resource \"" + label + '"';
			Log.error(this, 10, message, e);
			setMessage(message + ", " + e.getMessage());
		}
	}


	/**
	 * A blank action resource gives null; otherwise the named view is mapped to its model.
	 */
	private NmxField getResourceToAddOrDelete() {

		String actionResource = getActionResource();

		if ((actionResource == null) || (actionResource.trim().length() < 1))
			return null;

		NmxField viewResourceToDoAction = NmxFieldFactory

		.loadResource(actionResource);
		return getModelForView(viewResourceToDoAction);
	}

	/**
	 * For each edited resource, reads its current rdf:value triple and converts the new text to a
	 * field typed like the old value. The literal flag comes from the old triple, or from the new
	 * value when there was none. The first value that fails as a number stops the loop with an
	 * error message.
	 */
	private NmxRdfModel updateDataChanges(Map<NmxField, NmxField> changes) {

		NmxRdfModel dataChanges = getDataChanges();

		if (changes == null)
			return dataChanges;

		for (NmxField resource : changes.keySet()) {
			Triple oldValueTriple = getRdf().getSingleTriple(resource,
					PredefinedTokens.RDF_VALUE);
			NmxField newValue = changes.get(resource);
			String newValueString = newValue.toString();

			try {
				NmxField newValueField = loadValueField(resource,
						oldValueTriple == null ? null : oldValueTriple
								.getObjectField(), newValueString);

				dataChanges.setValue(resource, newValueField,
						oldValueTriple == null ? newValueField.isLiteral()
								: oldValueTriple.isLiteral());
			} catch (NumberFormatException e) {
				String displayNumber;
				if (newValue.isNumber())
					displayNumber = getDisplayNumber(resource,
							(NmxNumber) newValue, false);
				else
					displayNumber = newValueString;

				String message = "Invalid value for "
						+ getLabel(resource) + ':' + displayNumber
						+ " must be a number";
				if (newValue.isNumber()) {
					int digits = getTotalDigits(resource);
					// Integer.MAX_VALUE means no limit, so only real digit limits are added, e.g.
					// "Only 5 total digits allowed".
					if (digits != Integer.MAX_VALUE)
						message = message + "<br>Only " + digits
						+ " total digits allowed";

					digits = getFractionDigits(resource);
					if (digits != Integer.MAX_VALUE)
						message = message + "<br>Only " + digits
						+ " fractional digits allowed";
				}

				setMessage(message);
				return dataChanges;
			}
		}

		return dataChanges;
	}

	/**
	 * A resource that is not a view and has no model is taken as a model itself; a view without a
	 * model gives null.
	 */
	protected NmxField getModelForView(NmxField resource) {
		NmxField modelUri = getRdf().getModelForView(resource);
		if ((modelUri == null) && (!getRdf().isView(resource)))
			return resource;
		return modelUri;
	}

	/**
	 * With no current value the text is loaded with completeness true. Literal double or float
	 * values have any exponent removed and must survive truncateNumber unchanged, otherwise they
	 * are rejected. Literal integers parse as base 16 when the resource is hexadecimal ("ff" gives
	 * 255), else as decimal, falling back to the field factory. Literal booleans are true only for
	 * "true", ignoring case. Non-literal values keep the current value's completeness.
	 */
	private NmxField loadValueField(NmxField resource,
			NmxField currentValueField, String newValueString)
			throws NumberFormatException {

		if (currentValueField == null) {
			return NmxFieldFactory.load(newValueString, true);
		}

		boolean literal = isLiteral(resource);
		if (literal && currentValueField.isNumber()) {
			NmxNumber number = (NmxNumber) currentValueField;
			if (number.isNumberDouble() || number.isNumberFloat()) {

				String numberString = NumberFormatter.removeExponent(newValueString);
				
				// Reject values that would have to be truncated
				String truncated = truncateNumber(resource, numberString);
				// A value with more digits than the resource allows would change on truncation, so
				// it is refused rather than silently shortened.
				if (! truncated.equals(numberString))
					throw new NumberFormatException();

				if (number.isNumberDouble())
					return NmxNumber.get(Double.valueOf(numberString));
				else
					return NmxNumber.get(Float.valueOf(numberString));
			}
			if (isHexadecimal(resource)) {
				if (newValueString.startsWith(HEX_PREFIX))
					return NmxNumber.get(Long.parseLong(newValueString
							.substring(2), 16));
				else
					return NmxNumber.get(Long.parseLong(newValueString, 16));
			} else {
				try {
					return NmxNumber.get(Long.parseLong(newValueString));
				} catch (NumberFormatException e) {
					return NmxFieldFactory.load(newValueString,
							currentValueField.isComplete());
				}
			}
		} else if (literal && currentValueField.isBoolean()) {
			return NmxBoolean.get(Boolean.valueOf(newValueString));
		} else if (literal) {
			return NmxFieldFactory.loadLiteral(newValueString);
		}

		return NmxFieldFactory.load(newValueString, currentValueField
				.isComplete());
	}

	private boolean canUploadConfig(HttpServletRequest request) {
		return userHasPermission(request, Permission.CONFIGURE_SYSTEM);
	}

	private NmxField getPrevious() {
		return getViewCompositeCache().getParentOfView(getRdf());
	}

	public boolean isAuthorized(HttpServletRequest req) {
		return userHasPermission(req, Permission.CONFIGURE_SYSTEM);
	}
	
	
	/**
	 * Order matters: the base URL and user are set before the instrumentId parameter may replace
	 * the target.
	 */
	public void setRequest(HttpServletRequest request) {
		
		setUserAgent(BrowserUtilities.getUserAgent(request));
		setUserId(request);
		setBaseUrl(request.getRequestURL());
		setTargetFromInstrumentId(request);
	}

	/**
	 * The target becomes the entry point of the view guru for the named instrument; if several
	 * match, the last one wins. Unparseable ids are logged at debug level and ignored.
	 */
	private void setTargetFromInstrumentId(HttpServletRequest request) {
		String parameter = request.getParameter("instrumentId");
		if ((parameter != null) && (parameter.length() > 0)) {

			try {
				InstrumentId instrumentId = InstrumentIdFactory.load(parameter);
				for (ViewGuru guru : ConfigServiceFinder
						.getGlobal().getViewGurus()) {
					if (guru.getInstrumentId().equals(instrumentId))
						setTargetField(guru.getEntryPoint());
				}
			} catch (Exception e) {
				Log.debug(this, 52,
						"Ignoring unrecognized instrumentId: " + parameter);
				// No big deal
			}
		}
	}

	/**
	 * Falls back to the session attribute when the container has no remote user. getSession()
	 * creates a session if none exists yet.
	 */
	private void setUserId(HttpServletRequest request) {
		String remoteUser = request.getRemoteUser();
		if (remoteUser == null) {
			// Attempt to load from session
			Object attribute = request.getSession().getAttribute(
					SESSION_ATTRIBUTE_REMOTE_USER);
			if (attribute != null)
				setUserId(attribute.toString());

		} else {
			setUserId(remoteUser);
		}
	}

	public void setUserAgent(String userAgent) {
		setOnTaurusBrowser(BrowserUtilities.isTaurusBrowser(userAgent));
	}

	public void setOnTaurusBrowser(boolean onTaurusBrowser) {
		m_taurusBrowser = onTaurusBrowser;
	}

	public boolean isOnTaurusBrowser() {
		return m_taurusBrowser;
	}

	public boolean isViewTemplateOwner() {
		return getViewCompositeCache().isViewTemplateOwner();
	}

	public NmxField getViewTemplate() {
		return getViewCompositeCache().getViewTemplate(getRdf());
	}

	/**
	 * Returns the resource's only view composite when it is a template owner. Zero or several
	 * composites, or any error, give null.
	 */
	public NmxField getTemplateOwner(NmxField resource) {
		try {
			List<NmxField> viewComposites = getRdf().getViewComposites(resource);
			if (viewComposites.size() != 1) {
				return null;
			}

			NmxField possibleViewTemplateOwner = viewComposites.get(0);
			if (!getRdf().isViewTemplateOwner(possibleViewTemplateOwner)) {
				return null;
			}
			return possibleViewTemplateOwner;
			
		} catch (Exception e) {
			Log.warning(this, 21,
					"Could not find template owner", e);
			return null;
		}
	}

	/**
	 * Uses the template's label with a leading "My " removed, so "My Alarm" gives "Alarm"; without
	 * a template owner, model, template or label it stays "Entry".
	 */
	public String getTemplateLabel() {

		String result = "Entry";

		NmxField templateOwner = getTemplateOwner(getTargetField());
		if (templateOwner != null) {
			NmxField model = getRdf().getModelForView(templateOwner);
			if (model!=null) {
				NmxField template = getRdf().getTemplate(model);
				if (template!=null) {
					String label = getLabel(template);
					if (label!=null)
						if (label.startsWith("My "))
							result = label.substring(3);
						else
							result = label;
				}
			}
		}
		return result;
	}

	public boolean isViewTable() {
		return getViewCompositeCache().isViewTable();
	}

	public boolean isViewItem(NmxField field) {
		return getRdf().isViewItem(field);
	}

	public boolean isViewComposite(NmxField field) {
		return getRdf().isViewComposite(field);
	}

	public boolean isViewTemplateOwner(NmxField field) {
		return getRdf().isViewTemplateOwner(field);
	}

	public boolean isViewTable(NmxField field) {
		return getRdf().isViewTable(field);
	}

	public boolean isCurrentResourceActiveChoice() {
		return getRdf().isType(getCurrentResource(),
				PredefinedTokens.NMX_TYPE_ACTIVECHOICE);
	}

	public boolean isCanAddOrDelete() {
		return isCanAdd() || isCanDelete();
	}

	/**
	 * A maximum of -1 means unlimited. Otherwise, with a maximum of 4 and 3 entries an add is
	 * allowed, but not with 4.
	 */
	public boolean isCanAdd() {
		NmxField model = getModelForTemplateOwner();
		if (model != null) {
			int maxNumEntries = getRdf().getNumMaxEntries(model);
			if (maxNumEntries == -1)
				return true;
			int numEntries = getNumEntries(model);
			return numEntries < maxNumEntries;
		}
		return false;
	}

	/**
	 * A count of -1 (no template) disables delete. With a minimum of 1 and 2 entries, delete is
	 * allowed; with 1 it is not.
	 */
	public boolean isCanDelete() {

		NmxField model = getModelForTemplateOwner();
		if (model != null) {
			int numEntries = getNumEntries(model);
			if (numEntries < 0)
				return false;

			int minNumEntries = getRdf().getNumMinEntries(model);
			return numEntries > minNumEntries;
		}
		return false;
	}

	/**
	 * Counts the table's parts whose type equals the template's type; -1 when the table has no
	 * template.
	 */
	private int getNumEntries(NmxField resourceTable) {

		NmxField template = getRdf().getTemplate(resourceTable);
		if (template == null)
			return -1;
		NmxField type = getRdf().getType(template);
		return getRdf().getPartsOfType(resourceTable, type).size();
	}

	private NmxField getModelForTemplateOwner() {

		return getViewCompositeCache().getModelForTemplateOwner();
	}

	public boolean hasParts(NmxField resource) {
		return getViewItems(resource).size() > 0
				|| getViewComposites(resource).size() > 0;
	}

	/**
	 * Takes the labels of the cells in the first row as headers; no rows or any read error gives
	 * an empty list.
	 */
	public Collection<String> getTableColumnHeaders() {

		try {
			Collection<NmxField> rowGroups = getRdf()
					.getViewRows(getTargetField());
			if (rowGroups.size() < 1)
				return Collections.emptyList();

			NmxField aRow = rowGroups.iterator().next();
			Collection<NmxField> cells = getRdf().getParts(aRow);
			Collection<String> labels = new ArrayList<String>(cells.size());
			for (NmxField cell : cells) {
				labels.add(getLabel(cell));
			}
			return labels;
		} catch (Exception e) {
			Log.warning(this, 22, "Could not read the table headers of " + getTargetField(), e);
		}

		return Collections.emptyList();
	}

	public List<NmxField> getTableRows() {
		return getRdf().getViewRows(getTargetField());
	}

	public List<NmxField> getTableColumns(NmxField rowUri) {
		return getRdf().getViewItems(rowUri);
	}

	public boolean isHasViewComposites() {
		return getViewComposites().size() > 0;
	}

	public Collection<NmxField> getViewComposites(NmxField resource) {
		return getViewCompositeCache(resource).getViewComposites();
	}

	public Collection<NmxField> getViewComposites() {
		return getViewComposites(getTargetField());
	}

	public boolean isHasViewItems() {
		List<NmxField> viewItems = getViewItems();
		return (viewItems != null) && (!viewItems.isEmpty());
	}

	public List<NmxField> getViewItems(NmxField resource) {
		return getViewCompositeCache(resource).getViewItems();
	}

	public List<NmxField> getViewItems() {
		return getViewItems(getTargetField());
	}

	public String getTargetInstrumentString() {
		InstrumentId targetInstrument = getTargetInstrumentId();
		return targetInstrument == null ? "" : targetInstrument.toString();
	}

	public boolean isShowPreviousButton() {
		return !isTopView();
	}

	/**
	 * Buttons show when the view has items, when it is below the top view, or at a top view that
	 * is not the root with a commit pending.
	 */
	public boolean isShowButtons() {
		return isHasViewItems() || (!isTopView())
				|| ((!isRootView()) && isTopView() && isCommitEnabled());
	}

	public boolean isTopView() {
		return ViewCompositeCacheImpl.getTopViewUri().equals(getTargetField());
	}
	
	public boolean isRootView() {
		return RootViewCompositeCache.ROOT_VIEW.equals(getTargetField());
	}

	/**
	 * Upload and download are offered only off the Taurus browser and only when the target is the
	 * entry point of some view guru.
	 */
	public boolean isShowUploadDownload() {
		if (!isOnTaurusBrowser()) {
			Collection<ViewGuru> viewGurus = ConfigServiceFinder
					.getGlobal().getViewGurus();
			for (ViewGuru viewGuru : viewGurus) {
				if (viewGuru.getEntryPoint().equals(getTargetField())) {
					return true;
				}
			}
		}
		return false;
	}

	@Override
	public void setCurrentResource(NmxField currentResource) {
		super.setCurrentResource(currentResource);
	}

	@Override
	public void clearMessage() {
		super.clearMessage();
	}

	/**
	 * Permissions come from the target view, or from the resource when the target has none. With
	 * neither, access is granted; otherwise any one held permission is enough. Errors deny access.
	 */
	public boolean isAllowed(NmxField resource) {

		try {
			Collection<NmxField> dataPermissions = getPermissions(getTargetField());
			if (dataPermissions.isEmpty()) {
				dataPermissions = getPermissions(resource);
				if (dataPermissions.isEmpty()) {
					return true;
				}
			}
			for (NmxField dataPermission : dataPermissions) {
				if (userHasPermission(dataPermission)) {
					return true;
				}
			}

		} catch (Exception e) {
			Log
					.error(this, 410,
							"Could not verify if user has permission for "
									+ resource + ", so permission is denied. ",
							e);
			return false; // Safe
		}
		return false;
	}

	/**
	 * Blocks up to MS_TO_WAIT_FOR_NOTIFICATIONS for the global service's change notifications to
	 * be delivered.
	 */
	private boolean waitForAllNotifications() {
		return ConfigServiceFinder.getGlobal()
				.waitForAllNotifications(MS_TO_WAIT_FOR_NOTIFICATIONS);
	}

	private Collection<NmxField> getPermissions(NmxField resource) {
		return getViewCache(resource).getPermissions();
	}

	/**
	 * A missing cache, or one that is not a composite cache, gives the shared null cache, so
	 * callers can query it without null checks.
	 */
	private ViewCompositeCache getViewCompositeCache(NmxField resource) {
		ViewCache cache = getViewCache(resource);
		if (cache == null) {
			return NULL_VIEW_COMPOSITE_CACHE;
		}
		try {
			return (ViewCompositeCache) cache;
		} catch (ClassCastException e) {
			Log.warning(this, 5,
					"Cache for " + resource + " is not a view composite", e);
			return NULL_VIEW_COMPOSITE_CACHE; // Best we can do.
		}
	}

	private ViewCompositeCache getViewCompositeCache() {
		return getViewCompositeCache(getTargetField());
	}

	/**
	 * Chooses literal or resource loading from the resource's declared kind, with none of the
	 * number parsing done by the three-argument version.
	 */
	protected NmxField loadValueField(NmxField resource, String stringValue) {

		NmxField value;

		if (isLiteral(resource)) {
			value = NmxFieldFactory.loadLiteral(stringValue);
		} else {
			value = NmxFieldFactory.loadResource(stringValue);
		}

		return value;
	}

	/**
	 * A label plus the client-side handler that submits a bean action; the action "apply" gives
	 * onClick "setAction('apply')".
	 */
	public static class ActionButton {
		private final String m_label;
		private final String m_onClick;
		private final boolean m_enabled;

		public ActionButton(String label, String beanAction, boolean enabled) {
			m_label = label;
			m_onClick = "setAction('" + beanAction + "')";
			m_enabled = enabled;
		}

		public String getLabel() {
			return m_label;
		}

		public String getOnClick() {
			return m_onClick;
		}

		public boolean isEnabled() {
			return m_enabled;
		}

		/**
		 * Scans the buttons after the given index and returns the first enabled label, or null.
		 * For example, index 0 with buttons 1 and 2 disabled and enabled returns button 2's label.
		 */
		public static String getNextEnabledButton(ActionButton[] buttons,
				int index) {

			for (int i = index + 1; i < buttons.length; i++) {
				if (buttons[i].isEnabled())
					return buttons[i].getLabel();
			}
			return null;
		}

	}

}
