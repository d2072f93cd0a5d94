/*
 * Static helpers for a portlet that edits web content articles built on dynamic data mapping
 * structures. A typical save path calls buildFieldsMap to read one value per structure field from
 * an upload request, then uploadFiles to store uploaded files in the document library and swap
 * each File for a JSON reference in the same map. Other helpers list article ids by structure,
 * rewrite article XML, render and send a template-based mail, choose an edit JSP, and check admin
 * or role membership. The only shared state is the static logger; most methods log failures and
 * return a fallback value instead of throwing.
 */
package as.asac.ofertasyescapadas.util;

import as.asac.ofertasyescapadas.comparators.JournalArticleOrderByTitle;
import as.asac.ofertasyescapadas.models.JournalArticleDDMFormField;
import as.asac.ofertasyescapadas.models.JournalArticleDDMStructureReader;
import as.asac.ofertasyescapadas.portlet.OfertasYEscapadasPortlet;

import com.liferay.document.library.kernel.model.DLFileEntry;
import com.liferay.document.library.kernel.service.DLFileEntryLocalServiceUtil;
import com.liferay.dynamic.data.mapping.model.DDMStructure;
import com.liferay.dynamic.data.mapping.service.DDMStructureLocalServiceUtil;
import com.liferay.expando.kernel.model.ExpandoBridge;
import com.liferay.journal.model.JournalArticle;
import com.liferay.journal.service.JournalArticleLocalServiceUtil;
import com.liferay.mail.kernel.model.MailMessage;
import com.liferay.mail.kernel.service.MailServiceUtil;
import com.liferay.petra.content.ContentUtil;
import com.liferay.petra.string.StringPool;
import com.liferay.portal.kernel.exception.PortalException;
import com.liferay.portal.kernel.exception.SystemException;
import com.liferay.portal.kernel.language.LanguageUtil;
import com.liferay.portal.kernel.log.Log;
import com.liferay.portal.kernel.log.LogFactoryUtil;
import com.liferay.portal.kernel.model.ResourceConstants;
import com.liferay.portal.kernel.model.User;
import com.liferay.portal.kernel.repository.model.FileEntry;
import com.liferay.portal.kernel.security.permission.ActionKeys;
import com.liferay.portal.kernel.security.permission.PermissionChecker;
import com.liferay.portal.kernel.service.ServiceContext;
import com.liferay.portal.kernel.service.UserGroupRoleLocalServiceUtil;
import com.liferay.portal.kernel.service.UserLocalServiceUtil;
import com.liferay.portal.kernel.template.StringTemplateResource;
import com.liferay.portal.kernel.template.Template;
import com.liferay.portal.kernel.template.TemplateConstants;
import com.liferay.portal.kernel.template.TemplateManagerUtil;
import com.liferay.portal.kernel.template.TemplateResource;
import com.liferay.portal.kernel.theme.ThemeDisplay;
import com.liferay.portal.kernel.upload.UploadPortletRequest;
import com.liferay.portal.kernel.util.ArrayUtil;
import com.liferay.portal.kernel.util.CalendarFactoryUtil;
import com.liferay.portal.kernel.util.FileUtil;
import com.liferay.portal.kernel.util.ListUtil;
import com.liferay.portal.kernel.util.LocaleUtil;
import com.liferay.portal.kernel.util.MimeTypesUtil;
import com.liferay.portal.kernel.util.ParamUtil;
import com.liferay.portal.kernel.util.StringUtil;
import com.liferay.portal.kernel.util.Validator;
import com.liferay.portal.kernel.util.Validator_IW;
import com.liferay.portal.kernel.xml.Attribute;
import com.liferay.portal.kernel.xml.Document;
import com.liferay.portal.kernel.xml.Element;
import com.liferay.portal.kernel.xml.Node;
import com.liferay.portal.kernel.xml.SAXReaderUtil;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TimeZone;

import javax.mail.internet.InternetAddress;
import javax.portlet.PortletPreferences;
import javax.servlet.http.HttpServletRequest;

public class OfertasYEscapadasUtil {

	/**
	 * Shared by every method; caught exceptions are written here and then swallowed, so callers
	 * only see blank, null or false results.
	 */
	private static Log _log = LogFactoryUtil.getLog(OfertasYEscapadasUtil.class);

