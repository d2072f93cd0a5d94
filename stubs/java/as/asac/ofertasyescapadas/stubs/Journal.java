/**
 * Stands in for Liferay Portal: not part of the module. Web content (journal articles with their
 * versions), web content structures and templates, asset entries and links, and the search
 * index, as the portal keeps them.
 */
package as.asac.ofertasyescapadas.stubs;

import as.asac.ofertasyescapadas.stubs.Stand.Row;

import com.liferay.asset.kernel.model.AssetEntry;
import com.liferay.asset.kernel.model.AssetLink;
import com.liferay.asset.kernel.model.AssetLinkConstants;
import com.liferay.dynamic.data.mapping.model.DDMForm;
import com.liferay.dynamic.data.mapping.model.DDMFormField;
import com.liferay.dynamic.data.mapping.model.DDMFormFieldOptions;
import com.liferay.dynamic.data.mapping.model.DDMStructure;
import com.liferay.dynamic.data.mapping.model.DDMTemplate;
import com.liferay.dynamic.data.mapping.model.LocalizedValue;
import com.liferay.journal.exception.NoSuchArticleException;
import com.liferay.journal.model.JournalArticle;
import com.liferay.portal.kernel.exception.NoSuchUserException;
import com.liferay.portal.kernel.exception.PortalException;
import com.liferay.portal.kernel.json.JSONArray;
import com.liferay.portal.kernel.json.JSONFactoryUtil;
import com.liferay.portal.kernel.json.JSONObject;
import com.liferay.portal.kernel.search.BooleanClause;
import com.liferay.portal.kernel.search.BooleanClauseOccur;
import com.liferay.portal.kernel.search.BooleanQuery;
import com.liferay.portal.kernel.search.Document;
import com.liferay.portal.kernel.search.Hits;
import com.liferay.portal.kernel.search.HitsImpl;
import com.liferay.portal.kernel.search.Query;
import com.liferay.portal.kernel.search.SearchContext;
import com.liferay.portal.kernel.search.generic.MatchQuery;
import com.liferay.portal.kernel.service.ServiceContext;
import com.liferay.portal.kernel.workflow.WorkflowConstants;
import com.liferay.portal.kernel.xml.Node;
import com.liferay.portal.kernel.xml.SAXReaderUtil;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class Journal {

	public static final Locale LOCALE = new Locale("es", "ES");

	public static class Article extends Row {

		public DDMStructure getDDMStructure() {
			return Data.current.model(
				DDMStructure.class,
				Data.current.first(
					"DDMStructure",
					row -> row.str("StructureKey").equals(str("DDMStructureKey"))));
		}

		/**
		 * Returns the stored XML whatever languageId asks for, unlike Liferay, which gives the
		 * content for that language.
		 */
		public String getContentByLocale(String languageId) {
			return str("Content");
		}

		public String getTitle() {
			return getTitle(LOCALE);
		}

		@SuppressWarnings("unchecked")
		public String getTitle(Locale locale) {
			Map<Locale, String> titleMap = (Map<Locale, String>)get("TitleMap");

			return (titleMap == null) ? "" : titleMap.getOrDefault(locale, "");
		}

		public boolean isApproved() {
			return id("Status") == WorkflowConstants.STATUS_APPROVED;
		}

	}

	/**
	 * JournalArticleLocalService: every version of an article is a row; the latest version is
	 * the one with the highest version number.
	 */
	public static class ArticleService {

		public JournalArticle addArticle(
				long userId, long groupId, long folderId, long classNameId, long classPK,
				String articleId, boolean autoArticleId, double version,
				Map<Locale, String> titleMap, Map<Locale, String> descriptionMap,
				Map<Locale, String> friendlyURLMap, String content, String ddmStructureKey,
				String ddmTemplateKey, String layoutUuid, int displayDateMonth,
				int displayDateDay, int displayDateYear, int displayDateHour,
				int displayDateMinute, int expirationDateMonth, int expirationDateDay,
				int expirationDateYear, int expirationDateHour, int expirationDateMinute,
				boolean neverExpire, int reviewDateMonth, int reviewDateDay, int reviewDateYear,
				int reviewDateHour, int reviewDateMinute, boolean neverReview,
				boolean indexable, boolean smallImage, String smallImageURL,
				File smallImageFile, Map<String, byte[]> images, String articleURL,
				ServiceContext serviceContext)
			throws PortalException {

			Data data = Data.current;

			Row user = data.get("User", userId);

			if (user == null) {
				throw new NoSuchUserException("{userId=" + userId + "}");
			}

			Article article = new Article();

			article.with(
				"Id", data.next(), "ResourcePrimKey", data.next(), "GroupId", groupId,
				"CompanyId", user.id("CompanyId"), "UserId", userId, "UserName",
				user.str("ScreenName"), "FolderId", folderId, "ArticleId",
				autoArticleId ? String.valueOf(data.next()) : articleId, "Version", 1.0,
				"UrlTitle", titleMap.get(LOCALE).toLowerCase().replaceAll("\\W+", "-"),
				"CreateDate", new Date(), "DDMStructureKey", ddmStructureKey,
				"DDMTemplateKey", ddmTemplateKey);

			_fill(
				article, userId, titleMap, descriptionMap, content, layoutUuid,
				_date(
					displayDateMonth, displayDateDay, displayDateYear, displayDateHour,
					displayDateMinute),
				neverExpire ? null : _date(
					expirationDateMonth, expirationDateDay, expirationDateYear,
					expirationDateHour, expirationDateMinute),
				smallImage, smallImageURL, serviceContext);

			data.put("JournalArticle", "Id", article);

			DDMStructure ddmStructure = article.getDDMStructure();

			data.put(
				"AssetEntry", "EntryId",
				new Row().with(
					"EntryId", data.next(), "GroupId", groupId, "UserId", userId, "ClassName",
					JournalArticle.class.getName(), "ClassPK", article.id("ResourcePrimKey"),
					"ClassTypeId", ddmStructure.getStructureId(), "Title",
					article.getTitle()));

			Index.reindex(article.str("ArticleId"));

			return data.model(JournalArticle.class, article);
		}

		public void deleteArticle(long groupId, String articleId, ServiceContext serviceContext)
			throws PortalException {

			Data data = Data.current;
			JournalArticle article = getArticle(groupId, articleId);

			for (Row version : _versions(groupId, articleId)) {
				data.remove("JournalArticle", version.id("Id"));
			}

			Row entry = data.first(
				"AssetEntry", row -> row.id("ClassPK") == article.getResourcePrimKey());

			if (entry != null) {
				new AssetLinkService().deleteLinks(entry.id("EntryId"));

				data.remove("AssetEntry", entry.id("EntryId"));
			}

			Index.reindex(articleId);
		}

		public JournalArticle fetchArticle(long groupId, String articleId) {
			List<Row> versions = _versions(groupId, articleId);

			return Data.current.model(
				JournalArticle.class,
				versions.isEmpty() ? null : versions.get(versions.size() - 1));
		}

		public JournalArticle fetchLatestArticle(long resourcePrimKey) {
			Row any = Data.current.first(
				"JournalArticle", row -> row.id("ResourcePrimKey") == resourcePrimKey);

			return (any == null) ? null : fetchArticle(any.id("GroupId"), any.str("ArticleId"));
		}

		public JournalArticle getArticle(long groupId, String articleId) throws PortalException {
			JournalArticle article = fetchArticle(groupId, articleId);

			if (article == null) {
				throw new NoSuchArticleException(
					"No JournalArticle exists with the key {groupId=" + groupId +
						", articleId=" + articleId + "}");
			}

			return article;
		}

		public List<JournalArticle> getStructureArticles(String[] ddmStructureKeys) {
			return Data.current.models(
				JournalArticle.class,
				Data.current.find(
					"JournalArticle",
					row -> Arrays.asList(ddmStructureKeys).contains(row.str("DDMStructureKey"))));
		}

		/**
		 * Stores the asset entry's title; categories, tags and links are not kept.
		 */
		public void updateAsset(
			long userId, JournalArticle article, long[] assetCategoryIds,
			String[] assetTagNames, long[] assetLinkEntryIds, Double priority) {

			Row entry = Data.current.first(
				"AssetEntry", row -> row.id("ClassPK") == article.getResourcePrimKey());

			Data.current.put("AssetEntry", "EntryId", entry.with("Title", article.getTitle()));
		}

		public JournalArticle updateArticle(long id, String urlTitle) {
			Row article = Data.current.get("JournalArticle", id);

			Data.current.put("JournalArticle", "Id", article.with("UrlTitle", urlTitle));

			return Data.current.model(JournalArticle.class, article);
		}

		/**
		 * Updates the latest version in place, or adds a new version when the latest one is
		 * approved or expired, as Liferay does.
		 */
		public JournalArticle updateArticle(
				long userId, long groupId, long folderId, String articleId, double version,
				Map<Locale, String> titleMap, Map<Locale, String> descriptionMap,
				Map<Locale, String> friendlyURLMap, String content, String ddmStructureKey,
				String ddmTemplateKey, String layoutUuid, int displayDateMonth,
				int displayDateDay, int displayDateYear, int displayDateHour,
				int displayDateMinute, int expirationDateMonth, int expirationDateDay,
				int expirationDateYear, int expirationDateHour, int expirationDateMinute,
				boolean neverExpire, int reviewDateMonth, int reviewDateDay, int reviewDateYear,
				int reviewDateHour, int reviewDateMinute, boolean neverReview,
				boolean indexable, boolean smallImage, String smallImageURL,
				File smallImageFile, Map<String, byte[]> images, String articleURL,
				ServiceContext serviceContext)
			throws PortalException {

			Data data = Data.current;

			Row latest = Stand.row(getArticle(groupId, articleId));
			Row article = latest.copy();

			if ((latest.id("Status") == WorkflowConstants.STATUS_APPROVED) ||
				(latest.id("Status") == WorkflowConstants.STATUS_EXPIRED)) {

				article.with(
					"Id", data.next(), "Version",
					Math.round(((Double)latest.get("Version") + 0.1) * 10) / 10.0);
			}

			_fill(
				article, userId, titleMap, descriptionMap, content, layoutUuid,
				_date(
					displayDateMonth, displayDateDay, displayDateYear, displayDateHour,
					displayDateMinute),
				neverExpire ? null : _date(
					expirationDateMonth, expirationDateDay, expirationDateYear,
					expirationDateHour, expirationDateMinute),
				smallImage, smallImageURL, serviceContext);

			data.put("JournalArticle", "Id", article);

			Index.reindex(articleId);

			return data.model(JournalArticle.class, article);
		}

		public JournalArticle updateContent(
				long groupId, String articleId, double version, String content)
			throws PortalException {

			Row article = Data.current.first(
				"JournalArticle",
				row -> (row.id("GroupId") == groupId) && row.str("ArticleId").equals(articleId) &&
				 (((Double)row.get("Version")) == version));

			if (article == null) {
				throw new NoSuchArticleException(articleId + " version " + version);
			}

			Data.current.put("JournalArticle", "Id", article.with("Content", content));

			return Data.current.model(JournalArticle.class, article);
		}

		public JournalArticle updateJournalArticle(JournalArticle article) {
			Data.current.put("JournalArticle", "Id", article);

			Index.reindex(article.getArticleId());

			return article;
		}

		public JournalArticle updateStatus(
			long userId, JournalArticle article, int status, String articleURL,
			ServiceContext serviceContext, Map<String, Serializable> workflowContext) {

			Row row = Stand.row(article);

			row.with("Status", status, "StatusByUserId", userId, "StatusDate", new Date());

			return updateJournalArticle(article);
		}

		private static Date _date(int month, int day, int year, int hour, int minute) {
			Calendar calendar = Calendar.getInstance(Data.TIME_ZONE);

			calendar.clear();
			calendar.set(year, month, day, hour, minute);

			return calendar.getTime();
		}

		private static void _fill(
			Row article, long userId, Map<Locale, String> titleMap,
			Map<Locale, String> descriptionMap, String content, String layoutUuid,
			Date displayDate, Date expirationDate, boolean smallImage, String smallImageURL,
			ServiceContext serviceContext) {

			// Publishing approves the version at once, since this stub has no workflow; in
			// Liferay, a web content workflow would leave it pending instead.
			int status = (serviceContext.getWorkflowAction() ==
				WorkflowConstants.ACTION_PUBLISH) ? WorkflowConstants.STATUS_APPROVED :
					WorkflowConstants.STATUS_DRAFT;

			article.with(
				"TitleMap", titleMap, "DescriptionMap", descriptionMap, "Content", content,
				"LayoutUuid", layoutUuid, "DisplayDate", displayDate, "ExpirationDate",
				expirationDate, "SmallImage", smallImage, "SmallImageURL", smallImageURL,
				"ModifiedDate", new Date(), "Status", status, "StatusByUserId", userId);
		}

		private static List<Row> _versions(long groupId, String articleId) {
			List<Row> versions = Data.current.find(
				"JournalArticle",
				row -> (row.id("GroupId") == groupId) && row.str("ArticleId").equals(articleId));

			versions.sort(
				(row1, row2) -> Double.compare(
					(Double)row1.get("Version"), (Double)row2.get("Version")));

			return versions;
		}

	}

	public static class Structure extends Row {

		public DDMFormField getDDMFormField(String name) throws PortalException {
			DDMFormField ddmFormField = _form().getDDMFormFieldsMap(true).get(name);

			if (ddmFormField == null) {
				throw new PortalException("Unable to find field " + name);
			}

			return ddmFormField;
		}

		public List<DDMFormField> getDDMFormFields(boolean includeNestedDDMFormFields) {
			if (includeNestedDDMFormFields) {
				return new ArrayList<>(_form().getDDMFormFieldsMap(true).values());
			}

			return _form().getDDMFormFields();
		}

		/**
		 * Ignores the locale and returns the stored name, unlike Liferay, which looks up the name
		 * for that locale.
		 */
		public String getName(Locale locale) {
			return str("Name");
		}

		public List<DDMTemplate> getTemplates() {
			return Data.current.models(
				DDMTemplate.class,
				Data.current.find("DDMTemplate", row -> row.id("ClassPK") == id("StructureId")));
		}

		private DDMForm _form() {
			return (DDMForm)get("DDMForm");
		}

	}

	/**
	 * DDMStructureLocalService, and the loader of structure definitions (DDM form JSON).
	 */
	public static class StructureService {

		public static DDMForm parse(String definition) throws PortalException {
			JSONObject jsonObject = JSONFactoryUtil.createJSONObject(definition);

			DDMForm ddmForm = new DDMForm();

			ddmForm.setDefaultLocale(LOCALE);

			JSONArray fields = jsonObject.getJSONArray("fields");

			for (int i = 0; i < fields.length(); i++) {
				ddmForm.addDDMFormField(_field(fields.getJSONObject(i)));
			}

			return ddmForm;
		}

		public DDMStructure fetchDDMStructure(long structureId) {
			return Data.current.model(
				DDMStructure.class, Data.current.get("DDMStructure", structureId));
		}

		private static DDMFormField _field(JSONObject jsonObject) {
			DDMFormField ddmFormField = new DDMFormField(
				jsonObject.getString("name"), jsonObject.getString("type"));

			ddmFormField.setDataType(jsonObject.getString("dataType"));
			ddmFormField.setIndexType(jsonObject.getString("indexType"));
			ddmFormField.setLabel(_localized(jsonObject.getJSONObject("label")));
			ddmFormField.setTip(_localized(jsonObject.getJSONObject("tip")));
			ddmFormField.setRequired(jsonObject.getBoolean("required"));
			ddmFormField.setLocalizable(jsonObject.getBoolean("localizable"));

			JSONArray options = jsonObject.getJSONArray("options");

			if (options != null) {
				DDMFormFieldOptions ddmFormFieldOptions = new DDMFormFieldOptions();

				for (int i = 0; i < options.length(); i++) {
					JSONObject option = options.getJSONObject(i);

					ddmFormFieldOptions.addOptionLabel(
						option.getString("value"), LOCALE,
						option.getJSONObject("label").getString("es_ES"));
				}

				ddmFormField.setDDMFormFieldOptions(ddmFormFieldOptions);
			}

			JSONArray nestedFields = jsonObject.getJSONArray("nestedFields");

			for (int i = 0; (nestedFields != null) && (i < nestedFields.length()); i++) {
				ddmFormField.addNestedDDMFormField(_field(nestedFields.getJSONObject(i)));
			}

			return ddmFormField;
		}

		private static LocalizedValue _localized(JSONObject jsonObject) {
			LocalizedValue localizedValue = new LocalizedValue(LOCALE);

			localizedValue.addString(
				LOCALE, (jsonObject == null) ? "" : jsonObject.getString("es_ES"));

			return localizedValue;
		}

	}

	public static class AssetEntryService {

		public AssetEntry fetchEntry(long entryId) {
			return Data.current.model(AssetEntry.class, Data.current.get("AssetEntry", entryId));
		}

		public AssetEntry fetchEntry(String className, long classPK) {
			return Data.current.model(
				AssetEntry.class,
				Data.current.first(
					"AssetEntry",
					row -> row.str("ClassName").equals(className) &&
					 (row.id("ClassPK") == classPK)));
		}

	}

	/**
	 * AssetLinkLocalService: a related link is stored in both directions.
	 */
	public static class AssetLinkService {

		public AssetLink addLink(long userId, long entryId1, long entryId2, int type, int weight) {
			Data data = Data.current;

			Row link = new Row().with(
				"LinkId", data.next(), "UserId", userId, "EntryId1", entryId1, "EntryId2",
				entryId2, "Type", type, "Weight", weight);

			data.put("AssetLink", "LinkId", link);

			if (type == AssetLinkConstants.TYPE_RELATED) {
				data.put(
					"AssetLink", "LinkId",
					link.copy().with(
						"LinkId", data.next(), "EntryId1", entryId2, "EntryId2", entryId1));
			}

			return data.model(AssetLink.class, link);
		}

		public void deleteLinks(long entryId) {
			for (AssetLink link : getLinks(entryId)) {
				Data.current.remove("AssetLink", link.getLinkId());
			}
		}

		public List<AssetLink> getLinks(long entryId) {
			return Data.current.models(
				AssetLink.class,
				Data.current.find(
					"AssetLink",
					row -> (row.id("EntryId1") == entryId) || (row.id("EntryId2") == entryId)));
		}

	}

	/**
	 * The search index of web content: one document per article version, with the fields that
	 * the module's queries match on; searches evaluate a BooleanQuery of MatchQuery clauses.
	 */
	public static class Index {

		public static void reindex(String articleId) {
			Data data = Data.current;

			data.table("Index").values().removeIf(
				doc -> doc.str("articleId").equals(articleId));

			List<Row> versions = data.find(
				"JournalArticle", row -> row.str("ArticleId").equals(articleId));

			double latest = 0;

			for (Row version : versions) {
				latest = Math.max(latest, (Double)version.get("Version"));
			}

			for (Row version : versions) {
				data.put(
					"Index", "id",
					new Row().with(
						"id", version.id("Id"), "entryClassName",
						JournalArticle.class.getName(), "entryClassPK",
						version.str("ResourcePrimKey"), "companyId", version.str("CompanyId"),
						"groupId", version.str("GroupId"), "articleId", articleId, "version",
						version.str("Version"), "userId", version.str("UserId"), "status",
						version.str("Status"), "latest",
						String.valueOf((Double)version.get("Version") == latest),
						"ddmStructureKey", version.str("DDMStructureKey"), "content_es_ES",
						_text(version.str("Content"))));
			}
		}

		/**
		 * Returns every matching document in index order: the start, end and sorts of
		 * searchContext are not applied, unlike Liferay's searcher, which pages and sorts the
		 * hits.
		 */
		public Hits search(SearchContext searchContext, Query query) {
			List<Document> docs = new ArrayList<>();

			for (Row row : Data.current.table("Index").values()) {
				if (_matches(row, query) &&
					row.str("companyId").equals(String.valueOf(searchContext.getCompanyId())) &&
					_contains(searchContext.getGroupIds(), Long.valueOf(row.str("groupId")))) {

					docs.add(Stand.of(Document.class, new Hit(row)));
				}
			}

			Hits hits = new HitsImpl();

			hits.setDocs(docs.toArray(new Document[0]));
			hits.setLength(docs.size());

			return hits;
		}

		public static class Hit {

			public String get(String name) {
				return _row.str(name);
			}

			private Hit(Row row) {
				_row = row;
			}

			private final Row _row;

		}

		public long searchCount(SearchContext searchContext, Query query) {
			return search(searchContext, query).getLength();
		}

		public void reindex(Object article) {
			reindex(((JournalArticle)article).getArticleId());
		}

		private static boolean _contains(long[] groupIds, long groupId) {
			for (long id : groupIds) {
				if (id == groupId) {
					return true;
				}
			}

			return false;
		}

		/**
		 * Content fields match by a case-insensitive substring test once quotes are dropped, and
		 * other fields by exact string equality. No text analysis happens, unlike the portal's
		 * search engine.
		 */
		private static boolean _matches(Row doc, Query query) {
			if (query instanceof MatchQuery) {
				MatchQuery matchQuery = (MatchQuery)query;

				String value = doc.str(matchQuery.getField());

				if (matchQuery.getField().startsWith("content")) {
					String phrase = matchQuery.getValue().replace("\"", "");

					return value.toLowerCase().contains(phrase.toLowerCase());
				}

				return value.equals(matchQuery.getValue());
			}

			boolean any = false;
			boolean should = false;

			for (BooleanClause<Query> clause : ((BooleanQuery)query).clauses()) {
				boolean matches = _matches(doc, clause.getClause());
				String occur = clause.getBooleanClauseOccur().getName();

				if (occur.equals(BooleanClauseOccur.SHOULD.getName())) {
					should = true;
					any = any || matches;
				}
				else if (occur.equals(BooleanClauseOccur.MUST_NOT.getName()) == matches) {
					return false;
				}
			}

			// A query with any SHOULD clause needs one of them to match here, even alongside MUST
			// clauses, unlike an Elasticsearch bool query, where should clauses become optional
			// once a must clause is present.
			return !should || any;
		}

		private static String _text(String content) {
			StringBuilder sb = new StringBuilder();

			try {
				for (Node node : SAXReaderUtil.read(content).selectNodes("//dynamic-content")) {
					sb.append(node.getText());
					sb.append(' ');
				}
			}
			catch (Exception e) {
				return "";
			}

			return sb.toString().trim();
		}

	}

}
