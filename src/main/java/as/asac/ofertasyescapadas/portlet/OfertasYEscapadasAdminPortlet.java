/*
 * An admin portlet that manages web content articles built on two DDM structures, offer and
 * getaway, whose ids are read from the group-owned portlet preferences. Each action reads the
 * ThemeDisplay, request parameters and preferences, then works on articles of the scope group;
 * most actions end by redirecting. The reject, approval, expireArticle and delete actions first
 * call _checkAdmin, which throws PrincipalException unless the user holds a configured admin role
 * or passes OfertasYEscapadasUtil.isAdmin. editArticle validates the submitted fields, uploads
 * files into a folder per article, builds the content, then adds or updates the article and
 * replaces its asset links. The remaining actions rewrite article content, the owner_articles
 * expando of owners, or message-board comments; the class keeps no state beyond its logger.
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
import com.liferay.asset.kernel.model.AssetLink;
import com.liferay.asset.kernel.model.AssetLinkConstants;
import com.liferay.asset.kernel.service.AssetEntryLocalServiceUtil;
import com.liferay.asset.kernel.service.AssetLinkLocalServiceUtil;
import com.liferay.document.library.kernel.model.DLFolder;
import com.liferay.document.library.kernel.service.DLFolderLocalServiceUtil;
import com.liferay.dynamic.data.mapping.model.DDMStructure;
import com.liferay.dynamic.data.mapping.model.DDMTemplate;
import com.liferay.dynamic.data.mapping.service.DDMStructureLocalServiceUtil;
import com.liferay.expando.kernel.model.ExpandoBridge;
import com.liferay.journal.model.JournalArticle;
import com.liferay.journal.service.JournalArticleLocalServiceUtil;
import com.liferay.message.boards.model.MBMessage;
import com.liferay.message.boards.service.MBMessageLocalServiceUtil;
import com.liferay.petra.string.StringPool;
import com.liferay.portal.kernel.exception.PortalException;
import com.liferay.portal.kernel.language.LanguageUtil;
import com.liferay.portal.kernel.log.Log;
import com.liferay.portal.kernel.log.LogFactoryUtil;
import com.liferay.portal.kernel.model.Group;
import com.liferay.portal.kernel.model.Layout;
import com.liferay.portal.kernel.model.User;
import com.liferay.portal.kernel.portlet.bridges.mvc.MVCPortlet;
import com.liferay.portal.kernel.search.Indexer;
import com.liferay.portal.kernel.search.IndexerRegistryUtil;
import com.liferay.portal.kernel.security.auth.PrincipalException;
import com.liferay.portal.kernel.security.permission.PermissionChecker;
import com.liferay.portal.kernel.service.LayoutLocalServiceUtil;
import com.liferay.portal.kernel.service.ServiceContext;
import com.liferay.portal.kernel.service.ServiceContextFactory;
import com.liferay.portal.kernel.service.UserGroupRoleLocalServiceUtil;
import com.liferay.portal.kernel.service.UserLocalServiceUtil;
import com.liferay.portal.kernel.servlet.SessionErrors;
import com.liferay.portal.kernel.theme.ThemeDisplay;
import com.liferay.portal.kernel.upload.UploadPortletRequest;
import com.liferay.portal.kernel.util.ArrayUtil;
import com.liferay.portal.kernel.util.CalendarFactoryUtil;
import com.liferay.portal.kernel.util.DateFormatFactoryUtil;
import com.liferay.portal.kernel.util.DateUtil;
import com.liferay.portal.kernel.util.GetterUtil;
import com.liferay.portal.kernel.util.ListUtil;
import com.liferay.portal.kernel.util.LocalizationUtil;
import com.liferay.portal.kernel.util.ParamUtil;
import com.liferay.portal.kernel.util.PortalUtil;
import com.liferay.portal.kernel.util.StringUtil;
import com.liferay.portal.kernel.util.UnicodeProperties;
import com.liferay.portal.kernel.util.Validator;
import com.liferay.portal.kernel.util.WebKeys;
import com.liferay.portal.kernel.workflow.WorkflowConstants;

import java.io.File;
import java.text.Format;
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
 * Registers the class as a Portlet service. Because preferences are owned by the group and not
 * unique per layout, every page of a site shares one preference set. That shared set holds the
 * structure ids, role ids, folder id and mail settings that the actions read.
 */
@Component(
		immediate = true, 
		property = { 
				"com.liferay.portlet.add-default-resource=true",
				"com.liferay.portlet.display-category=category.hidden", 
				"com.liferay.portlet.header-portlet-css=/css/main.css",
				"com.liferay.portlet.header-portlet-javascript=/js/main.js",
				"com.liferay.portlet.css-class-wrapper=ofertas-y-escapadas-web", 
				"com.liferay.portlet.instanceable=false",
				"com.liferay.portlet.preferences-owned-by-group=true",
				"com.liferay.portlet.preferences-unique-per-layout=false", 
				"javax.portlet.display-name=Ofertas y escapadas",
				"javax.portlet.init-param.template-path=/",
				"javax.portlet.init-param.view-template=/admin/view.jsp",
				"javax.portlet.init-param.config-template=/config.jsp",
				"javax.portlet.name=as_asac_ofertasyescapadas_OfertasYEscapadasAdminPortlet",
				"javax.portlet.resource-bundle=content.Language", 
				"javax.portlet.security-role-ref=power-user,user" 
		}, 
		service = Portlet.class
)


public class OfertasYEscapadasAdminPortlet extends MVCPortlet {
	// The one static field, a shared logger. Most values are logged at debug or trace, so those
	// levels must be enabled to follow an action's path.
	private static Log _log = LogFactoryUtil.getLog(OfertasYEscapadasAdminPortlet.class);