	/**
	 * Asigna a expandoBridge la clave attribute con los valores values.
	 * @param expandoBridge
	 * @param values
	 * @param attribute
	 */
	public static void setExpandoValue(ExpandoBridge expandoBridge, String[] values, String attribute) {

		// Attributes the bridge does not define are ignored without error.
		if (expandoBridge.hasAttribute(attribute)) {

			int type = expandoBridge.getAttributeType(attribute);

			// The switch has only a default branch, so every attribute type is handled as a
			// comma-separated string.
			switch (type) {
			default:

				// Merges without duplicates and keeps the existing order: a stored value "a,b"
				// with values {"b","c"} becomes "a,b,c".
				String[] valueOrig = StringUtil.split((String) expandoBridge.getAttribute(attribute));

				for (String value : values) {
					if (!ArrayUtil.contains(valueOrig, value)) {
						valueOrig = ArrayUtil.append(valueOrig, value);
					}
				}

				expandoBridge.setAttribute(attribute, StringUtil.merge(valueOrig));

			}
		}
	}

	/**
	 * Devuelve un array con todos los articleId de los JournalArticle que usan una estructura
	 * @param groupId
	 * @param structureId
	 * @param locale
	 * @return
	 */
	public static String[] getArticleIdsByStructureId(long groupId, long structureId, Locale locale) {
		// Wraps the single id so both overloads share one lookup and sort path.
		return getArticleIdsByStructureId(groupId, new long[] { structureId }, locale);
	}

	/**
	 * Devuelve un array con todos los articleId de los JournalArticle que usan una estructura
	 * @param groupId
	 * @param structureIds
	 * @param locale
	 * @return
	 */
	public static String[] getArticleIdsByStructureId(long groupId, long[] structureIds, Locale locale) {

		String[] articleIds = new String[0];
		String[] ddmStructureKeys = new String[0];

		for (long structureId : structureIds) {

			// Ids with no structure give null and are skipped, so unknown ids add nothing to the
			// key list.
			DDMStructure ddmStructure = DDMStructureLocalServiceUtil.fetchDDMStructure(structureId);

			if (Validator.isNotNull(ddmStructure)) {
				ddmStructureKeys = ArrayUtil.append(ddmStructureKeys, ddmStructure.getStructureKey());
			}
		}

		List<JournalArticle> journalArticles = JournalArticleLocalServiceUtil.getStructureArticles(ddmStructureKeys);
		// The returned ids follow this title order in the given locale, not the order of
		// structureIds.
		journalArticles = ListUtil.sort(journalArticles, new JournalArticleOrderByTitle(locale));

		for (JournalArticle journalArticle : journalArticles) {
			// ArrayUtil.append returns a new, longer array, so the result is rebuilt once per
			// article.
			articleIds = ArrayUtil.append(articleIds, journalArticle.getArticleId());
		}

		return articleIds;
	}

	/**
	 * Corrige el contenido de JournalArticle.
	 * @param content
	 * @return String
	 */
	public static String correctionJournalArticleContent(String content) {

		// Stays blank if parsing or any later step throws, so callers get "" rather than the
		// original content.
		String result = StringPool.BLANK;

		try {
			Document document = SAXReaderUtil.read(content);
			Element root = document.getRootElement();

			// añadir los atributos available-locales y default-locale
			root.addAttribute("available-locales", "es_ES");
			root.addAttribute("default-locale", "es_ES");

			// The XPath "//" matches dynamic-element nodes at any depth, so nested fields are
			// rewritten too.
			for (Node nodeDynamicElement : root.selectNodes("//dynamic-element")) {
				Element element = (Element) nodeDynamicElement;
				Attribute instance = element.attribute("instance-id");
				Attribute attributeName = element.attribute("name");
				Attribute indexType = element.attribute("index-type");
				Attribute attributeType = element.attribute("type");

				// If a dynamic-element lacks a type, name or index-type attribute, this block
				// throws a NullPointerException; the catch below then makes the whole method
				// return blank.
				if (Objects.equals(attributeType.getValue(), "selection_break")) {
					indexType.setValue(StringPool.BLANK);
				}

				// This check runs after the selection_break one, so an element that matches both
				// keeps "keyword".
				if (Objects.equals(attributeName.getValue(), "Nombre")) {
					indexType.setValue("keyword");
				}

				// instance-id is optional; it is removed only when present.
				if (Validator.isNotNull(instance)) {
					element.remove(instance);
				}
			}

			result = document.asXML();

		} catch (Exception e) {
			_log.error(e);
		}

		return result;
	}

