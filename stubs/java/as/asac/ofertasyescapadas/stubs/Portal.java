/**
 * Stands in for Liferay Portal: not part of the module. Hands the portal's services to the Util
 * classes the way Liferay 7.3 does (OSGi service trackers, the bean locator, the registry and the
 * instance setters), with the real portal-impl classes wherever they run on Java 17; plus the
 * Portal, Language, JSON, XML, template and upload stand-ins.
 */
package as.asac.ofertasyescapadas.stubs;

import as.asac.ofertasyescapadas.constants.OfertasYEscapadasPortletKeys;

import com.liferay.asset.kernel.service.AssetEntryLocalService;
import com.liferay.asset.kernel.service.AssetLinkLocalService;
import com.liferay.document.library.kernel.service.DLAppLocalService;
import com.liferay.document.library.kernel.service.DLFileEntryLocalService;
import com.liferay.document.library.kernel.service.DLFolderLocalService;
import com.liferay.dynamic.data.mapping.service.DDMStructureLocalService;
import com.liferay.expando.kernel.model.ExpandoBridge;
import com.liferay.expando.kernel.util.ExpandoBridgeFactory;
import com.liferay.item.selector.ItemSelectorCriterion;
import com.liferay.item.selector.ItemSelectorReturnType;
import com.liferay.journal.service.JournalArticleLocalService;
import com.liferay.mail.kernel.service.MailService;
import com.liferay.message.boards.service.MBMessageLocalService;
import com.liferay.portal.bean.BeanPropertiesImpl;
import com.liferay.portal.json.JSONObjectImpl;
import com.liferay.portal.kernel.bean.BeanLocator;
import com.liferay.portal.kernel.bean.BeanPropertiesUtil;
import com.liferay.portal.kernel.bean.PortalBeanLocatorUtil;
import com.liferay.portal.kernel.json.JSONFactory;
import com.liferay.portal.kernel.json.JSONFactoryUtil;
import com.liferay.portal.kernel.json.JSONObject;
import com.liferay.portal.kernel.language.Language;
import com.liferay.portal.kernel.language.LanguageUtil;
import com.liferay.portal.kernel.model.Layout;
import com.liferay.portal.kernel.model.Portlet;
import com.liferay.portal.kernel.model.PortletApp;
import com.liferay.portal.kernel.portlet.LiferayPortletConfig;
import com.liferay.portal.kernel.portlet.LiferayPortletURL;
import com.liferay.portal.kernel.portlet.PortletBag;
import com.liferay.portal.kernel.portlet.PortletBagPool;
import com.liferay.portal.kernel.portlet.PortletConfigFactory;
import com.liferay.portal.kernel.portlet.PortletConfigFactoryUtil;
import com.liferay.portal.kernel.portlet.PortletURLFactory;
import com.liferay.portal.kernel.portlet.PortletURLFactoryUtil;
import com.liferay.portal.kernel.portlet.LiferayPortletRequest;
import com.liferay.portal.kernel.portlet.RequestBackedPortletURLFactory;
import com.liferay.portal.kernel.search.IndexSearcherHelper;
import com.liferay.portal.kernel.search.Indexer;
import com.liferay.portal.kernel.search.IndexerRegistry;
import com.liferay.portal.kernel.security.auth.PrincipalException;
import com.liferay.portal.kernel.security.permission.ActionKeys;
import com.liferay.portal.kernel.security.permission.PermissionChecker;
import com.liferay.portal.kernel.security.permission.ResourceActions;
import com.liferay.portal.kernel.security.permission.ResourceActionsUtil;
import com.liferay.portal.kernel.service.GroupLocalService;
import com.liferay.portal.kernel.service.LayoutLocalService;
import com.liferay.portal.kernel.service.PortletLocalService;
import com.liferay.portal.kernel.service.UserGroupRoleLocalService;
import com.liferay.portal.kernel.service.UserLocalService;
import com.liferay.portal.kernel.service.permission.PortletPermission;
import com.liferay.portal.kernel.service.permission.PortletPermissionUtil;
import com.liferay.portal.kernel.template.Template;
import com.liferay.portal.kernel.template.TemplateConstants;
import com.liferay.portal.kernel.template.TemplateManager;
import com.liferay.portal.kernel.template.TemplateResource;
import com.liferay.portal.kernel.theme.ThemeDisplay;
import com.liferay.portal.kernel.upload.UploadPortletRequest;
import com.liferay.portal.kernel.util.CalendarFactoryUtil;
import com.liferay.portal.kernel.util.DateFormatFactoryUtil;
import com.liferay.portal.kernel.util.FastDateFormatFactoryUtil;
import com.liferay.portal.kernel.util.FileUtil;
import com.liferay.portal.kernel.util.HtmlUtil;
import com.liferay.portal.kernel.util.LocaleUtil;
import com.liferay.portal.kernel.util.LocalizationUtil;
import com.liferay.portal.kernel.util.MimeTypes;
import com.liferay.portal.kernel.util.MimeTypesUtil;
import com.liferay.portal.kernel.util.PortalUtil;
import com.liferay.portal.kernel.util.Props;
import com.liferay.portal.kernel.util.URLCodec;
import com.liferay.portal.kernel.util.PropsUtil;
import com.liferay.portal.kernel.util.WebKeys;
import com.liferay.portal.kernel.xml.Document;
import com.liferay.portal.kernel.xml.SAXReader;
import com.liferay.portal.kernel.xml.SAXReaderUtil;
import com.liferay.portal.kernel.xml.UnsecureSAXReaderUtil;
import com.liferay.portal.util.CalendarFactoryImpl;
import com.liferay.portal.util.DateFormatFactoryImpl;
import com.liferay.portal.util.FastDateFormatFactoryImpl;
import com.liferay.portal.util.HtmlImpl;
import com.liferay.portal.util.LocalizationImpl;
import com.liferay.portal.xml.DocumentImpl;
import com.liferay.portletmvc4spring.test.mock.web.portlet.MockActionResponse;
import com.liferay.registry.BasicRegistryImpl;
import com.liferay.registry.Registry;
import com.liferay.registry.RegistryUtil;
import com.liferay.registry.collections.ServiceReferenceMapper;
import com.liferay.registry.collections.ServiceTrackerMap;
import com.liferay.registry.collections.ServiceTrackerMapFactory;
import com.liferay.registry.collections.ServiceTrackerMapFactoryUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.Serializable;
import java.io.StringReader;
import java.io.Writer;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;