	/**
	 * Actualiza el expando owner_articles de los usuarios propietarios con los artículos enlazados
	 */
	@ProcessAction(name = "setExpandoUsersOwnerArticles")
	public void setExpandoUsersOwnerArticles(ActionRequest actionRequest, ActionResponse actionResponse) throws Exception {

		_log.debug("setExpandoUsersOwnerArticles");

		// context
		ThemeDisplay themeDisplay = (ThemeDisplay) actionRequest.getAttribute(WebKeys.THEME_DISPLAY);
		String portletId = (String) actionRequest.getAttribute(WebKeys.PORTLET_ID);

		long scopeGroupId = themeDisplay.getScopeGroupId();
		long userId = themeDisplay.getUserId();
		Locale locale = themeDisplay.getLocale();
		String urlBase = themeDisplay.getPortalURL();
		HttpServletRequest httpServletRequest = PortalUtil.getHttpServletRequest(actionRequest);
		Indexer indexer = IndexerRegistryUtil.getIndexer(JournalArticle.class);

		// params
		String articleId = ParamUtil.getString(actionRequest, "articleId");

		// preferences
		PortletPreferences portletPreferences = actionRequest.getPreferences();
		// GetterUtil.getLong turns a blank preference into 0, and Validator.isNotNull treats a
		// long of 0 as unset. An unconfigured structure is therefore skipped below instead of
		// being looked up.
		long offerDDMStructureId = GetterUtil.getLong(portletPreferences.getValue("offerDDMStructureId", StringPool.BLANK));
		long getawayDDMStructureId = GetterUtil.getLong(portletPreferences.getValue("getawayDDMStructureId", StringPool.BLANK));


		// These are parallel arrays that grow only with the structures actually found. If just the
		// offer structure exists, each array ends with one element; if neither preference is set,
		// both stay empty.
		String[] ddmStructureKeys = new String[] { };
		long[] ddmStructureIds = new long[] { };

		if (Validator.isNotNull(offerDDMStructureId)) {
			// fetchDDMStructure returns null for an id with no structure behind it, so a stale
			// preference adds nothing to the arrays.
			DDMStructure offer = DDMStructureLocalServiceUtil.fetchDDMStructure(offerDDMStructureId);
			if (Validator.isNotNull(offer)) {
				ddmStructureKeys = ArrayUtil.append(ddmStructureKeys, offer.getStructureKey());
				ddmStructureIds = ArrayUtil.append(ddmStructureIds, offer.getStructureId());
			}
		}

		if (Validator.isNotNull(getawayDDMStructureId)) {
			DDMStructure getaway = DDMStructureLocalServiceUtil.fetchDDMStructure(getawayDDMStructureId);
			if (Validator.isNotNull(getaway)) {
				ddmStructureKeys = ArrayUtil.append(ddmStructureKeys, getaway.getStructureKey());
				ddmStructureIds = ArrayUtil.append(ddmStructureIds, getaway.getStructureId());
			}
		}

		_log.debug("ddmStructureKeys: " + StringUtil.merge(ddmStructureKeys));
		_log.debug("ddmStructureIds: " + StringUtil.merge(ddmStructureIds));

		// There are two modes. With an articleId parameter, only that article's owner is
		// recomputed. Without one, the owner of every article using the collected structure keys
		// is recomputed.
		if (Validator.isNotNull(articleId)) {

			// This looks up the latest version of the article in the scope group, or gets null if
			// no article has that id.
			JournalArticle journalArticle = JournalArticleLocalServiceUtil.fetchArticle(scopeGroupId, articleId);
			if (Validator.isNotNull(journalArticle)) {
				_log.trace("journalArticle: {articleId: " + journalArticle.getArticleId() + "}");

				String[] articleIds = { };

				// The expando is written on the article's owner, taken from the article, and not
				// on the user who triggered the action.
				User user = UserLocalServiceUtil.fetchUser(journalArticle.getUserId());

				if (Validator.isNotNull(user)) {
					ExpandoBridge expandoBridge = user.getExpandoBridge();

					_log.trace("user: {userId: " + user.getUserId() + "}");

					// The asset entry is found by the resource primary key, which is shared by all
					// versions of the article. Its links therefore do not depend on which version
					// was fetched.
					AssetEntry assetEntry = AssetEntryLocalServiceUtil.fetchEntry(JournalArticle.class.getName(), journalArticle.getResourcePrimKey());
					// getLinks returns links in which this entry appears on either side. That is
					// why the article's own id is filtered out a few lines down.
					List<AssetLink> assetLinks = AssetLinkLocalServiceUtil.getLinks(assetEntry.getEntryId());
					if (Validator.isNotNull(assetLinks)) {
						_log.trace("assetLinks: {size: " + assetLinks.size() + "}");

						// ListUtil.toString gathers the entryId1 property of each link into a
						// comma-separated string, which is split back into ids. A link that starts
						// at this article yields the article's own id and is skipped. Only links
						// whose first side is another entry contribute candidates.
						String[] entryIds = StringUtil.split(ListUtil.toString(assetLinks, "entryId1"));
						for (String entryId : entryIds) {
							if (!Objects.equals(entryId, String.valueOf(assetEntry.getEntryId()))) {

								AssetEntry assetEntryLink = AssetEntryLocalServiceUtil.fetchEntry(GetterUtil.getLong(entryId));

								if (Validator.isNotNull(assetEntryLink)) {

									// For a journal article asset entry, the class type id is the
									// article's DDM structure id. It is checked against both the
									// structure keys, compared as text, and the structure ids.
									long classTypeId = assetEntryLink.getClassTypeId();

									_log.trace("classTypeId: {classTypeId: " + classTypeId + "}");

									// solo artículos enlazados que no sean ofertas ni escapadas
									if (
											!ArrayUtil.contains(ddmStructureKeys, String.valueOf(classTypeId)) &&
											!ArrayUtil.contains(ddmStructureIds, classTypeId)
									) {
										// The linked entry's classPK is the linked article's
										// resource primary key, so fetchLatestArticle returns its
										// newest version.
										JournalArticle journalArticleLink = JournalArticleLocalServiceUtil.fetchLatestArticle(assetEntryLink.getClassPK());
										if (Validator.isNotNull(journalArticleLink)) {
											// This is a second filter on the linked article's own
											// structure id. It also drops linked articles whose
											// structure matches the offer or getaway preference
											// ids directly.
											if (!Objects.equals(journalArticleLink.getDDMStructure().getStructureId(), offerDDMStructureId) && !Objects.equals(journalArticleLink.getDDMStructure().getStructureId(), getawayDDMStructureId))
												articleIds = ArrayUtil.append(articleIds, journalArticleLink.getArticleId());
										}
									}
								}
							}
						}

						_log.trace("articleIds: {articleIds: " + StringUtil.merge(articleIds) + "}");

						// The expando is written only when at least one linked article qualified.
						// An owner with no qualifying links keeps whatever owner_articles value is
						// already stored.
						if (Validator.isNotNull(articleIds) && !ArrayUtil.isEmpty(articleIds)) {

							expandoBridge = user.getExpandoBridge();

							// The collected article ids and the attribute name owner_articles go
							// to OfertasYEscapadasUtil.setExpandoValue. The bridge's attributes
							// are then copied back onto the user, and updateUser persists them.
							OfertasYEscapadasUtil.setExpandoValue(expandoBridge, articleIds, "owner_articles");
							user.setExpandoBridgeAttributes(expandoBridge);
							UserLocalServiceUtil.updateUser(user);

							_log.debug("expando [UPDATE] {userId: " + user.getScreenName() + ", articleIds: " + StringUtil.merge(articleIds) + "}");
						}
					}
				}
			}

		} else {

			try {

				// Batch mode loads the articles of every structure key gathered above. The
				// processing below is the same as the single-article branch, repeated for each
				// owner.
				List<JournalArticle> journalArticles = JournalArticleLocalServiceUtil.getStructureArticles(ddmStructureKeys);
				for (JournalArticle journalArticle : journalArticles) {
					// The inner try keeps one failing article from stopping the rest of the loop.
					// The outer try covers the query itself. Both only log, so this action never
					// reports a failure to the caller.
					try {
						if (Validator.isNotNull(journalArticle)) {
							_log.trace("journalArticle: {articleId: " + journalArticle.getArticleId() + "}");

							String[] articleIds = { };

							User user = UserLocalServiceUtil.fetchUser(journalArticle.getUserId());
							if (Validator.isNotNull(user)) {
								_log.trace("user: {userId: " + user.getUserId() + "}");

								AssetEntry assetEntry = AssetEntryLocalServiceUtil.fetchEntry(JournalArticle.class.getName(), journalArticle.getResourcePrimKey());
								List<AssetLink> assetLinks = AssetLinkLocalServiceUtil.getLinks(assetEntry.getEntryId());
								if (Validator.isNotNull(assetLinks)) {
									_log.trace("assetLinks: {size: " + assetLinks.size() + "}");

									String[] entryIds = StringUtil.split(ListUtil.toString(assetLinks, "entryId1"));
									for (String entryId : entryIds) {
										if (!Objects.equals(entryId, String.valueOf(assetEntry.getEntryId()))) {

											AssetEntry assetEntryLink = AssetEntryLocalServiceUtil.fetchEntry(GetterUtil.getLong(entryId));
											if (Validator.isNotNull(assetEntryLink)) {

												long classTypeId = assetEntryLink.getClassTypeId();
												if (
														!ArrayUtil.contains(ddmStructureKeys, String.valueOf(classTypeId)) &&
														!ArrayUtil.contains(ddmStructureIds, classTypeId)
												) {
													JournalArticle journalArticleLink = JournalArticleLocalServiceUtil.fetchLatestArticle(assetEntryLink.getClassPK());
													if (Validator.isNotNull(journalArticleLink)) {
														if (!Objects.equals(journalArticleLink.getDDMStructure().getStructureId(), offerDDMStructureId) && !Objects.equals(journalArticleLink.getDDMStructure().getStructureId(), getawayDDMStructureId))
															articleIds = ArrayUtil.append(articleIds, journalArticleLink.getArticleId());
													}
												}
											}
										}
									}

									_log.trace("articleIds: {articleIds: " + StringUtil.merge(articleIds) + "}");

									if (Validator.isNotNull(articleIds) && !ArrayUtil.isEmpty(articleIds)) {

										ExpandoBridge expandoBridge = user.getExpandoBridge();

										OfertasYEscapadasUtil.setExpandoValue(expandoBridge, articleIds, "owner_articles");
										user.setExpandoBridgeAttributes(expandoBridge);

										UserLocalServiceUtil.updateUser(user);

										_log.debug("expando [UPDATE] {userId: " + user.getScreenName() + ", articleIds: " + StringUtil.merge(articleIds) + "}");
									}
								}
							}
						}
					} catch (Exception e) {
						_log.error(e);
					}
				}
			} catch (Exception e) {
				_log.error(e);
			}
		}
	}
	

