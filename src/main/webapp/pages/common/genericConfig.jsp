<%@ page contentType="text/html; charset=UTF-8" import="ca.syberia.cfg.ConfigServiceFinder,ca.syberia.field.NmxField,ca.syberia.cfg.ui.ConfigurationBean" %>
<%@ taglib prefix="cfg" uri="/WEB-INF/cfg.tld" %>
<%!
  static String html(Object text)
  {
    return text == null ? "" : text.toString().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
  }
%>
<%
  ConfigurationBean bean = (ConfigurationBean) session.getAttribute("configBean");
  if (bean == null)
  {
    response.sendRedirect(request.getContextPath() + "/config.page");
    return;
  }
%>
<html>
<head>
<title><%= html(bean.getTitle()) %></title>
<script type="text/javascript">
  var changed = [];
  function addChanges(id) {
    if (changed.indexOf(id) < 0) changed.push(id);
    document.getElementById('changes').value = changed.join(',');
  }
  function addChangesIfValid(id, valid) {
    if (valid) addChanges(id); else alert('The value is out of range');
  }
  function inclusiveInclusiveRange(id, low, high) {
    var value = parseFloat(document.getElementById(id).value);
    return !isNaN(value) && value >= low && value <= high;
  }
  function setActionOn(resource, action) {
    document.getElementById('actionResource').value = resource;
    setAction(action);
  }
  function setAction(action) {
    document.getElementById('action').value = action;
    document.getElementById('configForm').submit();
  }
</script>
</head>
<body>
<h1><%= bean.getTitle() %></h1>
<p id="message"><%= bean.getHtmlMessage() == null ? "" : bean.getHtmlMessage() %></p>
<form id="configForm" method="post" action="config.page" enctype="multipart/form-data">
<input type="hidden" id="action" name="action" value=""/>
<input type="hidden" id="changes" name="changes" value=""/>
<input type="hidden" id="actionResource" name="actionResource" value=""/>
<table id="items">
<% if (bean.isViewTable()) { %>
  <tr><% for (String header : bean.getTableColumnHeaders()) { %><th><%= html(header) %></th><% } %></tr>
  <cfg:tableRowIterator var="columns" row="row">
  <tr>
    <cfg:viewIterator var="item" items="${columns}"><% NmxField item = (NmxField) pageContext.getAttribute("item"); %>
    <td><%@ include file="resource.jspf" %></td>
    </cfg:viewIterator>
  </tr>
  </cfg:tableRowIterator>
<% } else { %>
  <cfg:viewIterator var="item" label="label" addOrDeleteId="addOrDelete" items="${configBean.viewComposites}"><% NmxField item = (NmxField) pageContext.getAttribute("item"); NmxField parent = ConfigServiceFinder.getGlobal().getRdf().getViewParent(item); %>
  <tr><td colspan="3"><%@ include file="resource.jspf" %>
  <% if (bean.isCanDelete() && "both".equals(pageContext.getAttribute("addOrDelete")) && parent != null && bean.isViewTemplateOwner(parent)) { %><input type="button" class="delete" value="Delete" data-resource="<%= html(item) %>" onclick="setActionOn(this.getAttribute('data-resource'), 'doDelete')"/><% } %></td></tr>
  </cfg:viewIterator>
  <cfg:viewIterator var="item" label="label"><% NmxField item = (NmxField) pageContext.getAttribute("item"); %>
  <tr>
    <td><%= html(pageContext.getAttribute("label")) %></td>
    <td><%@ include file="resource.jspf" %></td>
    <td><%= html(bean.getComment()) %></td>
  </tr>
  </cfg:viewIterator>
<% } %>
</table>
<p>
<% if (bean.isShowPreviousButton()) { %><input type="button" id="previous" value="Previous" onclick="setAction('doPrevious')"/><% } %>
<input type="button" id="apply" value="Apply" onclick="setAction('doApply')"/>
<input type="button" id="commit" value="Commit" onclick="setAction('doCommit')"/>
<input type="button" id="reset" value="Reset" onclick="setAction('doReset')"/>
<% if (bean.isCanAdd()) { %><input type="button" id="add" value="Add" onclick="setAction('doAdd')"/><% } %>
</p>
<% if (bean.isShowUploadDownload()) { %>
<p>
<input type="file" id="file" name="file"/>
<input type="button" id="upload" value="Upload" onclick="setAction('doUpload')"/>
<a id="download" href="config/?Download=true">Download</a>
</p>
<% } %>
</form>
</body>
</html>
