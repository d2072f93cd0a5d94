/*
 * A portlet that lets users submit offers and getaways as web content articles, handled through
 * three actions. requestedEdit posts the owner's comments as a discussion message on the article.
 * requestedApproval moves the owner's article to pending. Both of these mail the group members
 * holding the configured admin roles, and the owner too. editArticle reads and validates the
 * submitted form against the chosen structure. It then updates or creates the article, storing
 * uploaded files in a folder named after the article, and resets the article's related asset
 * links. Admin role ids, the parent folder and the structure and role ids all come from the
 * portlet preferences.
 */
package as.asac.ofertasyescapadas.portlet;

import as.asac.ofertasyescapadas.models.JournalArticleDDMStructureReader;
import as.asac.ofertasyescapadas.util.DLFileEntryUtil;
import as.asac.ofertasyescapadas.util.DLFolderUtil;
import as.asac.ofertasyescapadas.util.JournalContentUtil;
import as.asac.ofertasyescapadas.util.JournalUtils;
import as.asac.ofertasyescapadas.util.OfertasYEscapadasUtil;
import as.asac.ofertasyescapadas.validators.FieldsValidator;

import com.liferay.asset.kernel.model.AssetEntry;
import com.liferay.asset.kernel.model.AssetLinkConstants;
import com.liferay.asset.kernel.service.AssetEntryLocalServiceUtil;
import com.liferay.asset.kernel.service.AssetLinkLocalServiceUtil;
import com.liferay.document.library.kernel.model.DLFolder;
import com.liferay.document.library.kernel.service.DLFolderLocalServiceUtil;
import com.liferay.dynamic.data.mapping.model.DDMStructure;
import com.liferay.dynamic.data.mapping.service.DDMStructureLocalServiceUtil;
import com.liferay.journal.model.JournalArticle;
import com.liferay.journal.service.JournalArticleLocalServiceUtil;
import com.liferay.message.boards.service.MBMessageLocalServiceUtil;
import com.liferay.petra.string.StringPool;
import com.liferay.portal.kernel.exception.PortalException;
import com.liferay.portal.kernel.language.LanguageUtil;
import com.liferay.portal.kernel.log.Log;
import com.liferay.portal.kernel.log.LogFactoryUtil;
import com.liferay.portal.kernel.model.Group;
import com.liferay.portal.kernel.model.Layout;
import com.liferay.portal.kernel.model.User;
import com.liferay.portal.kernel.model.UserGroupRole;
import com.liferay.portal.kernel.portlet.bridges.mvc.MVCPortlet;
import com.liferay.portal.kernel.security.auth.PrincipalException;
import com.liferay.portal.kernel.security.permission.PermissionChecker;
import com.liferay.portal.kernel.service.LayoutLocalServiceUtil;
import com.liferay.portal.kernel.service.ServiceContext;
import com.liferay.portal.kernel.service.ServiceContextFactory;
import com.liferay.portal.kernel.service.UserGroupRoleLocalServiceUtil;
import com.liferay.portal.kernel.servlet.SessionErrors;
import com.liferay.portal.kernel.theme.ThemeDisplay;
import com.liferay.portal.kernel.upload.UploadPortletRequest;
import com.liferay.portal.kernel.util.ArrayUtil;
import com.liferay.portal.kernel.util.CalendarFactoryUtil;
import com.liferay.portal.kernel.util.DateFormatFactoryUtil;
import com.liferay.portal.kernel.util.GetterUtil;
import com.liferay.portal.kernel.util.LocalizationUtil;
import com.liferay.portal.kernel.util.ParamUtil;
import com.liferay.portal.kernel.util.PortalUtil;
import com.liferay.portal.kernel.util.StringUtil;
import com.liferay.portal.kernel.util.UnicodeProperties;
import com.liferay.portal.kernel.util.Validator;
import com.liferay.portal.kernel.util.WebKeys;
import com.liferay.portal.kernel.workflow.WorkflowConstants;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.TimeZone;

