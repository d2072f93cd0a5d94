<%--
The public view: the current user's own offers and getaways.
--%>

<%@ include file="/init.jsp" %>

<% if (!themeDisplay.isSignedIn()) { %>
	<div class="alert alert-info">
		<liferay-ui:message key="sign-in-to-write-offers-and-getaways" />
	</div>
<% } else { %>

	<%
	boolean adminView = false;
	long searchUserId = themeDisplay.getUserId();
	%>

	<%@ include file="/common/articles.jspf" %>
<% } %>