	/**
	 * Enviar mail
	 * 
	 * @param journalArticle, toUserId, scopeUserId, address, preferences, urlBase,
	 *            locale, subject, key, comments, httpServletRequest
	 * 
	 * @return boolean
	 * 
	 */
	public static boolean mailSend(JournalArticle journalArticle, long toUserId, long scopeUserId, String address,
			PortletPreferences preferences, String urlBase, Locale locale, String subject, String key, String comments,
			HttpServletRequest httpServletRequest) {
		
		// Placeholders only; each is overwritten below from the portlet preferences, and missing
		// preferences become blank.
		String CTE_MAIL_FROM = "";
		String CTE_URL = "";
		String CTE_TITULO = "";
	    String imageHeader = "";
	    String imageFoot = "";
	    String css = "";
	    String bodyAdmin = "";
	    String bodyClient = "";
	    
	    // Both the admin and client mails are sent as HTML.
	    boolean isHtml = true;
		String to = "";
		
		//Recoger datos de la configuración del portlet.
		CTE_MAIL_FROM = preferences.getValue("mailfrom", StringPool.BLANK);
		CTE_URL = preferences.getValue("domain", StringPool.BLANK);
		CTE_TITULO = preferences.getValue("title", StringPool.BLANK);
		imageHeader = preferences.getValue("imageHeader", StringPool.BLANK);
		imageFoot = preferences.getValue("imageFoot", StringPool.BLANK);
		css = preferences.getValue("css", StringPool.BLANK);
		bodyAdmin = preferences.getValue("bodyAdmin", StringPool.BLANK);
		bodyClient = preferences.getValue("bodyClient", StringPool.BLANK);

		// Recoger Plantilla
		String templateContent = ContentUtil.get(OfertasYEscapadasPortlet.class.getClassLoader(),
				"templates_mail/simple.vm");

		// The body is spliced in as plain text before template processing, so a body stored in the
		// preferences can itself use template variables such as $title. For any address other than
		// "admin" or "client", $body is left in the template unchanged.
		if (Objects.equals(address, "admin")) {
			templateContent = templateContent.replace("$body", bodyAdmin);
		}
		if (Objects.equals(address, "client")) {
			templateContent = templateContent.replace("$body", bodyClient);
		}

		// Subject traducido
		subject = LanguageUtil.get(httpServletRequest, subject);

		try {

			// Image URLs are built from the article's group, e.g. urlBase "U", group 20 and
			// imageHeader "h.png" give "U/documents/20/h.png".
			String imageHeaderPath = urlBase + "/documents/" + journalArticle.getGroupId() + "/" + imageHeader;
			String imageFootPath = urlBase + "/documents/" + journalArticle.getGroupId() + "/" + imageFoot;

			// The name "t" only identifies this in-memory resource; its content is the template
			// after the $body replacement.
			TemplateResource templateResource = new StringTemplateResource("t", templateContent);

			Template template = TemplateManagerUtil.getTemplate(TemplateConstants.LANG_TYPE_VM, templateResource, false);

			template.put("url", CTE_URL);
			template.put("title", CTE_TITULO);
			template.put("imageHeader", imageHeaderPath);
			template.put("imageFoot", imageFootPath);
			template.put("languageUtil", LanguageUtil.getLanguage());
			template.put("localeUtil", LocaleUtil.getInstance());
			template.put("locale", locale);
			template.put("key", LanguageUtil.get(httpServletRequest, key));
			template.put("comments", comments);
			template.put("journalArticle", journalArticle);
			template.put("css", css);
			template.put("validator", Validator_IW.getInstance());

			// The structure name passed to the template is taken from the article's own structure
			// in the caller's locale.
			DDMStructure journalStructure = journalArticle.getDDMStructure();

			// The recipient address comes from toUserId, while scopeUserId is the user whose
			// details appear in the body. An unknown id throws here, and the method returns false.
			User toUser = UserLocalServiceUtil.getUser(toUserId);
			User scopeUser = UserLocalServiceUtil.getUser(scopeUserId);
			to = toUser.getEmailAddress();
			template.put("structure", journalStructure.getName(locale));
			template.put("user", scopeUser);
			template.put("userEmail", scopeUser.getEmailAddress());

			StringWriter stringWriter = new StringWriter();
			template.processTemplate(stringWriter);

			String body = stringWriter.toString();

			_log.debug("body: " + body);

			// The display name of the sender is encoded as UTF-8 so that non-ASCII characters
			// survive in the From header; the mailbox stays as it is.
			InternetAddress mailfrom = new InternetAddress(CTE_MAIL_FROM);
			mailfrom.setPersonal(mailfrom.getPersonal(), StringPool.UTF8);

			// A blank or malformed recipient address throws here and is handled by the catch
			// below.
			InternetAddress mailto = new InternetAddress(to);

			// Both branches build the same message for the same recipient; only the debug text
			// differs.
			if (Objects.equals(address, "client")) {
				_log.debug("Send Mail Client: " + mailfrom + " " + mailto + " " + subject + " " + isHtml);

				MailMessage mailMessage = new MailMessage();
				mailMessage.setSubject(subject);
				mailMessage.setBody(body);
				mailMessage.setFrom(mailfrom);
				mailMessage.setTo(mailto);
				mailMessage.setHTMLFormat(isHtml);
				MailServiceUtil.sendEmail(mailMessage);

			} else {

				_log.debug("Send Mail Admin: " + mailfrom + " " + mailto + " " + subject + " " + isHtml);

				MailMessage mailMessage = new MailMessage();
				mailMessage.setSubject(subject);
				mailMessage.setBody(body);
				mailMessage.setFrom(mailfrom);
				mailMessage.setTo(mailto);
				mailMessage.setHTMLFormat(isHtml);
				MailServiceUtil.sendEmail(mailMessage);

			}

			// True only after the message has been handed to the mail service.
			return true;

		} catch (Exception e) {
			// Only the exception message is logged, so the stack trace is lost; the caller sees
			// false.
			_log.error(e.getMessage());
		}

		// Returns false when the mail could not be built or sent.
		return false;
	}
	