import javax.portlet.ActionRequest;
import javax.portlet.ActionResponse;
import javax.portlet.Portlet;
import javax.portlet.PortletPreferences;
import javax.portlet.ProcessAction;
import javax.servlet.http.HttpServletRequest;

import org.osgi.service.component.annotations.Component;

/**
 * With preferences-owned-by-group set, every page in the site shares one set of preferences.
 * instanceable=false allows only one instance per page.
 */
@Component(
	immediate = true,
	property = {
		"com.liferay.portlet.display-category=Asac",
		"com.liferay.portlet.header-portlet-css=/css/main.css",
		"com.liferay.portlet.css-class-wrapper=ofertas-y-escapadas-web",
		"com.liferay.portlet.instanceable=false",
		"com.liferay.portlet.preferences-owned-by-group=true",
		"javax.portlet.display-name=Ofertas y Escapadas",
		"javax.portlet.init-param.template-path=/",
		"javax.portlet.init-param.view-template=/public/view.jsp",
		"javax.portlet.init-param.config-template=/config.jsp",
		"javax.portlet.init-param.copy-request-parameters=true",
		"javax.portlet.name=as_asac_ofertasyescapadas_OfertasYEscapadasPortlet",
		"javax.portlet.resource-bundle=content.Language",
		"javax.portlet.security-role-ref=power-user,user"
	},
	service = Portlet.class
)
public class OfertasYEscapadasPortlet extends MVCPortlet {

	private static Log _log = LogFactoryUtil.getLog(OfertasYEscapadasPortlet.class);
	
