<%--
The edit requests of an article (its draft discussion messages): delete one, or answer it.
--%>

<%@ include file="/init.jsp" %>

<%
String articleId = ParamUtil.getString(request, "articleId");
String redirect = ParamUtil.getString(request, "redirect");

if (Validator.isNull(redirect)) {
	redirect = renderResponse.createRenderURL().toString();
}

JournalArticle article = JournalArticleLocalServiceUtil.fetchArticle(scopeGroupId, articleId);

List<MBMessage> editRequests = new ArrayList<MBMessage>();

if (article != null) {
	editRequests = MBMessageLocalServiceUtil.getMessages(JournalArticle.class.getName(), article.getResourcePrimKey(), WorkflowConstants.STATUS_DRAFT);
}
%>

<liferay-ui:header backURL="<%= redirect %>" title="edit-requests" />

<% if (article != null) { %>
	<h3><%= HtmlUtil.escape(article.getTitle(locale)) %></h3>
<% } %>

<% if (editRequests.isEmpty()) { %>
	<div class="alert alert-info">
		<liferay-ui:message key="there-are-no-edit-requests" />
	</div>
<% } %>

<% for (MBMessage editRequest : editRequests) { %>
	<div class="edit-request">
		<p>
			<strong><%= HtmlUtil.escape(editRequest.getUserName()) %></strong>
			<%= dateTimeFormat.format(editRequest.getCreateDate()) %>
		</p>

		<p class="edit-request-body"><%= HtmlUtil.escape(editRequest.getBody()) %></p>

		<portlet:renderURL var="answerURL">
			<portlet:param name="mvcPath" value="<%= OfertasYEscapadasPortletKeys.DISPLAY_ADMIN_MESSAGE %>" />
			<portlet:param name="actionName" value="deleteMessageAndComment" />
			<portlet:param name="articleId" value="<%= articleId %>" />
			<portlet:param name="messageId" value="<%= String.valueOf(editRequest.getMessageId()) %>" />
			<portlet:param name="redirect" value="<%= currentURL %>" />
		</portlet:renderURL>

		<portlet:actionURL name="deleteMessage" var="deleteMessageURL">
			<portlet:param name="articleId" value="<%= articleId %>" />
			<portlet:param name="messageId" value="<%= String.valueOf(editRequest.getMessageId()) %>" />
			<portlet:param name="redirect" value="<%= currentURL %>" />
		</portlet:actionURL>

		<aui:button-row>
			<aui:button href="<%= answerURL %>" value="answer" />

			<liferay-ui:icon-delete label="<%= true %>" url="<%= deleteMessageURL %>" />
		</aui:button-row>
	</div>
<% } %>
