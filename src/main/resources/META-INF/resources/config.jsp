<%-- The configuration of both portlets: each preference posted as preferences--name-- --%>

<%@ include file="/init.jsp" %>

<liferay-portlet:actionURL portletConfiguration="<%= true %>" var="configurationActionURL" />

<liferay-portlet:renderURL portletConfiguration="<%= true %>" var="configurationRenderURL" />

<%
PortletURL itemSelectorURL = (PortletURL)request.getAttribute("itemSelectorURL");

List<DDMStructure> ddmStructures = DDMStructureLocalServiceUtil.getStructures(new long[] {scopeGroupId, themeDisplay.getCompanyGroupId()}, PortalUtil.getClassNameId(JournalArticle.class));

List<Role> siteRoles = RoleLocalServiceUtil.getRoles(company.getCompanyId(), new int[] {RoleConstants.TYPE_SITE});
%>

<aui:form action="<%= configurationActionURL %>" method="post" name="fm">
	<aui:input name="<%= Constants.CMD %>" type="hidden" value="<%= Constants.UPDATE %>" />
	<aui:input name="redirect" type="hidden" value="<%= configurationRenderURL %>" />

	<aui:fieldset label="config-contents">
		<% for (String name : new String[] {"offerDDMStructureId", "getawayDDMStructureId"}) { %>
			<aui:select label='<%= "config-" + name %>' name='<%= "preferences--" + name + "--" %>' showEmptyOption="<%= true %>" value="<%= portletPreferences.getValue(name, StringPool.BLANK) %>">
				<% for (DDMStructure ddmStructure : ddmStructures) { %>
					<aui:option label="<%= HtmlUtil.escape(ddmStructure.getName(locale)) %>" localizeLabel="<%= false %>" value="<%= ddmStructure.getStructureId() %>" />
				<% } %>
			</aui:select>
		<% } %>

		<aui:input helpMessage="config-parentFolderId-help" label="config-parentFolderId" name="preferences--parentFolderId--" value='<%= portletPreferences.getValue("parentFolderId", StringPool.BLANK) %>' />
	</aui:fieldset>

	<aui:fieldset label="config-roles">

		<%-- The configuration action joins the selected values with commas: adminRoleIds is one value --%>

		<aui:select label="config-adminRoleIds" multiple="<%= true %>" name="preferences--adminRoleIds--">
			<% for (Role role : siteRoles) { %>
				<aui:option label="<%= HtmlUtil.escape(role.getName()) %>" localizeLabel="<%= false %>" selected="<%= ArrayUtil.contains(adminRoleIds, role.getRoleId()) %>" value="<%= role.getRoleId() %>" />
			<% } %>
		</aui:select>

		<% for (String name : new String[] {"tourOperatorRoleId", "enterpriseRoleId"}) { %>
			<aui:select label='<%= "config-" + name %>' name='<%= "preferences--" + name + "--" %>' showEmptyOption="<%= true %>" value="<%= portletPreferences.getValue(name, StringPool.BLANK) %>">
				<% for (Role role : siteRoles) { %>
					<aui:option label="<%= HtmlUtil.escape(role.getName()) %>" localizeLabel="<%= false %>" value="<%= role.getRoleId() %>" />
				<% } %>
			</aui:select>
		<% } %>
	</aui:fieldset>

	<aui:fieldset label="config-mail">
		<% for (String name : new String[] {"mailfrom", "domain", "title", "imageHeader", "imageFoot"}) { %>
			<aui:input helpMessage='<%= name.startsWith("image") ? "config-image-help" : StringPool.BLANK %>' id='<%= name.startsWith("image") ? name : null %>' label='<%= "config-" + name %>' name='<%= "preferences--" + name + "--" %>' value="<%= portletPreferences.getValue(name, StringPool.BLANK) %>" />

			<% if (name.startsWith("image") && (itemSelectorURL != null)) { %>
				<aui:button id='<%= name + "Button" %>' name='<%= name + "Button" %>' value="select-image" />
			<% } %>
		<% } %>

		<% for (String name : new String[] {"css", "bodyAdmin", "bodyClient"}) { %>
			<aui:input helpMessage='<%= name.equals("css") ? StringPool.BLANK : "config-body-help" %>' label='<%= "config-" + name %>' name='<%= "preferences--" + name + "--" %>' type="textarea" value="<%= portletPreferences.getValue(name, StringPool.BLANK) %>" />
		<% } %>

		<% for (String name : new String[] {"tagPendingApproved", "tagApproved"}) { %>
			<aui:input label='<%= "config-" + name %>' name='<%= "preferences--" + name + "--" %>' value="<%= portletPreferences.getValue(name, StringPool.BLANK) %>" />
		<% } %>
	</aui:fieldset>

	<aui:fieldset label="config-files">

		<%
		String[][] filePreferences = {{"fileExtensions", "jpg,jpeg,png"}, {"fileMaxSize", "5242880"}, {"fileMaxHeight", "449"}, {"fileMaxWidth", "708"}, {"fileMinHeight", "0"}, {"fileMinWidth", "0"}};

		for (String[] filePreference : filePreferences) {
		%>

			<aui:input label='<%= "config-" + filePreference[0] %>' name='<%= "preferences--" + filePreference[0] + "--" %>' value="<%= portletPreferences.getValue(filePreference[0], filePreference[1]) %>" />

		<%
		}
		%>

	</aui:fieldset>

	<aui:button-row>
		<aui:button type="submit" />
	</aui:button-row>
</aui:form>

<% if (itemSelectorURL != null) { %>
	<aui:script use="liferay-item-selector-dialog">

		<%-- Keeps the part of the URL after /documents/<groupId>/, which the mails append to theirs --%>

		['imageHeader', 'imageFoot'].forEach(
			function(name) {
				document.getElementById('<portlet:namespace />' + name + 'Button').addEventListener(
					'click',
					function(event) {
						event.preventDefault();

						var itemSelectorDialog = new A.LiferayItemSelectorDialog(
							{
								eventName: 'selectImageEvent',
								on: {
									selectedItemChange: function(event) {
										var selectedItem = event.newVal;

										if (selectedItem && selectedItem.value) {
											var url = String(selectedItem.value);

											try {
												url = JSON.parse(url).url || url;
											}
											catch (e) {
											}

											var match = /\/documents\/\d+\/([^?]+)/.exec(url);

											document.getElementById('<portlet:namespace />' + name).value = match ? match[1] : url;
										}
									}
								},
								title: '<liferay-ui:message key="select-image" unicode="<%= true %>" />',
								url: '<%= HtmlUtil.escapeJS(itemSelectorURL.toString()) %>'
							}
						);

						itemSelectorDialog.open();
					}
				);
			}
		);
	</aui:script>
<% } %>