	/**
	 * Actualiza el contenido de los artículos al formato esperado
	 */
	@ProcessAction(name = "updateJournalArticlesContent")
	public void updateJournalArticlesContent(ActionRequest actionRequest, ActionResponse actionResponse) throws Exception {

		_log.debug("updateJournalArticlesContent");

		// context
		ThemeDisplay themeDisplay = (ThemeDisplay) actionRequest.getAttribute(WebKeys.THEME_DISPLAY);
		String portletId = (String) actionRequest.getAttribute(WebKeys.PORTLET_ID);

		long scopeGroupId = themeDisplay.getScopeGroupId();
		long userId = themeDisplay.getUserId();
		Locale locale = themeDisplay.getLocale();
		String urlBase = themeDisplay.getPortalURL();
		HttpServletRequest httpServletRequest = PortalUtil.getHttpServletRequest(actionRequest);
		Indexer indexer = IndexerRegistryUtil.getIndexer(JournalArticle.class);

		// params
		String articleId = ParamUtil.getString(actionRequest, "articleId");

		// preferences
		PortletPreferences portletPreferences = actionRequest.getPreferences();
		long offerDDMStructureId = GetterUtil.getLong(portletPreferences.getValue("offerDDMStructureId", StringPool.BLANK));
		long getawayDDMStructureId = GetterUtil.getLong(portletPreferences.getValue("getawayDDMStructureId", StringPool.BLANK));


		// There are two modes. With an articleId parameter, only that article is rewritten;
		// otherwise every article of the configured offer and getaway structures is rewritten.
		if (Validator.isNotNull(articleId)) {

			JournalArticle journalArticle = JournalArticleLocalServiceUtil.fetchArticle(scopeGroupId, articleId);
			if (Validator.isNotNull(journalArticle)) {

				String content = journalArticle.getContent();
				// The stored content string is passed through
				// OfertasYEscapadasUtil.correctionJournalArticleContent, and the result is written
				// back unchanged otherwise.
				content = OfertasYEscapadasUtil.correctionJournalArticleContent(content);
				
				// updateContent stores the new content into the existing version instead of
				// creating a new one. The returned article is reindexed so that search reflects
				// the rewritten content.
				journalArticle = JournalArticleLocalServiceUtil.updateContent(journalArticle.getGroupId(), articleId, journalArticle.getVersion(), content);
				indexer.reindex(journalArticle);
			}

		} else {

			try {
				
				// Only structure keys are collected here, because getStructureArticles selects by
				// key. An unset preference or a missing structure simply contributes no key.
				String[] ddmStructureKeys = new String[] { };

				if (Validator.isNotNull(offerDDMStructureId)) {
					DDMStructure offer = DDMStructureLocalServiceUtil.fetchDDMStructure(offerDDMStructureId);
					if (Validator.isNotNull(offer)) {
						ddmStructureKeys = ArrayUtil.append(ddmStructureKeys, offer.getStructureKey());
					}
				}

				if (Validator.isNotNull(getawayDDMStructureId)) {
					DDMStructure getaway = DDMStructureLocalServiceUtil.fetchDDMStructure(getawayDDMStructureId);
					if (Validator.isNotNull(getaway)) {
						ddmStructureKeys = ArrayUtil.append(ddmStructureKeys, getaway.getStructureKey());
					}
				}

				List<JournalArticle> journalArticles = JournalArticleLocalServiceUtil.getStructureArticles(ddmStructureKeys);
				for (JournalArticle journalArticle : journalArticles) {
					// Each article is updated in its own try, so an article whose content cannot
					// be rewritten is logged and the loop continues.
					try {

						String content = journalArticle.getContent();
						content = OfertasYEscapadasUtil.correctionJournalArticleContent(content);

						journalArticle = JournalArticleLocalServiceUtil.updateContent(journalArticle.getGroupId(), journalArticle.getArticleId(), journalArticle.getVersion(), content);
						indexer.reindex(journalArticle);
					} catch (Exception e) {
						_log.error(e);
					}
				}
			} catch (Exception e) {
				_log.error(e);
			}
		}
	}