	// Runs only when comments are non-empty. The article is looked up by articleId in the scope
	// group. A non-owner gets a PrincipalException. Every other path ends by redirecting.
	@SuppressWarnings("static-access")
	@ProcessAction(
			name = "requestedEdit"
	)
	public void requestedEdit(
			ActionRequest actionRequest, ActionResponse actionResponse)
			throws Exception {		
		
		_log.debug("requestedEdit");
		
		ThemeDisplay themeDisplay = (ThemeDisplay)actionRequest.getAttribute(
				WebKeys.THEME_DISPLAY);
		String portletId = (String)actionRequest.getAttribute(
				WebKeys.PORTLET_ID);
		long groupId = themeDisplay.getScopeGroupId();
		long userId = themeDisplay.getUserId();
		// The screen name is passed as the author name of the discussion message.
		String userName = themeDisplay.getUser().getScreenName();
		Locale locale = themeDisplay.getLocale();
		String urlBase = themeDisplay.getPortalURL();
		HttpServletRequest httpServletRequest =
				PortalUtil.getHttpServletRequest(actionRequest);

		PortletPreferences preferences = actionRequest.getPreferences();		
		// The preference is a comma-separated list of role ids, so "11,12" gives two ids. A blank
		// value gives no ids, and then no admin mails are sent.
		String[] adminRoleIds = StringUtil.split(preferences.getValue("adminRoleIds", StringPool.BLANK));		
		// The text of bodyAdmin is not used here; it only turns the mail step on when it is set.
		String bodyAdmin = preferences.getValue("bodyAdmin", StringPool.BLANK);	
		
		String articleId = ParamUtil.getString(actionRequest, "articleId");
		String comments = ParamUtil.getString(actionRequest, "comments");
		// With no redirect parameter, the user returns to the current page.
		String redirect = ParamUtil.getString(actionRequest, "redirect", PortalUtil.getLayoutFullURL(themeDisplay));
		
		if(_log.isDebugEnabled()) {
			
			_log.debug("articleId: "+articleId);
			_log.debug("comments: "+comments);
			_log.debug("groupId: "+groupId);
			_log.debug("adminRoleIds: "+StringUtil.merge(adminRoleIds));			
		}
		
		if (Validator.isNotNull(comments)) {			

			JournalArticle journalArticle =	
				JournalArticleLocalServiceUtil.fetchArticle(groupId, articleId);

			_log.debug("journalArticle: "+(Validator.isNotNull(journalArticle)));
			
			if(Validator.isNotNull(journalArticle)) {			
				
				// solo el propietario pide la edición de su artículo
				if(journalArticle.getUserId() != userId) {
					throw new PrincipalException();
				}
				
				// A bare ServiceContext set to save draft, not one built from the request.
				ServiceContext serviceContext = new ServiceContext();
				
				serviceContext.setWorkflowAction(WorkflowConstants.ACTION_SAVE_DRAFT);
				
				String subject = LanguageUtil.get(httpServletRequest, "workflow-requested-edit");
				String body = comments;
				String className = JournalArticle.class.getName();
				// The message is attached to the resource primary key, which all versions of the
				// article share.
				long classPK = journalArticle.getResourcePrimKey();
				long threadId = 0;
				long parentMessageId = 0;				
				
				MBMessageLocalServiceUtil.addDiscussionMessage(userId, userName, groupId, className, classPK, 
						threadId, parentMessageId, subject, body, serviceContext);				
				
				//email
				
				if(Validator.isNotNull(bodyAdmin)) {
					
					// The subject changes from the localized discussion subject to a language key
					// passed to mailSend.
					subject = "mail-subject-request-edit";

					String key = "mail-content-admin-request-edit";
					
					List<User> users = new ArrayList<>();
					
					// GetterUtil.getLong turns a non-numeric id into 0. A user holding two of the
					// listed roles is added once per role, so that user is mailed once per role.
					for(String roleId : adminRoleIds) {
						
						_log.debug("roleId: "+roleId);
				
						List<UserGroupRole> userGroupRoles = 
							UserGroupRoleLocalServiceUtil.getUserGroupRolesByGroupAndRole(
								groupId, GetterUtil.getLong(roleId));
						
						_log.debug("userGroupRoles size: "+userGroupRoles.size());
						
						for(UserGroupRole userGroupRole : userGroupRoles) {
							users.add(userGroupRole.getUser());
						}
					}
					
					_log.debug("userIds: "+users.size());
									
					for(User user : users) {
						
						_log.debug("user: "+user.getScreenName());
						
						OfertasYEscapadasUtil.mailSend(
							journalArticle, user.getUserId(), userId, "admin", 
							preferences, urlBase, locale, subject, key, comments, httpServletRequest);
					}

					// The owner is mailed a copy using the client template, with the owner as both
					// recipient and sender.
					key = "mail-content-client-request-edit";
					
					OfertasYEscapadasUtil.mailSend(
							journalArticle, userId, userId, "client", preferences, 
							urlBase, locale, subject, key, comments, httpServletRequest);	
				}
			}
			else {
				// An unknown article is only logged; the redirect below still runs.
				_log.debug("Artículo no encontrado");
			}	
		}
		
		actionResponse.sendRedirect(redirect);
	}
	