import javax.imageio.ImageIO;

import javax.portlet.ActionRequest;
import javax.portlet.ActionResponse;
import javax.portlet.PortletConfig;
import javax.portlet.PortletRequest;
import javax.portlet.PortletURL;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;

import org.dom4j.DocumentHelper;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.connect.FrameworkUtilHelper;

import org.springframework.mock.web.MockServletContext;

public class Portal {

	/**
	 * Wires the stand-in into the Util classes; once per JVM, before any of them loads.
	 */
	public static synchronized void boot() throws Exception {
		if (_booted) {
			return;
		}

		_booted = true;

		Journal.ArticleService articles = new Journal.ArticleService();
		Journal.Index index = new Journal.Index();
		People.UserService users = new People.UserService();
		Documents.FileEntryService files = new Documents.FileEntryService();

		_osgi.put(
			JournalArticleLocalService.class.getName(),
			Stand.of(JournalArticleLocalService.class, articles));
		_osgi.put(
			DDMStructureLocalService.class.getName(),
			Stand.of(DDMStructureLocalService.class, new Journal.StructureService()));
		_osgi.put(
			MBMessageLocalService.class.getName(),
			Stand.of(MBMessageLocalService.class, new People.MessageService()));

		Map<String, Object> beans = new HashMap<>();

		beans.put(
			AssetEntryLocalService.class.getName(),
			Stand.of(AssetEntryLocalService.class, new Journal.AssetEntryService()));
		beans.put(
			AssetLinkLocalService.class.getName(),
			Stand.of(AssetLinkLocalService.class, new Journal.AssetLinkService()));
		beans.put(
			DLFolderLocalService.class.getName(),
			Stand.of(DLFolderLocalService.class, new Documents.FolderService()));
		beans.put(DLAppLocalService.class.getName(), Stand.of(DLAppLocalService.class, files));
		beans.put(
			DLFileEntryLocalService.class.getName(),
			Stand.of(DLFileEntryLocalService.class, files));
		beans.put(GroupLocalService.class.getName(), Stand.of(GroupLocalService.class, users));
		beans.put(LayoutLocalService.class.getName(), Stand.of(LayoutLocalService.class, users));
		beans.put(UserLocalService.class.getName(), Stand.of(UserLocalService.class, users));
		beans.put(
			UserGroupRoleLocalService.class.getName(),
			Stand.of(UserGroupRoleLocalService.class, users));
		beans.put(MailService.class.getName(), Stand.of(MailService.class, new People.Mail()));
		beans.put(
			PortletLocalService.class.getName(),
			Stand.of(PortletLocalService.class, new PortletApps()));

		PortalBeanLocatorUtil.setBeanLocator(
			Stand.of(BeanLocator.class, new Beans(beans)));

		Registry registry = new BasicRegistryImpl();

		RegistryUtil.setRegistry(registry);

		Indexer<?> indexer = Stand.of(Indexer.class, index);

		ServiceTrackerMapFactoryUtil.setServiceTrackerMapFactory(
			Stand.of(ServiceTrackerMapFactory.class, new TrackerMaps()));

		registry.registerService(
			IndexerRegistry.class, Stand.of(IndexerRegistry.class, new Indexers(indexer)));
		registry.registerService(
			IndexSearcherHelper.class, Stand.of(IndexSearcherHelper.class, index));
		registry.registerService(
			ExpandoBridgeFactory.class,
			Stand.of(ExpandoBridgeFactory.class, new People.ExpandoFactory()));
		registry.registerService(
			TemplateManager.class, Stand.of(TemplateManager.class, new Velocity()),
			Collections.singletonMap("language.type", "vm"));

		PropsUtil.setProps(Stand.of(Props.class, new PortalProperties()));

		new PortletPermissionUtil().setPortletPermission(
			Stand.of(PortletPermission.class, new PortletPermissionMethods()));
		new PortletURLFactoryUtil().setPortletURLFactory(
			Stand.of(PortletURLFactory.class, new PortletURLs()));
		new PortletConfigFactoryUtil().setPortletConfigFactory(
			Stand.of(PortletConfigFactory.class, new PortletApps()));

		for (String portletId : new String[] {
				OfertasYEscapadasPortletKeys.OFERTASYESCAPADAS,
				OfertasYEscapadasPortletKeys.OFERTASYESCAPADAS_ADMIN
			}) {

			PortletBagPool.put(portletId, Stand.of(PortletBag.class, new PortletApps()));
		}

		new ResourceActionsUtil().setResourceActions(
			Stand.of(ResourceActions.class, new DefaultActions()));
		new JSONFactoryUtil().setJSONFactory(Stand.of(JSONFactory.class, new Json()));
		new SAXReaderUtil().setSAXReader(Stand.of(SAXReader.class, new Xml()));
		new UnsecureSAXReaderUtil().setSAXReader(Stand.of(SAXReader.class, new Xml()));
		new LanguageUtil().setLanguage(Stand.of(Language.class, new Lang()));
		new PortalUtil().setPortal(
			Stand.of(com.liferay.portal.kernel.util.Portal.class, new PortalMethods()));
		new LocalizationUtil().setLocalization(new LocalizationImpl());
		new CalendarFactoryUtil().setCalendarFactory(new CalendarFactoryImpl());
		new FastDateFormatFactoryUtil().setFastDateFormatFactory(
			new FastDateFormatFactoryImpl());
		new DateFormatFactoryUtil().setDateFormatFactory(new DateFormatFactoryImpl());
		new FileUtil().setFile(
			Stand.of(com.liferay.portal.kernel.util.File.class, new FileMethods()));
		new HtmlUtil().setHtml(new HtmlImpl());
		new BeanPropertiesUtil().setBeanProperties(new BeanPropertiesImpl());
		new MimeTypesUtil().setMimeTypes(Stand.of(MimeTypes.class, new Mime()));

		LocaleUtil.setDefault("es", "ES", "");

		// portal-impl names an image reader of a library that the portal ships and this
		// classpath lacks: ImageIO starts with the JDK's readers only

		Thread thread = Thread.currentThread();

		ClassLoader classLoader = thread.getContextClassLoader();

		thread.setContextClassLoader(new ClassLoader(null) {
		});

		ImageIO.getImageReadersByFormatName("png");

		thread.setContextClassLoader(classLoader);
	}