	/**
	 * Retornar Jsp.
	 * @param journalArticle, offerDDMStructureId, getawayDDMStructureId.
	 * @return String
	 */
	public static String editURL(JournalArticle journalArticle,long offerDDMStructureId, long getawayDDMStructureId) {

		String editURL = "";

			// The long ids are boxed for Objects.equals; if both parameters hold the same id, the
			// offer JSP wins because it is checked first.
			if (Objects.equals(journalArticle.getDDMStructure().getStructureId(), offerDDMStructureId)) {
				return "/common/offer.jsp";
			}
			if (Objects.equals(journalArticle.getDDMStructure().getStructureId(), getawayDDMStructureId)) {
				return "/common/getaway.jsp";
			}
		
		// An empty string means the article's structure matches neither id.
		return editURL;
	}
	
	/**
	 * Sube al gestor documental los ficheros del mapa de campos y sustituye
	 * cada fichero por la referencia JSON del documento creado
	 * 
	 * @param fields
	 *            valores de los campos
	 * @param folderId
	 *            carpeta destino
	 * 
	 * @return map valores de los campos de la oferta
	 */
	public static Map<String, Object> uploadFiles(JournalArticleDDMStructureReader journalArticleDDMFormReader,
			Map<String, Object> fields, long parentFolderId, long folderId, ThemeDisplay themeDisplay, ServiceContext serviceContext) {

		// The current user owns the new documents, and the scope group is used as the repository
		// id.
		long userId = themeDisplay.getUserId();
		long groupId = themeDisplay.getScopeGroupId();

		Set<Map.Entry<String, JournalArticleDDMFormField>> journalArticleDDMFormFields = journalArticleDDMFormReader
				.getJournalArticleDDMFormFieldsMap().entrySet();

		// Iterates the structure's fields, not the map, so map entries with no matching structure
		// field are left untouched. Each field has its own try, so one failed upload does not stop
		// the others.
		for (Map.Entry<String, JournalArticleDDMFormField> entry : journalArticleDDMFormFields) {
			try {
				String fieldName = entry.getKey();
				JournalArticleDDMFormField journalArticleDDMFormField = entry.getValue();
				String type = journalArticleDDMFormField.getType();
				_log.debug("field {field:" + entry.getKey() + ", type: " + entry.getValue() + "}");

				// Only document-library fields are processed; all other values pass through
				// unchanged.
				if (Objects.equals(type, "document-library")) {

					File file = null;

					try {
						// When buildFieldsMap found no upload, the value is a String, the cast
						// throws, and file stays null, so that entry is kept as it was.
						file = (File) fields.get(fieldName);
					} catch (ClassCastException e) {
					}

					_log.debug("file:" + file);

					// Empty uploads are skipped, so the field keeps its File value.
					if (Validator.isNotNull(file) && Validator.isNotNull(FileUtil.getBytes(file))
							&& FileUtil.getBytes(file).length > 0) {

						_log.debug("UPDATE FILE}");

						DLFileEntry dlFileEntry = null;
						String name = file.getName();
						String title = file.getName();
						String description = file.getName();
						long repositoryId = groupId;
						long fileEntryTypeId = 0;
						String sourceFileName = StringPool.BLANK;
						String changeLog = StringPool.BLANK;
						String actionId = ActionKeys.VIEW;
						int scope = ResourceConstants.SCOPE_INDIVIDUAL;
						String mimeType = MimeTypesUtil.getContentType(file);

						// Creates the document in folderId; parentFolderId is not used here.
						FileEntry fileEntry = DLFileEntryUtil.createDLFileEntry(userId, repositoryId, folderId, sourceFileName, mimeType, name, title, description, changeLog,
								file, serviceContext);

						_log.debug("Importando fichero [NEW]: {title: " + title + "}");
						
						// The entry is fetched again by id so the DL model can be turned into
						// JSON.
						dlFileEntry = DLFileEntryLocalServiceUtil.fetchDLFileEntry(fileEntry.getFileEntryId());

						final String path = DLFileEntryUtil.convertDLFileEntryToJson(dlFileEntry, "document");
						// Replaces the File with the JSON reference in the caller's map; the same
						// map instance is returned.
						fields.put(fieldName, path);
						
					}

				}

			} catch (IOException e) {
				_log.error(e);
			} catch (PortalException e) {
				_log.error(e);
			}

		}

		// Logger
		if (_log.isTraceEnabled()) {
			Set<Map.Entry<String, Object>> fieldSet = fields.entrySet();
			for (Map.Entry<String, Object> field : fieldSet) {
				_log.trace("field {key:" + field.getKey() + ", value: " + field.getValue() + "}");
			}
		}

		return fields;

	}