	/**
	 * Rechaza un artículo
	 */
	@ProcessAction(name = "reject")
	public void reject(ActionRequest actionRequest, ActionResponse actionResponse) throws Exception {

		_log.debug("reject");

		// The permission check runs before anything is read. A non-admin gets a PrincipalException
		// and is neither redirected nor sees any article change.
		_checkAdmin(actionRequest);

		// context
		ThemeDisplay themeDisplay = (ThemeDisplay) actionRequest.getAttribute(WebKeys.THEME_DISPLAY);
		String portletId = (String) actionRequest.getAttribute(WebKeys.PORTLET_ID);

		long groupId = themeDisplay.getScopeGroupId();
		long userId = themeDisplay.getUserId();
		Locale locale = themeDisplay.getLocale();
		String urlBase = themeDisplay.getPortalURL();
		HttpServletRequest httpServletRequest = PortalUtil.getHttpServletRequest(actionRequest);

		// params
		String articleId = ParamUtil.getString(actionRequest, "articleId");
		String structureId = ParamUtil.getString(actionRequest, "structureId");
		// The redirect falls back to the full URL of the current page when the parameter is
		// absent.
		String redirect = ParamUtil.getString(actionRequest, "redirect", PortalUtil.getLayoutFullURL(themeDisplay));
		String comments = ParamUtil.getString(actionRequest, "comments");
		
		// preferences
		PortletPreferences preferences = actionRequest.getPreferences();
		String tagPendingApproved = preferences.getValue("tagPendingApproved", StringPool.BLANK);
		String tagApproved = preferences.getValue("tagApproved", StringPool.BLANK);
		String bodyAdmin = preferences.getValue("bodyAdmin", StringPool.BLANK);

		if(_log.isDebugEnabled()) {
			_log.debug("articleId: " + articleId);
			_log.debug("groupId: " + groupId);
			_log.debug("comments: " + comments);
		}
		
		JournalArticle journalArticle = JournalArticleLocalServiceUtil.fetchArticle(groupId, articleId);
		if (Validator.isNotNull(journalArticle)) {
			_log.debug("Artículo encontrado");

			// Rejection moves the article back to draft by setting the status on the model and
			// saving it directly, without any workflow step.
			journalArticle.setStatus(WorkflowConstants.STATUS_DRAFT);
			JournalArticleLocalServiceUtil.updateJournalArticle(journalArticle);
			
			// Every comment on the article, in any workflow status, is deleted. The messages are
			// keyed by the article's resource primary key, so comments of all versions go.
			List<MBMessage> messages = MBMessageLocalServiceUtil.getMessages(JournalArticle.class.getName(), journalArticle.getResourcePrimKey(), WorkflowConstants.STATUS_ANY);
			for (MBMessage message : messages) {
				MBMessageLocalServiceUtil.deleteMessage(message.getMessageId());
			}

			// The bodyAdmin preference works as the switch for notifications: when it is blank, no
			// mail is sent. Otherwise the owner's id goes in both user positions of mailSend,
			// together with the role string client, the reject subject and body keys, and the
			// admin's comments.
			if (Validator.isNotNull(bodyAdmin)) {

				final String subject = "mail-subject-reject";
				final String key = "mail-content-client-reject";

				OfertasYEscapadasUtil.mailSend(journalArticle, journalArticle.getUserId(), journalArticle.getUserId(), "client", preferences, urlBase, locale, subject, key, comments, httpServletRequest);
			}

		} else {
			_log.debug("Artículo no encontrado");
		}

		// The redirect happens whether or not the article was found, so a wrong articleId only
		// shows up in the debug log.
		actionResponse.sendRedirect(redirect);
	}