	/**
	 * The OSGi framework of the service trackers: one bundle whose context answers from the
	 * services registered by boot().
	 */
	public static class Framework implements FrameworkUtilHelper {

		@Override
		public Optional<Bundle> getBundle(Class<?> classFromBundle) {
			return Optional.of(Stand.of(Bundle.class, new BundleMethods()));
		}

	}

	public static class BundleMethods {

		public BundleContext getBundleContext() {
			return Stand.of(BundleContext.class, this);
		}

		/**
		 * The listener is dropped, so no service tracker hears of a service that changes after it
		 * opens; a real bundle context notifies it.
		 */
		public void addServiceListener(Object listener, String filter) {
		}

		public org.osgi.framework.Filter createFilter(String filter) throws Exception {
			return FrameworkUtil.createFilter(filter);
		}

		public Object getService(ServiceReference<?> reference) {
			return _osgi.get((String)reference.getProperty("objectClass"));
		}

		/**
		 * The filter is ignored, and each class has at most one reference, whose service.id is
		 * always 1.
		 */
		public ServiceReference<?>[] getServiceReferences(String clazz, String filter) {
			if (!_osgi.containsKey(clazz)) {
				return null;
			}

			Map<String, Object> properties = new HashMap<>();

			properties.put("objectClass", clazz);
			properties.put("service.id", 1L);

			return new ServiceReference<?>[] {
				Stand.of(ServiceReference.class, new Reference(properties))
			};
		}

