<%--
The admin view: every offer and getaway of the site, and the two maintenance actions.
--%>

<%@ include file="/init.jsp" %>

<%
boolean adminView = true;
long searchUserId = 0;
%>

<%@ include file="/common/articles.jspf" %>

<div class="maintenance">
	<h3><liferay-ui:message key="maintenance" /></h3>

	<% for (String maintenanceAction : new String[] {"setExpandoUsersOwnerArticles", "updateJournalArticlesContent"}) { %>
		<portlet:actionURL name="<%= maintenanceAction %>" var="maintenanceURL" />

		<aui:form action="<%= maintenanceURL %>" method="post" name='<%= maintenanceAction + "Fm" %>'>
			<aui:input helpMessage="maintenance-article-id-help" id='<%= maintenanceAction + "ArticleId" %>' label="<%= maintenanceAction %>" name="articleId" placeholder="article-id" />

			<aui:button type="submit" value="run" />
		</aui:form>
	<% } %>
</div>