	/**
	 * Aprueba un artículo para ser publicado
	 */
	@ProcessAction(name = "approval")
	public void approval(ActionRequest actionRequest, ActionResponse actionResponse) throws Exception {

		_log.debug("approval");

		_checkAdmin(actionRequest);

		// context
		ThemeDisplay themeDisplay = (ThemeDisplay) actionRequest.getAttribute(WebKeys.THEME_DISPLAY);
		String portletId = (String) actionRequest.getAttribute(WebKeys.PORTLET_ID);

		long groupId = themeDisplay.getScopeGroupId();
		long userId = themeDisplay.getUserId();
		Locale locale = themeDisplay.getLocale();
		String urlBase = themeDisplay.getPortalURL();
		HttpServletRequest httpServletRequest = PortalUtil.getHttpServletRequest(actionRequest);
		
		// params
		String articleId = ParamUtil.getString(actionRequest, "articleId");
		String redirect = ParamUtil.getString(actionRequest, "redirect", PortalUtil.getLayoutFullURL(themeDisplay));
		String comments = ParamUtil.getString(actionRequest, "comments");

		// preferences
		PortletPreferences preferences = actionRequest.getPreferences();
		String bodyAdmin = preferences.getValue("bodyAdmin", StringPool.BLANK);

		_log.debug("articleId: " + articleId);
		_log.debug("groupId: " + groupId);

		JournalArticle journalArticle = JournalArticleLocalServiceUtil.fetchArticle(groupId, articleId);
		if (Validator.isNotNull(journalArticle)) {

			if (_log.isDebugEnabled()) {
				_log.debug("ExpirationDate: " + journalArticle.getExpirationDate());
				_log.debug("new Date(): " + DateUtil.newDate());
				_log.debug("DateUtil.compareTo(): " + DateUtil.compareTo(journalArticle.getExpirationDate(), new Date()));
			}

			// ajusta el status
			if (DateUtil.compareTo(journalArticle.getExpirationDate(), DateUtil.newDate()) > 0) {
				journalArticle.setStatus(WorkflowConstants.STATUS_APPROVED);
				JournalArticleLocalServiceUtil.updateJournalArticle(journalArticle);
			} else {
				journalArticle.setStatus(WorkflowConstants.STATUS_EXPIRED);
				JournalArticleLocalServiceUtil.updateJournalArticle(journalArticle);
			}

			// As in reject, the approval mail goes to the article owner only when bodyAdmin is
			// set.
			if (Validator.isNotNull(bodyAdmin)) {

				final String subject = "mail-subject-approval";
				final String key = "mail-content-client-approval";

				OfertasYEscapadasUtil.mailSend(journalArticle, journalArticle.getUserId(), journalArticle.getUserId(), "client", preferences, urlBase, locale, subject, key, comments, httpServletRequest);
			}

		} else {
			_log.debug("Artículo no encontrado");
		}
		actionResponse.sendRedirect(redirect);
	}

	@ProcessAction(name = "expireArticle")
	public void expireArticle(ActionRequest actionRequest, ActionResponse actionResponse) throws Exception {

		_log.debug("expireArticle");

		_checkAdmin(actionRequest);

		// context
		ThemeDisplay themeDisplay = (ThemeDisplay) actionRequest.getAttribute(WebKeys.THEME_DISPLAY);
		long groupId = themeDisplay.getScopeGroupId();
		long userId = themeDisplay.getUserId();
		Locale locale = themeDisplay.getLocale();

		// params
		String articleId = ParamUtil.getString(actionRequest, "articleId");
		String redirect = ParamUtil.getString(actionRequest, "redirect", PortalUtil.getLayoutFullURL(themeDisplay));

		_log.debug("articleId: " + articleId);
		_log.debug("groupId: " + groupId);

		JournalArticle journalArticle = JournalArticleLocalServiceUtil.fetchArticle(groupId, articleId);
		if (Validator.isNotNull(journalArticle)) {
			_log.debug("Artículo encontrado");

			// Expiring only changes the status. Comments stay, and no mail is sent.
			journalArticle.setStatus(WorkflowConstants.STATUS_EXPIRED);
			JournalArticleLocalServiceUtil.updateJournalArticle(journalArticle);
		} else {
			_log.debug("Artículo no encontrado");
		}
		actionResponse.sendRedirect(redirect);
	}

	@ProcessAction(name = "delete")
	public void delete(ActionRequest actionRequest, ActionResponse actionResponse) throws Exception {
		_checkAdmin(actionRequest);

		ThemeDisplay themeDisplay = (ThemeDisplay) actionRequest.getAttribute(WebKeys.THEME_DISPLAY);

		long groupId = themeDisplay.getScopeGroupId();
		long companyId = themeDisplay.getCompanyId();
		long userId = themeDisplay.getUserId();
		Locale locale = actionRequest.getLocale();
		TimeZone tz = themeDisplay.getTimeZone();
		Format dateFormatDate = DateFormatFactoryUtil.getDate(locale, tz);

		UploadPortletRequest uploadRequest = PortalUtil.getUploadPortletRequest(actionRequest);
		HttpServletRequest httpServletRequest = PortalUtil.getHttpServletRequest(actionRequest);

		String articleId = ParamUtil.getString(actionRequest, "articleId");
		// Unlike reject and approval, this redirect parameter has no fallback page.
		String redirect = ParamUtil.getString(actionRequest, "redirect");

		_log.debug("articleId: " + articleId);
		_log.debug("groupId: " + groupId);

		JournalArticle journalArticle = JournalArticleLocalServiceUtil.fetchArticle(groupId, articleId);
		if (Validator.isNotNull(journalArticle)) {
			_log.debug("Artículo encontrado");

			// Comments are removed before the article, while its resource primary key can still be
			// used to find them.
			List<MBMessage> messages = MBMessageLocalServiceUtil.getMessages(JournalArticle.class.getName(), journalArticle.getResourcePrimKey(), WorkflowConstants.STATUS_ANY);
			for (MBMessage message : messages) {
				MBMessageLocalServiceUtil.deleteMessage(message.getMessageId());
			}

			ServiceContext serviceContext = ServiceContextFactory.getInstance(JournalArticle.class.getName(), actionRequest);

			// This overload removes the article in all its versions, using a ServiceContext built
			// from the request.
			JournalArticleLocalServiceUtil.deleteArticle(groupId, articleId, serviceContext);
			
		} else {
			_log.debug("Artículo no encontrado");
		}
		
		actionResponse.sendRedirect(redirect);

	}