		public boolean ungetService(ServiceReference<?> reference) {
			return true;
		}

	}

	public static class Reference {

		public Reference(Map<String, Object> properties) {
			_properties = properties;
		}

		/**
		 * Every reference ranks equal here; OSGi orders references by service.ranking and then
		 * service.id.
		 */
		public int compareTo(Object other) {
			return 0;
		}

		public Object getProperty(String key) {
			return _properties.get(key);
		}

		private final Map<String, Object> _properties;

	}

	public static class Beans {

		public Beans(Map<String, Object> beans) {
			_beans = beans;
		}

		public ClassLoader getClassLoader() {
			return Portal.class.getClassLoader();
		}

		public Object locate(String name) {
			Object bean = _beans.get(name);

			if (bean == null) {
				throw new UnsupportedOperationException(name + " is not in the stand-in");
			}

			return bean;
		}

		private final Map<String, Object> _beans;

	}

	/**
	 * The module's two portlets, their configuration, and the servlet context of the bundle,
	 * which is not a WAR: its JSPs are under the portal's paths.
	 */
	public static class PortletApps {

		public PortletConfig create(Portlet portlet, ServletContext servletContext)
			throws Exception {

			return Stand.of(
				LiferayPortletConfig.class, new Site.Config(portlet.getPortletId()));
		}

		public PortletApp getPortletApp(String servletContextName) {
			return Stand.of(PortletApp.class, new Stand.Row().with("WARFile", false));
		}

		public Portlet getPortletById(long companyId, String portletId) {
			return Stand.of(
				Portlet.class,
				new Stand.Row().with(
					"PortletId", portletId, "PortletName", portletId, "CompanyId", companyId));
		}

		public ServletContext getServletContext() {
			return new MockServletContext();
		}

	}

	/**
	 * The configuration of a portlet is for the site's administrators.
	 */
	public static class PortletPermissionMethods {

		public void check(
				PermissionChecker permissionChecker, long groupId, Layout layout,
				String portletId, String actionId)
			throws PrincipalException {

			if (!permissionChecker.isGroupAdmin(groupId)) {
				throw new PrincipalException.MustHavePermission(
					permissionChecker, Portlet.class.getName(), portletId, actionId);
			}
		}

	}

	/**
	 * PortletURLFactory: a URL of the page with the portlet's namespaced parameters.
	 */
	public static class PortletURLs {

		public LiferayPortletURL create(
			HttpServletRequest request, String portletId, Layout layout, String lifecycle) {

			return Stand.of(LiferayPortletURL.class, new URL(request, portletId, lifecycle));
		}