	// Needs no comments. It sets the owner's article to pending and mails with blank comments.
	// Ownership and the bodyAdmin switch work as in requestedEdit.
	@SuppressWarnings("static-access")
	@ProcessAction(
			name = "requestedApproval"
	)
	public void requestedApproval(
			ActionRequest actionRequest, ActionResponse actionResponse)
			throws Exception {		
		
		_log.debug("requestedApproval");
		
		ThemeDisplay themeDisplay = (ThemeDisplay)actionRequest.getAttribute(
				WebKeys.THEME_DISPLAY);
		String portletId = (String)actionRequest.getAttribute(
				WebKeys.PORTLET_ID);
		long groupId = themeDisplay.getScopeGroupId();
		long userId = themeDisplay.getUserId();
		Locale locale = themeDisplay.getLocale();
		String urlBase = themeDisplay.getPortalURL();
		HttpServletRequest httpServletRequest =
				PortalUtil.getHttpServletRequest(actionRequest);

		PortletPreferences preferences = actionRequest.getPreferences();		
		String[] adminRoleIds = StringUtil.split(preferences.getValue("adminRoleIds", StringPool.BLANK));		
		String bodyAdmin = preferences.getValue("bodyAdmin", StringPool.BLANK);	
		
		String articleId = ParamUtil.getString(actionRequest, "articleId");
		String redirect = ParamUtil.getString(actionRequest, "redirect", PortalUtil.getLayoutFullURL(themeDisplay));
		
		if(_log.isDebugEnabled()) {
			
			_log.debug("articleId: "+articleId);
			_log.debug("groupId: "+groupId);
			_log.debug("adminRoleIds: "+StringUtil.merge(adminRoleIds));			
		}
		
		String comments = StringPool.BLANK;		

		JournalArticle journalArticle =	
			JournalArticleLocalServiceUtil.fetchArticle(groupId, articleId);
		
		if(Validator.isNotNull(journalArticle)) {			
			
			// solo el propietario pide la aprobación de su artículo
			if(journalArticle.getUserId() != userId) {
				throw new PrincipalException();
			}
			
			// Unlike requestedEdit, this ServiceContext is built from the request.
			ServiceContext serviceContext = 
					ServiceContextFactory.getInstance(JournalArticle.class.getName(), actionRequest);
			
			// Sets this version of the article to pending. The two nulls are the article URL and
			// the workflow context.
			JournalArticleLocalServiceUtil.updateStatus(
					userId, journalArticle, WorkflowConstants.STATUS_PENDING, null, serviceContext, null);	
			
			//email
			
			if(Validator.isNotNull(bodyAdmin)) {
				
				String subject = "mail-subject-request-approval";

				String key = "mail-content-admin-request-approval";
				
				List<User> users = new ArrayList<>();
				
				for(String roleId : adminRoleIds) {
					
					_log.debug("roleId: "+roleId);
			
					List<UserGroupRole> userGroupRoles = 
						UserGroupRoleLocalServiceUtil.getUserGroupRolesByGroupAndRole(
							groupId, GetterUtil.getLong(roleId));
					
					_log.debug("userGroupRoles size: "+userGroupRoles.size());
					
					for(UserGroupRole userGroupRole : userGroupRoles) {
						users.add(userGroupRole.getUser());
					}
				}
				
				_log.debug("userIds: "+users.size());
								
				for(User user : users) {
					
					_log.debug("user: "+user.getScreenName());
					
					OfertasYEscapadasUtil.mailSend(
						journalArticle, user.getUserId(), userId, "admin", 
						preferences, urlBase, locale, subject, key, comments, httpServletRequest);
				}
				
				// The owner gets the client-side mail, using the same subject key as the admins.
				key = "mail-content-client-request-approval";
				
				OfertasYEscapadasUtil.mailSend(
						journalArticle, userId, userId, "client", preferences, 
						urlBase, locale, subject, key, comments, httpServletRequest);	
			}
		}
		else {
			_log.debug("Artículo no encontrado");
		}	
		
		actionResponse.sendRedirect(redirect);
	}

