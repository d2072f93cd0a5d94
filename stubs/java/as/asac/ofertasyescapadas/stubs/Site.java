/**
 * Stands in for Liferay Portal: not part of the module. A site as the portal would hold it (a
 * company, a site, three users with their roles, the owner_articles custom field, the offer and
 * getaway structures that the module ships, the Documents folder, both portlets' preferences and
 * an accommodation article), and the portal's part of a request: it hands an action to the real
 * portlet through processAction, with the user's ThemeDisplay and permission checker, the
 * portlet's preferences and the upload request, and tells what the request changed.
 */
package as.asac.ofertasyescapadas.stubs;

import as.asac.ofertasyescapadas.application.list.OfertasYEscapadasAdminPortletPanelApp;
import as.asac.ofertasyescapadas.constants.OfertasYEscapadasPortletKeys;
import as.asac.ofertasyescapadas.portlet.OfertasYEscapadasAdminPortlet;
import as.asac.ofertasyescapadas.portlet.OfertasYEscapadasPortlet;
import as.asac.ofertasyescapadas.portlet.action.OfertasYEscapadasAdminPortletActionImpl;
import as.asac.ofertasyescapadas.portlet.action.OfertasYEscapadasPortletActionImpl;
import as.asac.ofertasyescapadas.stubs.Stand.Row;

import com.liferay.application.list.PanelApp;
import com.liferay.expando.kernel.model.ExpandoColumnConstants;
import com.liferay.item.selector.ItemSelector;
import com.liferay.journal.model.JournalArticle;
import com.liferay.portal.kernel.model.Company;
import com.liferay.portal.kernel.model.Layout;
import com.liferay.portal.kernel.model.User;
import com.liferay.portal.kernel.portlet.DefaultConfigurationAction;
import com.liferay.portal.kernel.portlet.LiferayPortletConfig;
import com.liferay.portal.kernel.portlet.bridges.mvc.MVCPortlet;
import com.liferay.portal.kernel.security.permission.PermissionChecker;
import com.liferay.portal.kernel.service.ServiceContext;
import com.liferay.portal.kernel.servlet.SessionErrors;
import com.liferay.portal.kernel.theme.ThemeDisplay;
import com.liferay.portal.kernel.util.Constants;
import com.liferay.portal.kernel.util.WebKeys;
import com.liferay.portal.kernel.workflow.WorkflowConstants;
import com.liferay.portletmvc4spring.test.mock.web.portlet.MockActionRequest;
import com.liferay.portletmvc4spring.test.mock.web.portlet.MockActionResponse;
import com.liferay.portletmvc4spring.test.mock.web.portlet.MockPortletConfig;
import com.liferay.portletmvc4spring.test.mock.web.portlet.MockPortletContext;
import com.liferay.portletmvc4spring.test.mock.web.portlet.MockPortletPreferences;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.portlet.ActionRequest;

import org.dom4j.Element;
import org.dom4j.io.SAXReader;

import org.osgi.framework.Filter;
import org.osgi.framework.FrameworkUtil;

import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

public class Site {

	public static final String PORTAL_URL = "http://localhost:8080";

	/**
	 * The request the portal hands to a portlet's action, with the servlet request behind it and
	 * the files uploaded with it.
	 */
	public static class Action extends MockActionRequest {

		public long getPlid() {
			return ((ThemeDisplay)getAttribute(WebKeys.THEME_DISPLAY)).getPlid();
		}

		public String getPortletName() {
			return (String)getAttribute(WebKeys.PORTLET_ID);
		}

		public final Map<String, File> files = new HashMap<>();
		public final MockHttpServletRequest httpServletRequest = new MockHttpServletRequest();

	}

	/**
	 * The portlet's configuration: its init parameters and its id.
	 */
	public static class Config extends MockPortletConfig {

		public Config(String portletId) throws Exception {
			super(new MockPortletContext(), portletId);

			Class<?> portletClass = portletId.equals(
				OfertasYEscapadasPortletKeys.OFERTASYESCAPADAS_ADMIN) ?
					OfertasYEscapadasAdminPortlet.class : OfertasYEscapadasPortlet.class;

			for (Object property : component(portletClass).elements("property")) {
				String name = ((Element)property).attributeValue("name");

				if (name.startsWith("javax.portlet.init-param.")) {
					addInitParameter(
						name.substring(25), ((Element)property).attributeValue("value"));
				}
			}
		}