	@ProcessAction(name = "editArticle")
	public void editArticle(ActionRequest actionRequest, ActionResponse actionResponse) throws Exception {
		
		ThemeDisplay themeDisplay = (ThemeDisplay) actionRequest.getAttribute(WebKeys.THEME_DISPLAY);

		long groupId = themeDisplay.getScopeGroupId();
		long companyId = themeDisplay.getCompanyId();
		Locale locale = actionRequest.getLocale();
		TimeZone tz = themeDisplay.getTimeZone();
		Format dateFormatDate = DateFormatFactoryUtil.getDate(locale, tz);

		UploadPortletRequest uploadRequest = PortalUtil.getUploadPortletRequest(actionRequest);
		HttpServletRequest httpServletRequest = PortalUtil.getHttpServletRequest(actionRequest);

		PermissionChecker permissionChecker = themeDisplay.getPermissionChecker();

		PortletPreferences preferences = actionRequest.getPreferences();
		long offerDDMStructureId = GetterUtil.getLong(preferences.getValue("offerDDMStructureId", StringPool.BLANK));
		long getawayDDMStructureId = GetterUtil.getLong(preferences.getValue("getawayDDMStructureId", StringPool.BLANK));

		long parentFolderId = GetterUtil.getLong(preferences.getValue("parentFolderId", StringPool.BLANK));
		long[] adminRoleIds = GetterUtil.getLongValues(StringUtil.split(preferences.getValue("adminRoleIds", StringPool.BLANK)));
		long tourOperatorRoleId = GetterUtil.getLong(preferences.getValue("tourOperatorRoleId", StringPool.BLANK));
		long enterpriseRoleId = GetterUtil.getLong(preferences.getValue("enterpriseRoleId", StringPool.BLANK));

		long currentUserId = themeDisplay.getUserId();
		// A user counts as admin when holding one of the configured admin roles in the scope
		// group, or when OfertasYEscapadasUtil.isAdmin accepts the permission checker.
		boolean isAdmin = OfertasYEscapadasUtil.userHasSomeRoleIds(adminRoleIds, currentUserId, groupId) || OfertasYEscapadasUtil.isAdmin(permissionChecker, companyId, groupId);
		// Admins may act on behalf of another user through the userId parameter, which defaults to
		// themselves. Everyone else always acts as the current user, whatever is submitted.
		long userId = (isAdmin) ? ParamUtil.getLong(actionRequest, "userId", currentUserId) : currentUserId;
		// The submitted structure id decides whether the form is an offer or a getaway. It also
		// selects the form page that is shown again on errors.
		long ddmStructureId = ParamUtil.getLong(actionRequest, "ddmStructureId");
		String articleId = ParamUtil.getString(actionRequest, "articleId");
		String redirect = ParamUtil.getString(actionRequest, "redirect");

		Date displayDate = OfertasYEscapadasUtil.getDate(uploadRequest, "displayDate", true, tz);
		Date expirationDate = OfertasYEscapadasUtil.getDate(uploadRequest, "expirationDate", true, tz);

		// These are the asset entry ids that the article will be linked to after saving.
		long[] accomodationEntriesIds = ParamUtil.getLongValues(uploadRequest, "accomodationEntriesIds");

		if(_log.isDebugEnabled()) {
			_log.debug("articleId: " + articleId);
			_log.debug("redirect: " + redirect);
			
			_log.debug("displayDate: " + displayDate);
			_log.debug("expirationDate: " + expirationDate);
			
			_log.debug("accomodationEntriesIds: " + StringUtil.merge(accomodationEntriesIds));

		}

		// Working values for the article. articleURL stays blank and smallImageFile stays null on
		// every path. createDate and modifiedDate are used only when a new article is added.
		String title = StringPool.BLANK;
		String description =StringPool.BLANK;
		String content =StringPool.BLANK;
		Date createDate = new Date();
		Date modifiedDate = new Date();
		String layoutUuid =StringPool.BLANK;
		String smallImageURL =StringPool.BLANK;
		File smallImageFile = null;
		String articleURL =StringPool.BLANK;
		
        // The structure must exist and must have at least one template. The first template
        // returned is the one used for new articles.
        DDMStructure ddmStructure = DDMStructureLocalServiceUtil.fetchDDMStructure(ddmStructureId);
        String ddmStructureKey = ddmStructure.getStructureKey();

        DDMTemplate template = ddmStructure.getTemplates().get(0);
        String ddmTemplateKey = template.getTemplateKey();

        // One ServiceContext is shared by the folder creation, the file uploads and the article
        // add or update.
        ServiceContext serviceContext = ServiceContextFactory.getInstance(JournalArticle.class.getName(), actionRequest);

        JournalContentUtil journalContentUtil = new JournalContentUtil();
        
        JournalArticleDDMStructureReader journalArticleDDMFormReader = new JournalArticleDDMStructureReader(ddmStructure, null);

		// The enterprise-role check applies to the target userId, not necessarily the current
		// user. It is skipped, and counts as false, when no enterprise role is configured.
		boolean userHasEmpresario = (Validator.isNotNull(enterpriseRoleId)) ? UserGroupRoleLocalServiceUtil.hasUserGroupRole(userId, groupId, enterpriseRoleId) : false;
		// This is the starting status: approved for admins, draft for others. The edit branch
		// below may still raise it to approved or override it to expired.
		int status = (isAdmin) ? WorkflowConstants.STATUS_APPROVED : WorkflowConstants.STATUS_DRAFT;

		Calendar nowCalendar = CalendarFactoryUtil.getCalendar(tz, themeDisplay.getLocale());
		Date nowDate = nowCalendar.getTime();
		
		// The submitted values are gathered into a map keyed by structure field name. Later steps
		// read Nombre, InformacionDescripcion and Slide1 from it.
		Map<String, Object> fields = OfertasYEscapadasUtil.buildFieldsMap(journalArticleDDMFormReader, uploadRequest, tz);

		// página de visualización configurada para la estructura
		Group group = themeDisplay.getScopeGroup();
		UnicodeProperties typeSettings = group.getTypeSettingsProperties();
		// The display page is stored on the group as a type-setting named after the structure key
		// followed by [displayPagePlid]. Its plid is turned into a layout uuid, which stays blank
		// when the setting or the layout is missing.
		String plid = typeSettings.getProperty(ddmStructure.getStructureKey() + "[displayPagePlid]");
		
		if (Validator.isNotNull(plid)) {
		    Layout layout = LayoutLocalServiceUtil.fetchLayout(GetterUtil.getLong(plid));
		    if (Validator.isNotNull(layout)) {
		        layoutUuid = layout.getUuid();
		    }
		}
		
		// The validator returns a list of error keys. An empty list is the only way to reach the
		// save path.
		List<String> errors = FieldsValidator.validate(
		    ddmStructure,
		    journalArticleDDMFormReader,
		    fields,
		    displayDate,
		    expirationDate,
		    userHasEmpresario,
		    accomodationEntriesIds,
		    preferences,
		    tz,
		    locale
		);
		
		if (errors.isEmpty()) {
			try {
				title = (String) fields.get("Nombre");
				description = (String) fields.get("InformacionDescripcion");

				// The title and description fields are parsed as localized values into per-locale
				// maps. The friendly URL map is left empty.
				Map<Locale, String> titleMap = LocalizationUtil.getLocalizationMap(title);
				Map<Locale, String> descriptionMap = LocalizationUtil.getLocalizationMap(description);
				Map<Locale, String> friendlyURLMap = new HashMap<>();

				_log.debug(content);

				// A blank articleId means a new article is created; otherwise the existing article
				// is edited.
				JournalArticle journalArticle = (Validator.isNotNull(articleId)) ? JournalArticleLocalServiceUtil.fetchArticle(groupId, articleId) : null;
				if (Validator.isNotNull(journalArticle)) {

					// solo los administradores editan artículos de otros usuarios
					if (!isAdmin && (journalArticle.getUserId() != userId)) {
						throw new PrincipalException();
					}

					String dlFolderName = journalArticle.getArticleId();
					// Files of an existing article live in a folder named after its article id
					// under the configured parent folder. When that folder is missing, no files
					// are uploaded and the field values are kept as submitted.
					DLFolder dlFolder = DLFolderLocalServiceUtil.fetchFolder(groupId, parentFolderId, dlFolderName);
					if (Validator.isNotNull(dlFolder)) {
						fields = OfertasYEscapadasUtil.uploadFiles(journalArticleDDMFormReader, fields, parentFolderId, dlFolder.getFolderId(), themeDisplay, serviceContext);
					}

					// crea el content
					content = journalContentUtil.getContent(ddmStructure, fields);

					// The small image URL comes from the JSON value of the Slide1 field.
					smallImageURL = DLFileEntryUtil.convertJsonToURL((String) fields.get("Slide1"));
					
					// Cuando se edita y el artículo ya estaba aprobado, no se cambia el estado
					if (journalArticle.isApproved()) status = WorkflowConstants.STATUS_APPROVED;
					
					// The expiration check runs last, so it wins over approval. With an expiration
					// date one hour ago, compareTo is negative and the article is saved as
					// expired.
					if (DateUtil.compareTo(expirationDate, nowDate) < 0) {
						status = WorkflowConstants.STATUS_EXPIRED;
					}
					
					journalArticle = JournalUtils.updateArticle(userId, groupId, tz, locale, locale, serviceContext, journalArticle, titleMap, descriptionMap, friendlyURLMap, content, displayDate, expirationDate, layoutUuid, articleURL, smallImageURL, smallImageFile, status);

				} else {

					// A new article has no id yet, so files go into a temporary folder. Its name
					// is the user id, an underscore, then the current time as
					// day-month-year-hourminutesecond in the user's time zone; for user 42 the
					// name starts with 42_.
					String dlFolderName = userId + "_" + DateFormatFactoryUtil.getSimpleDateFormat("dd-MM-yyyy-HHmmss", locale, tz).format(new Date());
					DLFolder dlFolder = DLFolderUtil.addFolder(userId, groupId, parentFolderId, dlFolderName, LanguageUtil.get(httpServletRequest, "offers-and-getaways"), serviceContext);

					fields = OfertasYEscapadasUtil.uploadFiles(journalArticleDDMFormReader, fields, parentFolderId, dlFolder.getFolderId(), themeDisplay, serviceContext);
					
					// crea el content
					content = journalContentUtil.getContent(ddmStructure, fields);
					smallImageURL = DLFileEntryUtil.convertJsonToURL((String) fields.get("Slide1"));

					// The new article uses the structure key and the first template key found
					// above. It also uses the create and modified dates set to now.
					journalArticle = JournalUtils.addArticle(userId, groupId, tz, locale, serviceContext, ddmStructureKey, ddmTemplateKey, titleMap, descriptionMap, friendlyURLMap, content, displayDate, expirationDate, createDate, modifiedDate, layoutUuid, articleURL, smallImageURL, smallImageFile, status);

					// renombra la carpeta con el articleId del nuevo artículo
					if (Validator.isNotNull(journalArticle)) {
					    // The temporary folder is renamed to the new article id. This is what lets
					    // a later edit find the files by article id.
					    DLFolder folder = DLFolderLocalServiceUtil.fetchFolder(groupId, parentFolderId, dlFolderName);
					    folder.setName(journalArticle.getArticleId());
					    DLFolderLocalServiceUtil.updateDLFolder(folder);
					}

				}

				// Links are replaced only when accommodation ids were submitted. An empty
				// submission leaves the article's existing links unchanged.
				if (Validator.isNotNull(accomodationEntriesIds) && !ArrayUtil.isEmpty(accomodationEntriesIds)) {
					AssetEntry assetEntry = AssetEntryLocalServiceUtil.fetchEntry(JournalArticle.class.getName(), journalArticle.getResourcePrimKey());
					if (Validator.isNotNull(assetEntry)) {
						long entryId1 = assetEntry.getEntryId();
						
						// All links of the article's entry are dropped first. Each accommodation
						// is then added back as a related link with the article as the first side
						// and weight 0.
						AssetLinkLocalServiceUtil.deleteLinks(entryId1);
						for (long userAccomodationEntriesId : accomodationEntriesIds) {
							AssetLinkLocalServiceUtil.addLink(userId, entryId1, userAccomodationEntriesId, AssetLinkConstants.TYPE_RELATED, 0);
						}
					}
				}
				// On success the user goes back to the current page, and the redirect parameter is
				// not used.
				String backURL = PortalUtil.getLayoutFullURL(themeDisplay);
				
				actionResponse.sendRedirect(backURL);

			} catch (PortalException e) {
				_log.error(e);
				SessionErrors.add(actionRequest, e.getClass());
				actionResponse.setRenderParameter("mvcPath", (Objects.equals(ddmStructureId, offerDDMStructureId)) ? "/common/offer.jsp" : "/common/getaway.jsp");
				PortalUtil.copyRequestParameters(actionRequest, actionResponse);
			}

		} else {
			// Each validation error key becomes a session error. The matching form is re-rendered
			// with the request parameters so the user's input is kept.
			for (String error : errors) {
				_log.debug("Error: " + error);
				SessionErrors.add(actionRequest, error);
			}
			String mvcPath = (Objects.equals(ddmStructureId, offerDDMStructureId)) ? "/common/offer.jsp" : "/common/getaway.jsp";
			actionResponse.setRenderParameter("mvcPath", mvcPath);
			PortalUtil.copyRequestParameters(actionRequest, actionResponse);
		}
	}