	/**
	 * Prepara un mapa con los valores obtenidos del request
	 * 
	 * @param uploadPortletRequest
	 *            uploadPortletRequest
	 * @param timeZone
	 *            TimeZone
	 * 
	 * @return map valores de los campos de la oferta
	 */
	public static Map<String, Object> buildFieldsMap(JournalArticleDDMStructureReader journalArticleDDMFormReader,
			UploadPortletRequest uploadPortletRequest, TimeZone timeZone) {

		_log.debug("buildOfferFieldsMap");

		// Gets one entry per structure field, even when the request lacks that parameter.
		Map<String, Object> fields = new HashMap<String, Object>();

		Set<Map.Entry<String, JournalArticleDDMFormField>> journalArticleDDMFormFields = journalArticleDDMFormReader
				.getJournalArticleDDMFormFieldsMap().entrySet();

		for (Map.Entry<String, JournalArticleDDMFormField> entry : journalArticleDDMFormFields) {
			String field = entry.getKey();
			JournalArticleDDMFormField journalArticleDDMFormField = entry.getValue();
			String type = journalArticleDDMFormField.getType();
			Object value = null;
			_log.debug("field: {name: " + field + ", type: " + type + "}");
			switch (type) {
			case "date":
				// Date fields read separate day, month, year, hour and minute parameters and may
				// be null; see getDate.
				Date date = getDate(uploadPortletRequest, field, true, timeZone);
				value = date;
				break;
			case "document-library":
				// The plain parameter, such as an existing document reference, is the fallback. An
				// uploaded file under the field name plus "File" replaces it only when it has
				// bytes; for field "imagen" the file parameter is "imagenFile".
				value = ParamUtil.getString(uploadPortletRequest, field);
				File file = uploadPortletRequest.getFile(field + "File");
				try {
					if (Validator.isNotNull(file) && Validator.isNotNull(FileUtil.getBytes(file))
							&& FileUtil.getBytes(file).length > 0) {
						value = file;
					}
				} catch (IOException e) {
					_log.error(e);
				}
				break;
			default:
				// Any other type is stored as a string, which ParamUtil makes blank when the
				// parameter is missing.
				value = ParamUtil.getString(uploadPortletRequest, field);
			}

			_log.debug("value: " + value);

			fields.put(field, value);

		}

		// Logger
		if (_log.isDebugEnabled()) {
			Set<Map.Entry<String, Object>> fieldSet = fields.entrySet();
			for (Map.Entry<String, Object> field : fieldSet) {
				_log.debug("field {key:" + field.getKey() + ", value: " + field.getValue() + "}");
			}
		}

		return fields;

	}