		public String getPortletId() {
			return getPortletName();
		}

	}

	/**
	 * What a request gave back: the redirect or the render parameters, and the SessionErrors keys
	 * that the request holds.
	 */
	public static class Result {

		public final List<String> errors = new ArrayList<>();
		public String redirect;
		public final Map<String, String[]> render = new LinkedHashMap<>();
		public Action request;
		public String include;
		public String itemSelectorURL;

	}

	/**
	 * The declarative services component that the build wrote for a class of the module, as the
	 * portal's service component runtime reads it.
	 */
	public static Element component(Class<?> clazz) throws Exception {
		try (InputStream inputStream = Site.class.getClassLoader().getResourceAsStream(
				"OSGI-INF/" + clazz.getName() + ".xml")) {

			return new SAXReader().read(inputStream).getRootElement();
		}
	}

	public static Site boot() throws Exception {
		Portal.boot();

		Site site = new Site();

		site._seed();

		return site;
	}

	/**
	 * The articleIds, asset entry ids and other ids of the site that a request may name as
	 * {name}: groupId, offer, getaway, folder, accommodation, accommodationEntry, each user's
	 * screen name (the user's id), article (the newest) and message (the newest).
	 */
	public final Map<String, String> vars = new HashMap<>();

	public final Data data = new Data();
	public final Map<String, MockPortletPreferences> preferences = new HashMap<>();

	/**
	 * Adds an approved article to the site as the portal would, with its asset entry.
	 */
	public JournalArticle addArticle(
			String screenName, String structureKey, String title, String content)
		throws Exception {

		Data.current = data;

		ServiceContext serviceContext = new ServiceContext();

		serviceContext.setWorkflowAction(WorkflowConstants.ACTION_PUBLISH);

		return new Journal.ArticleService().addArticle(
			userId(screenName), _groupId, 0, 0, 0, "", true, 1.0,
			Collections.singletonMap(Journal.LOCALE, title),
			Collections.singletonMap(Journal.LOCALE, ""), Collections.emptyMap(), content,
			structureKey, structureKey, "", 0, 1, 2026, 0, 0, 0, 0, 0, 0, 0, true, 0, 0, 0, 0, 0,
			true, true, false, "", null, null, "", serviceContext);
	}

	/**
	 * The admin portlet's entry in the site menu, bound to the portlet that its reference's
	 * target selects, as the portal binds it.
	 */
	public PanelApp panelApp() throws Exception {
		OfertasYEscapadasAdminPortletPanelApp panelApp =
			new OfertasYEscapadasAdminPortletPanelApp();

		Element reference = (Element)component(
			OfertasYEscapadasAdminPortletPanelApp.class).selectSingleNode("reference");

		for (String portletId : new String[] {
				OfertasYEscapadasPortletKeys.OFERTASYESCAPADAS,
				OfertasYEscapadasPortletKeys.OFERTASYESCAPADAS_ADMIN
			}) {

			Filter filter = FrameworkUtil.createFilter(reference.attributeValue("target"));

			if (filter.matches(Collections.singletonMap("javax.portlet.name", portletId))) {
				panelApp.setPortlet(
					new Portal.PortletApps().getPortletById(
						data.first("Company", row -> true).id("CompanyId"), portletId));
			}
		}

		return panelApp;
	}

	public PermissionChecker permissionChecker(String screenName) {
		return Stand.of(PermissionChecker.class, new People.Permissions(userId(screenName)));
	}

	public long userId(String screenName) {
		return data.first("User", row -> row.str("ScreenName").equals(screenName)).id("UserId");
	}