	@ProcessAction(name = "deleteMessageAndComment")
	public void deleteMessageAndComment(ActionRequest actionRequest, ActionResponse actionResponse) throws Exception {
		
		_log.debug("deleteMessageAndComment");

		ThemeDisplay themeDisplay = (ThemeDisplay) actionRequest.getAttribute(WebKeys.THEME_DISPLAY);

		long userId = themeDisplay.getUserId();
		long groupId = themeDisplay.getScopeGroupId();
		Locale locale = themeDisplay.getLocale();
		HttpServletRequest httpServletRequest = PortalUtil.getHttpServletRequest(actionRequest);

		long messageId = ParamUtil.getLong(actionRequest, "messageId");
		String articleId = ParamUtil.getString(actionRequest, "articleId");
		String comments = ParamUtil.getString(actionRequest, "comments");
		String redirect = ParamUtil.getString(actionRequest, "redirect");
		String urlBase = themeDisplay.getPortalURL();
		
		// preferences
		PortletPreferences preferences = actionRequest.getPreferences();
		String bodyAdmin = preferences.getValue("bodyAdmin", StringPool.BLANK);

		if(_log.isDebugEnabled()) {
			_log.debug("messageId: " + messageId);
			_log.debug("articleId: " + articleId);
			_log.debug("comments: " + comments);

			_log.debug("articleId: " + articleId);
			_log.debug("redirect: " + redirect);
		}

		try {

			// A missing article does not stop the deletion of the message; it only prevents the
			// notification mail.
			JournalArticle journalArticle = JournalArticleLocalServiceUtil.fetchArticle(groupId, articleId);
			
			MBMessageLocalServiceUtil.deleteMessage(messageId);

			_log.debug("bodyAdmin: " + bodyAdmin);
			// The mail goes to the article owner only when the article exists, bodyAdmin is set
			// and comments were entered.
			if (Validator.isNotNull(journalArticle) && Validator.isNotNull(bodyAdmin) && Validator.isNotNull(comments)) {

				long articleUserId = journalArticle.getUserId();

				final String subject = "mail-subject-comments";
				final String key = "mail-content-client-coments";

				_log.debug("sendMail: ");
				OfertasYEscapadasUtil.mailSend(journalArticle, articleUserId, articleUserId, "client", preferences, urlBase, locale, subject, key, comments, httpServletRequest);

			}

		} catch (PortalException e) {
			_log.error(e);
		}

		actionResponse.sendRedirect(redirect);
	}