	// Handles the offer or getaway form. It builds a field map from the request using the
	// structure's field definitions and validates it. With no errors, it updates the article named
	// by articleId, or creates one if none is given. Uploads, content, status, display page and
	// related entries are all set in that step, then the user is redirected to the current page.
	// On validation errors or a PortalException, the matching form JSP is rendered again with the
	// request parameters copied back.
	@SuppressWarnings("static-access")
	@ProcessAction(name = "editArticle")
	public void editArticle(
			ActionRequest actionRequest,
			ActionResponse actionResponse)
		throws Exception {
		
		ThemeDisplay themeDisplay = (ThemeDisplay)actionRequest.getAttribute(
			WebKeys.THEME_DISPLAY);
		
		long groupId = themeDisplay.getScopeGroupId();
	    long companyId = themeDisplay.getCompanyId();
	    long userId = themeDisplay.getUserId();

	    // This is the request's locale, used for validation, folder naming and the article.
	    Locale locale = actionRequest.getLocale();
	    TimeZone timeZone = themeDisplay.getTimeZone();
	    
	    DateFormatFactoryUtil.getDate(locale, timeZone);

		UploadPortletRequest uploadPortletRequest =
			PortalUtil.getUploadPortletRequest(actionRequest);
		HttpServletRequest httpServletRequest =
				PortalUtil.getHttpServletRequest(actionRequest);	
		PermissionChecker permissionChecker = themeDisplay.getPermissionChecker();
		
		PortletPreferences preferences = actionRequest.getPreferences();
		// parentFolderId is the document library folder that holds one subfolder per article.
		// offerDDMStructureId picks which form JSP is shown again after an error.
		long parentFolderId = GetterUtil.getLong(preferences.getValue("parentFolderId", StringPool.BLANK));
		long offerDDMStructureId = GetterUtil.getLong(preferences.getValue("offerDDMStructureId", StringPool.BLANK));
		// A blank preference gives an empty array, and a non-numeric id becomes 0.
		long[] adminRoleIds = GetterUtil.getLongValues(StringUtil.split(preferences.getValue("adminRoleIds", StringPool.BLANK)));
		long enterpriseRoleId = GetterUtil.getLong(preferences.getValue("enterpriseRoleId", StringPool.BLANK));
		
		String articleId = ParamUtil.getString(actionRequest, "articleId");
		long ddmStructureId = ParamUtil.getLong(actionRequest, "ddmStructureId");
		String redirect = ParamUtil.getString(actionRequest, "redirect");
		Date displayDate = OfertasYEscapadasUtil.getDate(uploadPortletRequest, "displayDate", true, timeZone);
		Date expirationDate = OfertasYEscapadasUtil.getDate(uploadPortletRequest, "expirationDate", true, timeZone);
		long[] accomodationEntriesIds = ParamUtil.getLongValues(uploadPortletRequest, "accomodationEntriesIds");
		
		if(_log.isDebugEnabled()) {

			_log.debug("articleId: "+articleId);
			_log.debug("ddmStructureId: "+ddmStructureId);
			_log.debug("redirect: "+redirect);
			_log.debug("displayDate: "+displayDate);
			_log.debug("expirationDate: "+expirationDate);
			_log.debug("accomodationEntriesIds: "+StringUtil.merge(accomodationEntriesIds));
		}

		String title = StringPool.BLANK;
		String description = StringPool.BLANK;
		String content = StringPool.BLANK;
		// Both dates are the time of this request and are used only when a new article is created.
		Date createDate = new Date();
		Date modifiedDate = new Date();
		String layoutUuid = StringPool.BLANK;
		String smallImageURL = StringPool.BLANK;
		File smallImageFile = null;
		String articleURL = StringPool.BLANK;		

		DDMStructure ddmStructure = 
			DDMStructureLocalServiceUtil.fetchDDMStructure(ddmStructureId);
		String ddmStructureKey = ddmStructure.getStructureKey();
		// Requires the structure to have at least one template; its first template renders new
		// articles.
		String ddmTemplateKey = ddmStructure.getTemplates().get(0).getTemplateKey();
		ServiceContext serviceContext = ServiceContextFactory.getInstance(JournalArticle.class.getName(), actionRequest);
		JournalContentUtil journalContentUtil = new JournalContentUtil();

		// Built with no article, so the reader supplies only field definitions, used to parse and
		// validate the request.
		JournalArticleDDMStructureReader journalArticleDDMFormReader =
				new JournalArticleDDMStructureReader(ddmStructure, null);

		// An enterprise role id of 0 skips the lookup, so userHasEmpresario is false.
		boolean userHasEmpresario = Validator.isNotNull(enterpriseRoleId) ? 
				UserGroupRoleLocalServiceUtil.hasUserGroupRole(
					userId, groupId, enterpriseRoleId) : false;		
									
		boolean isAdmin = OfertasYEscapadasUtil.userHasSomeRoleIds(adminRoleIds, userId, groupId) || 
				OfertasYEscapadasUtil.isAdmin(permissionChecker, companyId, groupId);
		
		// An admin's save is published as approved. Anyone else's save becomes a draft, for
		// example until requestedApproval is run.
		int status = isAdmin ? WorkflowConstants.STATUS_APPROVED : WorkflowConstants.STATUS_DRAFT;
		
		Calendar nowCalendar = CalendarFactoryUtil.getCalendar(timeZone, themeDisplay.getLocale());
		Date now = nowCalendar.getTime();
		
		//Values
		
		Map<String, Object> fields = 
				OfertasYEscapadasUtil.buildFieldsMap(journalArticleDDMFormReader, uploadPortletRequest, timeZone);

		// Display page of the structure, from the group's type settings
		
		Group group = themeDisplay.getScopeGroup();
		// The display page is found through the scope group's settings, under the structure key
		// followed by "[displayPagePlid]". If the property is missing, or its layout no longer
		// exists, layoutUuid stays blank.
		UnicodeProperties typeSettings = group.getTypeSettingsProperties();
		
		String plid = typeSettings.getProperty(
				ddmStructure.getStructureKey() + "[displayPagePlid]");
		
		if(Validator.isNotNull(plid)) {
			Layout layout = LayoutLocalServiceUtil.fetchLayout(GetterUtil.getLong(plid));
			if(Validator.isNotNull(layout)) {
				layoutUuid = layout.getUuid();
			}
		}
		
		// Returns a list of error keys, and an empty list means the form passed. Each key later
		// becomes a SessionErrors entry.
		List<String> errors = FieldsValidator.validate(ddmStructure, journalArticleDDMFormReader, 
				fields, displayDate, expirationDate, userHasEmpresario, accomodationEntriesIds, 
				preferences, timeZone, locale);
		
		if(errors.isEmpty()) {
			
			try {
										
				// Title and description come from the fields named "Nombre" and
				// "InformacionDescripcion", so those fields must hold Strings in the map.
				title = (String)fields.get("Nombre");
				description = (String)fields.get("InformacionDescripcion");
								
				Map<Locale, String> titleMap = 
					LocalizationUtil.getLocalizationMap(title);
				Map<Locale, String> descriptionMap = 
					LocalizationUtil.getLocalizationMap(description);
				// An empty map is passed for friendly URLs.
				Map<Locale, String> friendlyURLMap = new HashMap<Locale, String>();
				
				_log.debug(content);
				
				// A blank articleId means a new article, so no lookup is made.
				JournalArticle journalArticle =	Validator.isNotNull(articleId) ?  
					JournalArticleLocalServiceUtil.fetchArticle(groupId, articleId) : null;
				
				if(Validator.isNotNull(journalArticle)) {
					
					// solo los administradores editan artículos de otros usuarios
					if(!isAdmin && journalArticle.getUserId() != userId) {
						throw new PrincipalException();
					}
					
					// An existing article's files live in a folder named after its articleId,
					// under parentFolderId. If that folder is missing, uploads are skipped and the
					// fields pass through unchanged.
					String dlFolderName = journalArticle.getArticleId();
					DLFolder dlFolder = DLFolderLocalServiceUtil.fetchFolder(
							groupId, parentFolderId, dlFolderName);
					if(Validator.isNotNull(dlFolder)) {					
						
						fields = OfertasYEscapadasUtil.uploadFiles(
							journalArticleDDMFormReader, fields, parentFolderId, 
							dlFolder.getFolderId(), themeDisplay, serviceContext);
					}				
						
					// The content and small image are built from the map that uploadFiles
					// returned, so they must come after the upload step.
					content = journalContentUtil.getContent(ddmStructure, fields);
					
					// The small image comes from the "Slide1" field, converted from its JSON form
					// to a URL.
					smallImageURL = DLFileEntryUtil.convertJsonToURL((String)fields.get("Slide1"));
					
					JournalUtils.updateArticle(
							userId, groupId, timeZone, locale, locale, serviceContext, journalArticle, 
							titleMap, descriptionMap, friendlyURLMap, content,
							displayDate, expirationDate, layoutUuid, articleURL, smallImageURL, smallImageFile, status);						
				}
				else {
					
					// A new article has no articleId yet, so its folder is first named with the
					// user id, an underscore and the current time as dd-MM-yyyy-HHmmss in the
					// user's time zone.
					String dlFolderName = 
						userId + "_" + DateFormatFactoryUtil.getSimpleDateFormat(
							"dd-MM-yyyy-HHmmss", locale, timeZone).format(new Date());
					
					DLFolder dlFolder = DLFolderUtil.addFolder(
						userId, groupId, parentFolderId, dlFolderName, 
						LanguageUtil.get(httpServletRequest, "offers-and-getaways"), serviceContext);
					
					fields = OfertasYEscapadasUtil.uploadFiles(
						journalArticleDDMFormReader, fields, parentFolderId, 
						dlFolder.getFolderId(), themeDisplay, serviceContext);
						
					content = journalContentUtil.getContent(ddmStructure, fields);	
					
					smallImageURL = DLFileEntryUtil.convertJsonToURL((String)fields.get("Slide1"));
					
					journalArticle = JournalUtils.addArticle(
							userId, groupId, timeZone, locale, serviceContext, ddmStructureKey, ddmTemplateKey, 
							titleMap, descriptionMap, friendlyURLMap, content, 
							displayDate, expirationDate, createDate, modifiedDate,
							layoutUuid, articleURL, smallImageURL, smallImageFile, status);
					
					// Once created, the folder is renamed to the new articleId, so later edits
					// find it by that name.
					if(Validator.isNotNull(journalArticle)) {
						DLFolder folder = DLFolderLocalServiceUtil.fetchFolder(
								groupId, parentFolderId, dlFolderName);
						folder.setName(journalArticle.getArticleId());
						DLFolderLocalServiceUtil.updateDLFolder(folder);
					}
				}
								
				// When no accommodation ids are sent, the article's existing links are left as
				// they are.
				if(Validator.isNotNull(accomodationEntriesIds) && !ArrayUtil.isEmpty(accomodationEntriesIds)) {
					
					AssetEntry assetEntry = AssetEntryLocalServiceUtil.fetchEntry(
							JournalArticle.class.getName(), journalArticle.getResourcePrimKey());
								
					if(Validator.isNotNull(assetEntry)) {
						
						long entryId1 = assetEntry.getEntryId();
						
						// All of the entry's links are removed first, so the submitted ids replace
						// the previous set. Each id is then linked as a related asset entry.
						AssetLinkLocalServiceUtil.deleteLinks(entryId1);
						
						for(long userAccomodationEntriesId : accomodationEntriesIds) {							
									
							AssetLinkLocalServiceUtil.addLink(
									userId, entryId1, 
									userAccomodationEntriesId,
									AssetLinkConstants.TYPE_RELATED, 0);
						}
					}
				}
				
				// On success the user returns to the current page; the redirect parameter is not
				// used here.
				String backURL = PortalUtil.getLayoutFullURL(themeDisplay);
								
				actionResponse.sendRedirect(backURL);								
			}
			catch(PortalException pe) {
				_log.error(pe);
				SessionErrors.add(actionRequest, pe.getClass());
				actionResponse.setRenderParameter("mvcPath", Objects.equals(ddmStructureId, offerDDMStructureId) ? "/common/offer.jsp" : "/common/getaway.jsp");
				PortalUtil.copyRequestParameters(actionRequest, actionResponse);
			}
		}
		else {
			// Each validation key is logged and added to SessionErrors. The form is shown again
			// the same way as after a PortalException.
			for(String error : errors) {
				_log.debug("Error: "+error);
				SessionErrors.add(actionRequest, error);	
			}
			String mvcPath = Objects.equals(ddmStructureId, offerDDMStructureId) ? "/common/offer.jsp" : "/common/getaway.jsp";
			actionResponse.setRenderParameter("mvcPath", mvcPath);
			PortalUtil.copyRequestParameters(actionRequest, actionResponse);
		}
	}
}