	/**
	 * Hands the action to the public or the admin portlet as the given user; a parameter value
	 * starting with @ uploads that file.
	 */
	public Result request(String portlet, String screenName, String action, String... params)
		throws Exception {

		Data.current = data;

		Action actionRequest = new Action();
		MockActionResponse actionResponse = new MockActionResponse();

		for (int i = 0; i < params.length; i += 2) {
			String value = _replaceVars(params[i + 1]);

			if (value.startsWith("@")) {
				actionRequest.files.put(params[i], new File(value.substring(1)));
			}
			else {
				actionRequest.addParameter(params[i], value);
			}
		}

		if (action != null) {
			actionRequest.setParameter(ActionRequest.ACTION_NAME, action);
		}

		actionRequest.addPreferredLocale(Journal.LOCALE);
		actionRequest.setPreferences(preferences.get(portlet));

		boolean admin = portlet.equals("admin");
		String portletId = admin ? OfertasYEscapadasPortletKeys.OFERTASYESCAPADAS_ADMIN :
			OfertasYEscapadasPortletKeys.OFERTASYESCAPADAS;

		ThemeDisplay themeDisplay = _themeDisplay(screenName, actionRequest);

		actionRequest.setAttribute(WebKeys.THEME_DISPLAY, themeDisplay);
		actionRequest.setAttribute(WebKeys.PORTLET_ID, portletId);
		actionRequest.httpServletRequest.setAttribute(WebKeys.THEME_DISPLAY, themeDisplay);
		actionRequest.httpServletRequest.setAttribute(WebKeys.PORTLET_ID, portletId);

		// A new portlet is created and initialized for each request, whereas the portal
		// initializes a portlet once and reuses that instance for later requests.
		MVCPortlet mvcPortlet = admin ? new OfertasYEscapadasAdminPortlet() :
			new OfertasYEscapadasPortlet();

		Config portletConfig = new Config(portletId);

		LiferayPortletConfig liferayPortletConfig = Stand.of(
			LiferayPortletConfig.class, portletConfig);

		Result result = new Result();

		if (action == null) {
			_configure(admin, liferayPortletConfig, actionRequest, actionResponse, result);
		}
		else {
			mvcPortlet.init(liferayPortletConfig);

			mvcPortlet.processAction(actionRequest, actionResponse);
		}

		result.redirect = actionResponse.getRedirectedUrl();
		result.request = actionRequest;
		result.render.putAll(actionResponse.getRenderParameterMap());
		result.errors.addAll(SessionErrors.keySet(actionRequest));

		Collections.sort(result.errors);

		_updateVars();

		return result;
	}

	/**
	 * Runs one line of a requests file, {@code <admin|public> <screenName> <action> name=value
	 * ...}, or {@code config-<admin|public> <screenName> name=value ...} to post preferences to
	 * the portlet's configuration page, and tells its result and what it changed.
	 */
	public String run(String line) throws Exception {
		String[] words = line.trim().split("\\s+");
		List<String> params = new ArrayList<>();

		if (words[0].startsWith("config-")) {
			List<String> shifted = new ArrayList<>(Arrays.asList(words));

			shifted.set(0, words[0].substring(7));
			shifted.add(2, null);

			words = shifted.toArray(new String[0]);
		}

		for (int i = 3; i < words.length; i++) {
			int equals = words[i].indexOf('=');

			params.add(
				(words[2] == null) ? "preferences--" + words[i].substring(0, equals) + "--" :
					words[i].substring(0, equals));
			params.add(words[i].substring(equals + 1).replace('+', ' '));
		}

		Map<String, String> before = snapshot();
		int mails = data.outbox.size();

		Result result = request(
			words[0], words[1], words[2], params.toArray(new String[0]));

		StringBuilder sb = new StringBuilder();

		if (result.redirect != null) {
			sb.append("redirect: " + result.redirect + "\n");
		}

		for (Map.Entry<String, String[]> entry : result.render.entrySet()) {
			sb.append(
				"render: " + entry.getKey() + "=" + String.join(",", entry.getValue()) + "\n");
		}

		if (!result.errors.isEmpty()) {
			sb.append("errors: " + String.join(" ", result.errors) + "\n");
		}

		if (result.include != null) {
			sb.append("include: " + result.include + "\n");
			sb.append("itemSelectorURL: " + result.itemSelectorURL + "\n");
		}

		Map<String, String> after = snapshot();

		for (Map.Entry<String, String> entry : after.entrySet()) {
			String old = before.get(entry.getKey());

			if (old == null) {
				sb.append("+ " + entry.getValue() + "\n");
			}
			else if (!old.equals(entry.getValue())) {
				sb.append("~ " + entry.getValue() + "\n");
			}
		}

		for (Map.Entry<String, String> entry : before.entrySet()) {
			if (!after.containsKey(entry.getKey())) {
				sb.append("- " + entry.getValue() + "\n");
			}
		}

		for (String mail : data.outbox.subList(mails, data.outbox.size())) {
			sb.append("+ mail " + mail.replace("\n", "\n  ") + "\n");
		}

		return sb.toString();
	}