	@ProcessAction(name = "deleteMessage")
	public void deleteMessage(ActionRequest actionRequest, ActionResponse actionResponse) throws Exception {
		ThemeDisplay themeDisplay = (ThemeDisplay) actionRequest.getAttribute(WebKeys.THEME_DISPLAY);

		long userId = themeDisplay.getUserId();
		long groupId = themeDisplay.getScopeGroupId();
		Locale locale = themeDisplay.getLocale();
		HttpServletRequest httpServletRequest = PortalUtil.getHttpServletRequest(actionRequest);

		long messageId = ParamUtil.getLong(actionRequest, "messageId");
		String articleId = ParamUtil.getString(actionRequest, "articleId");
		long articleUserId = ParamUtil.getLong(actionRequest, "articleUserId");
		String comments = ParamUtil.getString(actionRequest, "comments");
		String redirect = ParamUtil.getString(actionRequest, "redirect");
		String urlBase = themeDisplay.getPortalURL();
		
		// preferences
		PortletPreferences preferences = actionRequest.getPreferences();
		String bodyAdmin = preferences.getValue("bodyAdmin", StringPool.BLANK);

		if(_log.isDebugEnabled()) {
			_log.debug("messageId: " + messageId);
			_log.debug("articleId: " + articleId);
			_log.debug("comments: " + comments);

			_log.debug("articleId: " + articleId);
			_log.debug("redirect: " + redirect);
		}

		try {

			// comprueba que el artículo existe antes de borrar el mensaje
			JournalArticle journalArticle = JournalArticleLocalServiceUtil.getArticle(groupId, articleId);
			
			MBMessageLocalServiceUtil.deleteMessage(messageId);

		} catch (PortalException e) {
			_log.error(e);
		}

		actionResponse.sendRedirect(redirect);
	}	

	/**
	 * Solo los administradores aprueban, rechazan, caducan y borran artículos
	 */
	private void _checkAdmin(ActionRequest actionRequest) throws PrincipalException {
		ThemeDisplay themeDisplay = (ThemeDisplay) actionRequest.getAttribute(WebKeys.THEME_DISPLAY);

		long groupId = themeDisplay.getScopeGroupId();
		// The preference holds comma-separated role ids; a blank value gives an empty array.
		long[] adminRoleIds = GetterUtil.getLongValues(StringUtil.split(actionRequest.getPreferences().getValue("adminRoleIds", StringPool.BLANK)));

		// Passing either test is enough. The exception is thrown only when the user has none of
		// the configured roles and isAdmin also rejects them.
		if (!OfertasYEscapadasUtil.userHasSomeRoleIds(adminRoleIds, themeDisplay.getUserId(), groupId) && !OfertasYEscapadasUtil.isAdmin(themeDisplay.getPermissionChecker(), themeDisplay.getCompanyId(), groupId)) {
			throw new PrincipalException();
		}
	}
}
