<%--
The form of an offer, in the portlet it is shown in.
--%>

<%@ include file="/init.jsp" %>

<%
long ddmStructureId = offerDDMStructureId;
String articleType = "offer";
%>

<%@ include file="/common/article_form.jspf" %>