	/**
	 * One line for each article version, Documents folder and file, asset link, discussion
	 * message, custom field value, indexed document and portlet preference.
	 */
	public Map<String, String> snapshot() {
		Map<String, String> lines = new LinkedHashMap<>();

		for (String table : _TABLES) {
			for (Row row : data.table(table).values()) {
				lines.put(table + row.values().iterator().next(), _describe(table, row));
			}
		}

		for (Map.Entry<String, MockPortletPreferences> entry : preferences.entrySet()) {
			for (Map.Entry<String, String[]> preference :
					entry.getValue().getMap().entrySet()) {

				lines.put(
					entry.getKey() + preference.getKey(),
					"preference of the " + entry.getKey() + " portlet: " + preference.getKey() +
						" = " + String.join(",", preference.getValue()));
			}
		}

		return lines;
	}

	/**
	 * The configuration page: the posted preferences, if any, go through the configuration
	 * action's processAction; then its include renders the page.
	 */
	private void _configure(
			boolean admin, LiferayPortletConfig portletConfig, Action actionRequest,
			MockActionResponse actionResponse, Result result)
		throws Exception {

		ItemSelector itemSelector = Stand.of(ItemSelector.class, new Portal.ItemSelectorMethods());
		DefaultConfigurationAction configurationAction;

		if (admin) {
			OfertasYEscapadasAdminPortletActionImpl adminAction =
				new OfertasYEscapadasAdminPortletActionImpl();

			adminAction.setItemSelector(itemSelector);

			configurationAction = adminAction;
		}
		else {
			OfertasYEscapadasPortletActionImpl publicAction =
				new OfertasYEscapadasPortletActionImpl();

			publicAction.setItemSelector(itemSelector);

			configurationAction = publicAction;
		}

		String portletId = portletConfig.getPortletName();

		if (!actionRequest.getParameterMap().isEmpty()) {
			actionRequest.addParameter(Constants.CMD, Constants.UPDATE);
			actionRequest.addParameter("portletResource", portletId);

			configurationAction.processAction(portletConfig, actionRequest, actionResponse);
		}

		MockHttpServletResponse response = new MockHttpServletResponse();

		actionRequest.httpServletRequest.setParameter("portletResource", portletId);

		configurationAction.include(portletConfig, actionRequest.httpServletRequest, response);

		result.include = response.getIncludedUrl();
		result.itemSelectorURL = String.valueOf(
			actionRequest.httpServletRequest.getAttribute("itemSelectorURL"));
	}

	private String _date(Object date) {
		if (date == null) {
			return "never";
		}

		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");

		format.setTimeZone(Data.TIME_ZONE);

		return format.format((Date)date);
	}

	private String _describe(String table, Row row) {
		switch (table) {
			case "JournalArticle":
				return "article " + row.str("ArticleId") + " v" + row.get("Version") + " \"" +
					((Journal.Article)row).getTitle() + "\" owner=" +
						_screenName(row.id("UserId")) + " status=" +
							WorkflowConstants.getStatusLabel((int)row.id("Status")) +
								" display=" + _date(row.get("DisplayDate")) + " expiration=" +
									_date(row.get("ExpirationDate")) + " smallImageURL=" +
										row.str("SmallImageURL") + "\n  content: " +
											row.str("Content");
			case "DLFolder":
				return "folder " + row.id("FolderId") + " \"" + row.str("Name") + "\" in " +
					row.id("ParentFolderId");
			case "DLFileEntry":
				return "file " + row.id("FileEntryId") + " \"" + row.str("Title") +
					"\" in folder " + row.id("FolderId") + " (" + row.get("Size") + " bytes, " +
						row.str("MimeType") + ") uuid=" + row.str("Uuid");
			case "AssetLink":
				return "asset link " + row.id("EntryId1") + " -> " + row.id("EntryId2") +
					" type " + row.get("Type");
			case "MBMessage":
				return "message " + row.id("MessageId") + " on " + row.id("ClassPK") + " by " +
					_screenName(row.id("UserId")) + " status=" +
						WorkflowConstants.getStatusLabel((int)row.id("Status")) + " \"" +
							row.str("Subject") + "\": " + row.str("Body");
			case "ExpandoValue":
				return "custom field " + row.str("Name") + " of " +
					_screenName(row.id("ClassPK")) + " = " + row.str("Data");
			default:
				return "indexed article " + row.str("articleId") + " v" + row.str("version") +
					" status=" + row.str("status") + " latest=" + row.str("latest") +
						" ddmStructureKey=" + row.str("ddmStructureKey") + " userId=" +
							row.str("userId");
		}
	}

