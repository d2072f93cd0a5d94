<%--
The owner's comments for an edit request.
--%>

<%@ include file="/init.jsp" %>

<%
String[] actionNames = {"requestedEdit"};
%>

<%@ include file="/common/message.jspf" %>