	/**
	 * Desvincular fecha
	 * 
	 * @param uploadRequest
	 *            uploadPortletRequest, String param boolean time
	 * @param timezone
	 *            time
	 * 
	 * @return Date
	 */
	public static Date getDate(UploadPortletRequest uploadRequest, String param, boolean time, TimeZone timezone) {

		Date newDate = null;

		// -1 marks a missing part; for param "inicio" the parameters read are inicioDay,
		// inicioMonth and inicioYear.
		int dayDate = ParamUtil.getInteger(uploadRequest, param + "Day", -1);
		int monthDate = ParamUtil.getInteger(uploadRequest, param + "Month", -1);
		int yearDate = ParamUtil.getInteger(uploadRequest, param + "Year", -1);

		_log.debug("dayDate: " + dayDate);
		_log.debug("monthDate: " + monthDate);
		_log.debug("yearDate: " + yearDate);

		// A Date is built only when all three parts are present; otherwise null is returned.
		if (!Objects.equals(dayDate, -1) && !Objects.equals(monthDate, -1) && !Objects.equals(yearDate, -1)) {

			// The month value is passed on as the request gives it, with no offset added.
			Calendar calDate = CalendarFactoryUtil.getCalendar(yearDate, monthDate, dayDate);

			if (time) {

				// Hour and minute are optional: if either is missing, the time stays at what the
				// calendar factory gave.
				int hourDate = ParamUtil.getInteger(uploadRequest, param + "Hour", -1);
				int minDate = ParamUtil.getInteger(uploadRequest, param + "Min", -1);

				_log.debug("hourDate: " + hourDate);
				_log.debug("minDate: " + minDate);

				if (!Objects.equals(hourDate, -1) && !Objects.equals(minDate, -1)) {
					// Calendar.HOUR is the 12-hour field, read relative to the calendar's AM/PM
					// setting.
					calDate.set(Calendar.HOUR, hourDate);
					calDate.set(Calendar.MINUTE, minDate);
				}
			}

			// The zone is set before getTime() turns the calendar into a Date.
			calDate.setTimeZone(timezone);
			newDate = calDate.getTime();

		}

		return newDate;
	}

	/**
	 * Comprueba si un usuario es administrador del portal, de la compañía, de la organización o del sitio
	 * 
	 * @param permissionChecker
	 * @param companyId
	 * @param groupId
	 * 
	 * @return true si es administrador
	 */
	public static boolean isAdmin(PermissionChecker permissionChecker, long companyId, long groupId) {

		// Any one of the four checks is enough. The organization check is given the groupId
		// argument.
		if (permissionChecker.isOmniadmin() || permissionChecker.isCompanyAdmin(companyId)
				|| permissionChecker.isOrganizationAdmin(groupId) || permissionChecker.isGroupAdmin(groupId)) {
			return true;
		} else {
			return false;
		}

	}

	/**
	 * Utilidad-Método comprobación permisos de usuario.
	 * 
	 * @param roles,user,group
	 * @return boolean flag(si tiene o no rol asignado).
	 */
	public static boolean userHasSomeRoleIds(long[] roleIds, long userId, long groupId) {

		boolean flag = false;

		// Returns true at the first role the user holds in the group; an empty array returns
		// false.
		for (long roleId : roleIds) {
			try {
				_log.debug("user has RoleId? "
						+ UserGroupRoleLocalServiceUtil.hasUserGroupRole(userId, groupId, roleId));

				// hasUserGroupRole is called a second time here after the debug call.
				if (!UserGroupRoleLocalServiceUtil.hasUserGroupRole(userId, groupId, roleId)) {
					continue;
					
					
				} else {
					return true;
				}
			} catch (SystemException e) {
				// do nothing
			}
		}

		// flag is never changed, so reaching this line always returns false.
		return flag;
	}

}
