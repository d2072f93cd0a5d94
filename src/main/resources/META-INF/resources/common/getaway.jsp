<%--
The form of a getaway, in the portlet it is shown in.
--%>

<%@ include file="/init.jsp" %>

<%
long ddmStructureId = getawayDDMStructureId;
String articleType = "getaway";
%>

<%@ include file="/common/article_form.jspf" %>