		public LiferayPortletURL create(
			HttpServletRequest request, String portletId, long plid, String lifecycle) {

			// The plid is dropped, and the Layout is ignored by the other overload too, so every
			// URL is built on the request's current page.
			return create(request, portletId, (Layout)null, lifecycle);
		}

	}

	public static class URL {

		public URL(HttpServletRequest request, String portletId, String lifecycle) {
			_request = request;
			_portletId = portletId;
			_lifecycle = lifecycle;
		}

		public void setParameter(String name, String value) {
			_parameters.put(name, value);
		}

		@Override
		public String toString() {
			ThemeDisplay themeDisplay = (ThemeDisplay)_request.getAttribute(
				WebKeys.THEME_DISPLAY);

			StringBuilder sb = new StringBuilder();

			try {
				sb.append(new PortalMethods().getLayoutFullURL(themeDisplay));
			}
			catch (Exception e) {
				throw new IllegalStateException(e);
			}

			sb.append("?p_p_id=" + _portletId + "&p_p_lifecycle=");
			// Any lifecycle other than render gives 1, including the resource phase, for which
			// Liferay writes 2.
			sb.append(_lifecycle.equals(PortletRequest.RENDER_PHASE) ? "0" : "1");

			for (Map.Entry<String, String> entry : _parameters.entrySet()) {
				sb.append(
					"&_" + _portletId + "_" + entry.getKey() + "=" +
						URLCodec.encodeURL(entry.getValue()));
			}

			return sb.toString();
		}

		private final String _lifecycle;
		private final Map<String, String> _parameters = new LinkedHashMap<>();
		private final String _portletId;
		private final HttpServletRequest _request;

	}

	/**
	 * The module registers no MVC commands: every map of them is empty.
	 */
	public static class TrackerMaps {

		public ServiceTrackerMap<?, ?> openSingleValueMap(
			Class<?> clazz, String filter, ServiceReferenceMapper<?, ?> mapper) {

			return Stand.of(ServiceTrackerMap.class, this);
		}

		public Object getService(Object key) {
			return null;
		}

	}

	public static class Indexers {

		public Indexers(Indexer<?> indexer) {
			_indexer = indexer;
		}

		/**
		 * The class is ignored: any class, even one with no indexer in Liferay, gets the single
		 * journal indexer.
		 */
		public Indexer<?> getIndexer(Class<?> clazz) {
			return _indexer;
		}

		private final Indexer<?> _indexer;

	}

	/**
	 * The portal's properties that the code asks for.
	 */
	public static class PortalProperties {

		public String get(String key) {
			// Only xml.security.enabled is known; every other key gives null here, where Liferay
			// would read portal.properties.
			return _properties.get(key);
		}

		private final Map<String, String> _properties = Collections.singletonMap(
			"xml.security.enabled", "true");

	}

	/**
	 * The actions that site members and guests get on a new web content article.
	 */
	public static class DefaultActions {

		/**
		 * The resource name is ignored: every model gets VIEW and ADD_DISCUSSION for members and
		 * VIEW for guests.
		 */
		public List<String> getModelResourceGroupDefaultActions(String name) {
			return Arrays.asList(ActionKeys.VIEW, ActionKeys.ADD_DISCUSSION);
		}

		public List<String> getModelResourceGuestDefaultActions(String name) {
			return Arrays.asList(ActionKeys.VIEW);
		}

	}

	/**
	 * The item selector: a render URL of its portlet that names the criteria, the return types
	 * and the event fired on a choice.
	 */
	public static class ItemSelectorMethods {

		public PortletURL getItemSelectorURL(
			RequestBackedPortletURLFactory requestBackedPortletURLFactory,
			String itemSelectedEventName, ItemSelectorCriterion... itemSelectorCriteria) {

			PortletURL portletURL = requestBackedPortletURLFactory.createRenderURL(
				"com_liferay_item_selector_web_portlet_ItemSelectorPortlet");

			List<String> criteria = new ArrayList<>();

			for (ItemSelectorCriterion itemSelectorCriterion : itemSelectorCriteria) {
				criteria.add(itemSelectorCriterion.getClass().getName());

				for (ItemSelectorReturnType returnType :
						itemSelectorCriterion.getDesiredItemSelectorReturnTypes()) {

					portletURL.setParameter(
						(criteria.size() - 1) + "_desiredItemSelectorReturnTypes",
						returnType.getClass().getName());
				}
			}

			portletURL.setParameter("criteria", String.join(",", criteria));
			portletURL.setParameter("itemSelectedEventName", itemSelectedEventName);

			return portletURL;
		}

	}