	private String _replaceVars(String value) {
		Matcher matcher = Pattern.compile("\\{(\\w+)\\}").matcher(value);
		StringBuffer sb = new StringBuffer();

		while (matcher.find()) {
			matcher.appendReplacement(
				sb, Matcher.quoteReplacement(vars.getOrDefault(matcher.group(1), "")));
		}

		matcher.appendTail(sb);

		return sb.toString();
	}

	private String _screenName(long userId) {
		Row user = data.get("User", userId);

		return (user == null) ? String.valueOf(userId) : user.str("ScreenName");
	}

	private void _seed() throws Exception {
		Data.current = data;

		long companyId = data.next();
		long companyGroupId = data.next();
		long groupId = data.next();

		data.put(
			"Company", "CompanyId",
			new Row().with("CompanyId", companyId, "GroupId", companyGroupId));
		data.put(
			"Group", "GroupId",
			new People.GroupRow().with(
				"GroupId", groupId, "CompanyId", companyId, "Name", "Turismo", "FriendlyURL",
				"/turismo", "TypeSettings", ""));
		data.put(
			"Layout", "Plid",
			new Row().with(
				"Plid", data.next(), "GroupId", groupId, "FriendlyURL", "/ofertas", "Uuid",
				"ofertas-layout"));

		Map<String, Long> roles = new HashMap<>();

		for (String role : new String[] {People.SITE_ADMINISTRATOR, "Empresa", "Touroperador"}) {
			roles.put(role, data.next());
			data.put("Role", "RoleId", new Row().with("RoleId", roles.get(role), "Name", role));
		}

		String[][] users = {
			{"admin", People.SITE_ADMINISTRATOR}, {"empresa", "Empresa"},
			{"touroperador", "Touroperador"}
		};

		for (String[] user : users) {
			long userId = data.next();

			data.put(
				"User", "UserId",
				new People.UserRow().with(
					"UserId", userId, "CompanyId", companyId, "ScreenName", user[0],
					"EmailAddress", user[0] + "@turismo.example", "FullName", user[0]));

			vars.put(user[0], String.valueOf(userId));
			data.put(
				"UserGroupRole", "Id",
				new People.UserGroupRoleRow().with(
					"Id", data.next(), "UserId", userId, "GroupId", groupId, "RoleId",
					roles.get(user[1])));
		}

		data.put(
			"ExpandoColumn", "ColumnId",
			new Row().with(
				"ColumnId", data.next(), "CompanyId", companyId, "ClassName",
				User.class.getName(), "Name", "owner_articles", "Type",
				ExpandoColumnConstants.STRING));

		long offerId = _structure(groupId, "OFERTA", "Oferta", "structures/oferta");
		long getawayId = _structure(groupId, "ESCAPADA", "Escapada", "structures/escapada");

		_structure(groupId, "ALOJAMIENTO", "Alojamiento", "alojamiento");

		long folderId = new Documents.FolderService().addFolder(
			userId("admin"), groupId, groupId, false, 0, "Ofertas y escapadas", "", false,
			new ServiceContext()).getFolderId();

		String[][] settings = {
			{"offerDDMStructureId", String.valueOf(offerId)},
			{"getawayDDMStructureId", String.valueOf(getawayId)},
			{"parentFolderId", String.valueOf(folderId)},
			{"adminRoleIds", String.valueOf(roles.get(People.SITE_ADMINISTRATOR))},
			{"enterpriseRoleId", String.valueOf(roles.get("Empresa"))},
			{"tourOperatorRoleId", String.valueOf(roles.get("Touroperador"))},
			{"mailfrom", "Ofertas y escapadas <ofertas@turismo.example>"},
			{"domain", PORTAL_URL}, {"title", "Ofertas y escapadas"},
			{"imageHeader", "cabecera.png"}, {"imageFoot", "pie.png"},
			{"css", "body { font-family: sans-serif; }"},
			{"bodyAdmin", _resource("mail-admin.vm")},
			{"bodyClient", _resource("mail-client.vm")}
		};

		for (String portlet : new String[] {"public", "admin"}) {
			MockPortletPreferences portletPreferences = new MockPortletPreferences();

			for (String[] setting : settings) {
				portletPreferences.setValue(setting[0], setting[1]);
			}

			preferences.put(portlet, portletPreferences);
		}

		_groupId = groupId;

		JournalArticle accommodation = addArticle(
			"empresa", "ALOJAMIENTO", "Hotel La Playa",
			"<root available-locales=\"es_ES\" default-locale=\"es_ES\"><dynamic-element " +
				"name=\"Nombre\" type=\"text\" index-type=\"keyword\"><dynamic-content " +
					"language-id=\"es_ES\"><![CDATA[Hotel La Playa]]></dynamic-content>" +
						"</dynamic-element></root>");

		vars.put("offer", String.valueOf(offerId));
		vars.put("getaway", String.valueOf(getawayId));
		vars.put("folder", String.valueOf(folderId));
		vars.put("groupId", String.valueOf(groupId));
		vars.put("accommodation", accommodation.getArticleId());
		vars.put(
			"accommodationEntry",
			String.valueOf(
				new Journal.AssetEntryService().fetchEntry(
					JournalArticle.class.getName(), accommodation.getResourcePrimKey()
				).getEntryId()));
	}

