<%-- Taglibs, imports and preferences shared by the views of Ofertas y escapadas --%>

<%@ taglib uri="http://java.sun.com/portlet_2_0" prefix="portlet" %>

<%@ taglib uri="http://liferay.com/tld/aui" prefix="aui" %><%@
taglib uri="http://liferay.com/tld/portlet" prefix="liferay-portlet" %><%@
taglib uri="http://liferay.com/tld/theme" prefix="liferay-theme" %><%@
taglib uri="http://liferay.com/tld/ui" prefix="liferay-ui" %>

<%@ page import="as.asac.ofertasyescapadas.constants.OfertasYEscapadasPortletKeys,
	as.asac.ofertasyescapadas.models.JournalArticleDDMFormField,
	as.asac.ofertasyescapadas.models.JournalArticleDDMStructureReader,
	as.asac.ofertasyescapadas.util.DDMStructureUtil,
	as.asac.ofertasyescapadas.util.DLFileEntryUtil,
	as.asac.ofertasyescapadas.util.JournalUtils,
	as.asac.ofertasyescapadas.util.OfertasYEscapadasUtil,
	com.liferay.asset.kernel.model.AssetEntry,
	com.liferay.asset.kernel.model.AssetLink,
	com.liferay.asset.kernel.service.AssetEntryLocalServiceUtil,
	com.liferay.asset.kernel.service.AssetLinkLocalServiceUtil,
	com.liferay.dynamic.data.mapping.model.DDMFormField,
	com.liferay.dynamic.data.mapping.model.DDMStructure,
	com.liferay.dynamic.data.mapping.model.LocalizedValue,
	com.liferay.dynamic.data.mapping.service.DDMStructureLocalServiceUtil,
	com.liferay.journal.model.JournalArticle,
	com.liferay.journal.service.JournalArticleLocalServiceUtil,
	com.liferay.message.boards.model.MBMessage,
	com.liferay.message.boards.service.MBMessageLocalServiceUtil,
	com.liferay.petra.string.StringPool,
	com.liferay.portal.kernel.json.JSONFactoryUtil,
	com.liferay.portal.kernel.json.JSONObject,
	com.liferay.portal.kernel.model.Role,
	com.liferay.portal.kernel.model.User,
	com.liferay.portal.kernel.model.role.RoleConstants,
	com.liferay.portal.kernel.service.RoleLocalServiceUtil,
	com.liferay.portal.kernel.service.UserLocalServiceUtil,
	com.liferay.portal.kernel.util.ArrayUtil,
	com.liferay.portal.kernel.util.CalendarFactoryUtil,
	com.liferay.portal.kernel.util.Constants,
	com.liferay.portal.kernel.util.FastDateFormatFactoryUtil,
	com.liferay.portal.kernel.util.GetterUtil,
	com.liferay.portal.kernel.util.HtmlUtil,
	com.liferay.portal.kernel.util.ParamUtil,
	com.liferay.portal.kernel.util.PortalUtil,
	com.liferay.portal.kernel.util.StringUtil,
	com.liferay.portal.kernel.util.Validator,
	com.liferay.portal.kernel.workflow.WorkflowConstants,
	java.text.Format,
	java.util.ArrayDeque,
	java.util.ArrayList,
	java.util.Calendar,
	java.util.Deque,
	java.util.List,
	java.util.Map,
	java.util.Objects,
	javax.portlet.PortletURL" %>

<liferay-theme:defineObjects />

<portlet:defineObjects />

<%
long offerDDMStructureId = GetterUtil.getLong(portletPreferences.getValue("offerDDMStructureId", StringPool.BLANK));
long getawayDDMStructureId = GetterUtil.getLong(portletPreferences.getValue("getawayDDMStructureId", StringPool.BLANK));

long[] adminRoleIds = GetterUtil.getLongValues(StringUtil.split(portletPreferences.getValue("adminRoleIds", StringPool.BLANK)));

boolean isAdmin = OfertasYEscapadasUtil.userHasSomeRoleIds(adminRoleIds, themeDisplay.getUserId(), scopeGroupId) || OfertasYEscapadasUtil.isAdmin(permissionChecker, company.getCompanyId(), scopeGroupId);

String currentURL = PortalUtil.getCurrentURL(request);

Format dateTimeFormat = FastDateFormatFactoryUtil.getDateTime(locale, timeZone);
%>