	public static class Json {

		public JSONObject createJSONObject() {
			return new JSONObjectImpl();
		}

		public JSONObject createJSONObject(String json) throws Exception {
			return new JSONObjectImpl(json);
		}

	}

	/**
	 * Parses with dom4j and hands out portal-impl's DocumentImpl.
	 */
	public static class Xml {

		public Document createDocument() {
			return new DocumentImpl(DocumentHelper.createDocument());
		}

		public Document read(Reader reader) throws Exception {
			return new DocumentImpl(new org.dom4j.io.SAXReader().read(reader));
		}

		public Document read(String xml) throws Exception {
			return read(new StringReader(xml));
		}

	}

	/**
	 * FileUtil: portal-impl's FileImpl reaches PropsValues, which does not load on Java 17.
	 */
	public static class FileMethods {

		public byte[] getBytes(File file) throws IOException {
			return (file == null) ? null : Files.readAllBytes(file.toPath());
		}

		public String getExtension(String fileName) {
			int period = fileName.lastIndexOf('.');

			return (period < 0) ? "" : fileName.substring(period + 1).toLowerCase();
		}

	}

	public static class Mime {

		public String getContentType(File file) {
			// Only the file name's extension is used, and an unknown one gives null; Liferay's
			// MimeTypes also examines the file's content.
			return URLConnection.guessContentTypeFromName(file.getName());
		}

		public boolean isWebImage(String mimeType) {
			// Any image/ type counts here, where Liferay accepts only the image types in its list
			// of web images.
			return (mimeType != null) && mimeType.startsWith("image/");
		}

	}

	/**
	 * Language: the keys of the module's resource bundle, content/Language.properties.
	 */
	public static class Lang {

		public String format(HttpServletRequest request, String pattern, Object argument) {
			return MessageFormat.format(get(request, pattern), argument);
		}

		public String get(HttpServletRequest request, String key) {
			// The request's locale is ignored: every text comes from the single bundle in
			// Journal.LOCALE.
			return get(Journal.LOCALE, key);
		}

		public String get(Locale locale, String key) {
			return _bundle().getProperty(key, key);
		}

		public Set<Locale> getAvailableLocales() {
			return Collections.singleton(Journal.LOCALE);
		}

		public String getLanguageId(Locale locale) {
			return LocaleUtil.toLanguageId(locale);
		}

		private static Properties _bundle() {
			if (_properties == null) {
				Properties properties = new Properties();

				try (Reader reader = new InputStreamReader(
						Portal.class.getClassLoader().getResourceAsStream(
							"content/Language.properties"),
						StandardCharsets.UTF_8)) {

					properties.load(reader);
				}
				catch (Exception e) {
					throw new IllegalStateException(e);
				}

				_properties = properties;
			}

			return _properties;
		}

		private static Properties _properties;

	}

	/**
	 * TemplateManager for templates of type vm, rendered with Apache Velocity.
	 */
	public static class Velocity {

		public Template getTemplate(TemplateResource templateResource, boolean restricted) {
			return Stand.of(
				Template.class, new VelocityTemplate(_velocityEngine, templateResource));
		}

		public String getName() {
			return TemplateConstants.LANG_TYPE_VM;
		}

		public void init() {
			_velocityEngine = new VelocityEngine();

			_velocityEngine.init();
		}

		private VelocityEngine _velocityEngine;

	}

	public static class VelocityTemplate extends HashMap<String, Object> {

		public void processTemplate(Writer writer) throws Exception {
			_velocityEngine.evaluate(
				new VelocityContext(this), writer, _templateResource.getTemplateId(),
				_templateResource.getReader());
		}

		// Declared here: the stand-in does not forward to members that HashMap declares