	private String _resource(String name) throws Exception {
		try (InputStream inputStream = Site.class.getClassLoader().getResourceAsStream(name)) {
			return new String(inputStream.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	private long _structure(long groupId, String key, String name, String path)
		throws Exception {

		long structureId = data.next();

		data.put(
			"DDMStructure", "StructureId",
			new Journal.Structure().with(
				"StructureId", structureId, "GroupId", groupId, "StructureKey", key, "Name",
				name, "DDMForm",
				Journal.StructureService.parse(_resource(path + ".json"))));

		String script = path.startsWith("structures/") ? _resource(path + ".ftl") : "";

		data.put(
			"DDMTemplate", "TemplateId",
			new Row().with(
				"TemplateId", data.next(), "GroupId", groupId, "ClassPK", structureId,
				"TemplateKey", key, "Language", "ftl", "Script", script));

		return structureId;
	}

	private ThemeDisplay _themeDisplay(String screenName, Action action) throws Exception {
		long userId = userId(screenName);

		ThemeDisplay themeDisplay = new ThemeDisplay();

		themeDisplay.setCompany(
			data.model(Company.class, data.first("Company", row -> true)));
		themeDisplay.setScopeGroupId(_groupId);
		themeDisplay.setSiteGroupId(_groupId);
		themeDisplay.setUser(data.model(User.class, data.get("User", userId)));
		themeDisplay.setRealUser(themeDisplay.getUser());
		themeDisplay.setLayout(data.model(Layout.class, data.first("Layout", row -> true)));
		themeDisplay.setPlid(themeDisplay.getLayout().getPlid());
		themeDisplay.setPermissionChecker(permissionChecker(screenName));
		// Time zone, locale and language are fixed here for every user, whereas the portal takes
		// them from the user's and the site's settings and from the request.
		themeDisplay.setTimeZone(Data.TIME_ZONE);
		themeDisplay.setLocale(Journal.LOCALE);
		themeDisplay.setLanguageId("es_ES");
		themeDisplay.setSiteDefaultLocale(Journal.LOCALE);
		themeDisplay.setPortalURL(PORTAL_URL);
		themeDisplay.setRequest(action.httpServletRequest);

		return themeDisplay;
	}

	private void _updateVars() {
		for (Row article : data.table("JournalArticle").values()) {
			if (!article.str("DDMStructureKey").equals("ALOJAMIENTO")) {
				vars.put("article", article.str("ArticleId"));
			}
		}

		for (Row message : data.table("MBMessage").values()) {
			vars.put("message", message.str("MessageId"));
		}
	}

	private static final String[] _TABLES = {
		"JournalArticle", "DLFolder", "DLFileEntry", "AssetLink", "MBMessage", "ExpandoValue",
		"Index"
	};

	private long _groupId;

}
