<%--
The admin's comments for an approval, a rejection or the answer to an edit request.
--%>

<%@ include file="/init.jsp" %>

<%
String[] actionNames = {"approval", "reject", "deleteMessageAndComment"};
%>

<%@ include file="/common/message.jspf" %>