		@Override
		public Object put(String key, Object value) {
			return super.put(key, value);
		}

		private VelocityTemplate(
			VelocityEngine velocityEngine, TemplateResource templateResource) {

			_velocityEngine = velocityEngine;
			_templateResource = templateResource;
		}

		private final TemplateResource _templateResource;
		private final VelocityEngine _velocityEngine;

	}

	/**
	 * The portal's part of a request: the servlet request behind a portlet request, its upload
	 * request and the page URL.
	 */
	public static class PortalMethods {

		public void copyRequestParameters(
			ActionRequest actionRequest, ActionResponse actionResponse) {

			if (((MockActionResponse)actionResponse).getRedirectedUrl() != null) {
				return;
			}

			for (Map.Entry<String, String[]> entry :
					actionRequest.getParameterMap().entrySet()) {

				actionResponse.setRenderParameter(entry.getKey(), entry.getValue());
			}
		}

		public String escapeRedirect(String url) {
			// Only an empty string, a path and a URL under Site.PORTAL_URL pass; any other host
			// gives null, with none of Liferay's allowed domains or hosts.
			if (url.isEmpty() || url.startsWith("/") || url.startsWith(Site.PORTAL_URL + "/")) {
				return url;
			}

			return null;
		}

		public String getCurrentURL(PortletRequest portletRequest) throws Exception {
			return getLayoutURL(
				(ThemeDisplay)portletRequest.getAttribute(WebKeys.THEME_DISPLAY));
		}

		public Map<String, Serializable> getExpandoBridgeAttributes(
			ExpandoBridge expandoBridge, PortletRequest portletRequest) {

			// Always empty here, whereas Liferay collects the custom field values posted in the
			// request.
			return new HashMap<>();
		}

		public HttpServletRequest getHttpServletRequest(PortletRequest portletRequest) {
			return ((Site.Action)portletRequest).httpServletRequest;
		}

		public LiferayPortletRequest getLiferayPortletRequest(PortletRequest portletRequest) {
			return Stand.of(LiferayPortletRequest.class, portletRequest);
		}

		public String getLayoutFullURL(ThemeDisplay themeDisplay) throws Exception {
			return themeDisplay.getPortalURL() + getLayoutURL(themeDisplay);
		}

		public String getLayoutURL(ThemeDisplay themeDisplay) throws Exception {
			return getPathFriendlyURLPublic() + themeDisplay.getScopeGroup().getFriendlyURL() +
				themeDisplay.getLayout().getFriendlyURL();
		}

		public String getPathFriendlyURLPrivateGroup() {
			return "/group";
		}

		public String getPathFriendlyURLPrivateUser() {
			return "/user";
		}

		public String getPathFriendlyURLPublic() {
			return "/web";
		}

		public String getPathMain() {
			return "/c";
		}

		public String getPortalURL(PortletRequest portletRequest) {
			return Site.PORTAL_URL;
		}

		/**
		 * Returns its argument as it is; Liferay unwraps the request down to the original servlet
		 * request.
		 */
		public HttpServletRequest getOriginalServletRequest(
			HttpServletRequest httpServletRequest) {

			return httpServletRequest;
		}

		public String getPortletId(PortletRequest portletRequest) {
			return (String)portletRequest.getAttribute(WebKeys.PORTLET_ID);
		}

		/**
		 * The groupId is ignored: every site's default locale is Journal.LOCALE.
		 */
		public Locale getSiteDefaultLocale(long groupId) {
			return Journal.LOCALE;
		}

		public UploadPortletRequest getUploadPortletRequest(PortletRequest portletRequest) {
			return Stand.of(UploadPortletRequest.class, new Upload((Site.Action)portletRequest));
		}

	}

	/**
	 * The multipart request: the form's parameters and the files uploaded with it.
	 */
	public static class Upload {

		public Upload(Site.Action action) {
			_action = action;
		}

		public File getFile(String name) {
			return _action.files.get(name);
		}

		public String getParameter(String name) {
			return _action.getParameter(name);
		}

		public String[] getParameterValues(String name) {
			return _action.getParameterValues(name);
		}

		private final Site.Action _action;

	}

	private static boolean _booted;
	private static final Map<String, Object> _osgi = new HashMap<>();

}
