/*
 * Helpers for Liferay web content articles: they read an article's asset categories and one
 * structured field, query the search index for articles by structure, category, author, status and
 * keywords, and create or update articles with explicit dates and status. searchJournalArticles
 * and countJournalArticles build the same boolean query. The first turns hits into the latest
 * article versions, then sorts and pages them in memory; the second only asks the index for a
 * count. addArticle and updateArticle split Date values into the month, day, year, hour and minute
 * arguments the journal service takes, then adjust status and expiration on the returned article
 * and persist it again. All methods are static, and the logger is the only shared state.
 */
package as.asac.ofertasyescapadas.util;

import as.asac.ofertasyescapadas.comparators.JournalArticleOrderByStatusComparator;

import com.liferay.asset.kernel.model.AssetCategory;
import com.liferay.asset.kernel.service.AssetCategoryLocalServiceUtil;
import com.liferay.exportimport.kernel.lar.ExportImportThreadLocal;
import com.liferay.journal.model.JournalArticle;
import com.liferay.journal.service.JournalArticleLocalServiceUtil;
import com.liferay.portal.kernel.exception.PortalException;
import com.liferay.portal.kernel.language.LanguageUtil;
import com.liferay.portal.kernel.log.Log;
import com.liferay.portal.kernel.log.LogFactoryUtil;
import com.liferay.portal.kernel.model.Layout;
import com.liferay.portal.kernel.search.BooleanClauseOccur;
import com.liferay.portal.kernel.search.BooleanQuery;
import com.liferay.portal.kernel.search.Hits;
import com.liferay.portal.kernel.search.IndexSearcherHelperUtil;
import com.liferay.portal.kernel.search.Indexer;
import com.liferay.portal.kernel.search.IndexerRegistryUtil;
import com.liferay.portal.kernel.search.SearchContext;
import com.liferay.portal.kernel.search.SearchContextFactory;
import com.liferay.portal.kernel.search.generic.BooleanQueryImpl;
import com.liferay.portal.kernel.search.generic.MatchQuery;
import com.liferay.portal.kernel.service.ServiceContext;
import com.liferay.portal.kernel.theme.ThemeDisplay;
import com.liferay.portal.kernel.util.ArrayUtil;
import com.liferay.portal.kernel.util.DateUtil;
import com.liferay.portal.kernel.util.GetterUtil;
import com.liferay.portal.kernel.util.ListUtil;
import com.liferay.portal.kernel.util.LocalizationUtil;
import com.liferay.portal.kernel.util.PortalUtil;
import com.liferay.portal.kernel.util.StringUtil;
import com.liferay.portal.kernel.util.Validator;
import com.liferay.portal.kernel.workflow.WorkflowConstants;
import com.liferay.portal.kernel.xml.Document;
import com.liferay.portal.kernel.xml.Node;
import com.liferay.portal.kernel.xml.SAXReaderUtil;

import java.io.File;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.TimeZone;

import javax.servlet.http.HttpServletRequest;

/**
 * Stateless holder of static helpers; nothing here needs an instance.
 */
public class JournalUtils {

	private static Log _log = LogFactoryUtil.getLog(JournalUtils.class);

	/**
	 * Returns the titles, in the given locale, of the categories on the article's asset, joined by
	 * StringUtil.merge's default comma. For example, two categories titled Beach and Spa give
	 * "Beach,Spa". A null article, an article with no categories or any exception gives an empty
	 * string.
	 */
	public static String getAssetCategoryNames(JournalArticle journalArticle, Locale locale) {
		String[] assetCategoryNames = new String[0];
		try {
			if (Validator.isNotNull(journalArticle)) {
				if(_log.isDebugEnabled()) {
					_log.debug("getCategories: ");
					_log.debug("journalArticle: "+journalArticle.getArticleId());
				}
				// Categories belong to the asset, which is keyed by the resource primary key that
				// every version of the article shares, not by the per-version id.
				long articlePrimKey = journalArticle.getResourcePrimKey();
				List<AssetCategory> assetCategories = AssetCategoryLocalServiceUtil.getCategories(JournalArticle.class.getName(), articlePrimKey); 
				
				for(AssetCategory assetCategory: assetCategories){
					assetCategoryNames = ArrayUtil.append(assetCategoryNames, assetCategory.getTitle(locale));
				}
			}
		}catch (Exception e) {}
		
		// On an exception partway through the loop, the titles appended so far are still merged
		// and returned.
		return StringUtil.merge(assetCategoryNames);
	}
	
	/**
	 * Returns the ids of the categories on the article's asset. A null article, no categories or
	 * any exception gives an empty array.
	 */
	public static long[] getAssetCategoryIds(JournalArticle journalArticle) {
		long[] assetCategoryIds = new long[0];
		
		try {
			if (Validator.isNotNull(journalArticle)) {
				if(_log.isDebugEnabled()) {
					_log.debug("getCategories: ");
					_log.debug("journalArticle: "+journalArticle.getArticleId());
				}
				// As in getAssetCategoryNames, the resource primary key is used so the lookup
				// covers every version of the article.
				long articlePrimKey = journalArticle.getResourcePrimKey();
				List<AssetCategory> assetCategories = AssetCategoryLocalServiceUtil.getCategories(
						JournalArticle.class.getName(), articlePrimKey); 
				// The ids go through a comma string and back. For example, categories 101 and 205
				// become "101,205", split into {"101","205"} and parsed to {101, 205}.
				assetCategoryIds = GetterUtil
						.getLongValues(StringUtil
						.split(ListUtil.toString(
								assetCategories, "categoryId")));
			}
		}catch (Exception e) {}
		
		return assetCategoryIds;
	}
	
	/**
	 * Returns the text of the first dynamic-content under a dynamic-element whose name attribute
	 * equals fieldName, read from the article's XML content in the site default locale. If there
	 * is no match, the text is empty, or anything throws (including a null article), it returns an
	 * empty string.
	 */
	public static String getJournalArticleField(JournalArticle journalArticle, String fieldName) {
		String field = "";
		try {
			// The site default locale is used instead of the viewer's, so the value always comes
			// from the same translation of the content.
			Locale defaultLocale = PortalUtil.getSiteDefaultLocale(journalArticle.getGroupId());
			String content = journalArticle.getContentByLocale(LanguageUtil.getLanguageId(defaultLocale));
			Document document = SAXReaderUtil.read(new StringReader(content));
			Node root = document.selectSingleNode("/root");
			// fieldName is placed between single quotes inside the XPath, and the // search finds
			// the field at any nesting depth below root.
			Node node = root.selectSingleNode(
					"//*/dynamic-element[@name='"+fieldName+"']/dynamic-content");
			
			// Keeps the empty-string default unless the node exists and has non-empty text.
			if (Validator.isNotNull(node) && Validator.isNotNull(node.getText()) && node.getText().length() > 0)
				field = node.getText();
		}catch (Exception e) {}
		return field; 
	}

	/**
	 * Returns the latest versions of articles in the current scope group that match the filters,
	 * sorted with the status comparator and cut to positions start (inclusive) to end (exclusive).
	 * structureKeys and assetCategoryIds must not be null because both are iterated. Only
	 * PortalException is caught and logged; in that case the list gathered so far is returned
	 * unsorted and unpaged.
	 */
	public static List<JournalArticle> searchJournalArticles(
			String[] structureKeys, long[] assetCategoryIds, String keywords,
            long userId, String status, ThemeDisplay themeDisplay,
    		HttpServletRequest httpServletRequest, int start, int end){

		_log.debug("searchJournalArticles");
		final long groupId = themeDisplay.getScopeGroupId();
		final long companyId = themeDisplay.getCompanyId();
		final long liveGroupId = themeDisplay.getCompanyGroupId();
		String userName = themeDisplay.getUser().getScreenName();
		List<JournalArticle> articles = new ArrayList<JournalArticle>();
		List<JournalArticle> journalArticles = new ArrayList<JournalArticle>();
		boolean isControlPanel = themeDisplay.getLayout().isTypeControlPanel();

		final long[] groupIds = new long[]{groupId};
    	try{	
	    	if (_log.isDebugEnabled()) {
	    		_log.debug("keywords: "+keywords);
	    		_log.debug("structureKeys: "+StringUtil.merge(structureKeys));
	    		_log.debug("assetCategoryIds: "+StringUtil.merge(assetCategoryIds));
	    		_log.debug("isControlPanel: "+isControlPanel);
	    		_log.debug("userId: "+userId);
	    	}
			// The context is built from the request and then limited to the company, to the single
			// scope group and to journal article documents.
			SearchContext searchContext = SearchContextFactory.getInstance(httpServletRequest); 
			searchContext.setCompanyId(companyId);
			searchContext.setGroupIds(groupIds);
			searchContext.setEntryClassNames(new String[]{JournalArticle.class.getName()});
			searchContext.setKeywords(keywords);
			BooleanQuery fullQuery = new BooleanQueryImpl();
			BooleanQuery booleanQueryDDMStructureKey = new BooleanQueryImpl();
			BooleanQuery booleanQueryUserId = null;
			BooleanQuery booleanQueryAssetCategoryIds = new BooleanQueryImpl();
			// A blank status adds no status clause, so articles in any workflow status can match.
			if (Validator.isNotNull(status)) {
				MatchQuery matchQueryStatus = new MatchQuery("status", status);
				fullQuery.add(matchQueryStatus, BooleanClauseOccur.MUST.getName());
			}
			// Restricts hits to documents indexed as the latest version, so each article appears
			// once instead of once per version.
			MatchQuery matchQueryLatest = new MatchQuery("latest", String.valueOf(true));
			fullQuery.add(matchQueryLatest, BooleanClauseOccur.MUST.getName());
			// The quotes make the keywords one phrase. For example, beach house becomes "beach
			// house" and is matched against the content field localized for the context's
			// language, such as content_es_ES.
			if (Validator.isNotNull(keywords)) {
				keywords = "\""
						 + keywords
						 + "\"";
				MatchQuery contentQuery = new MatchQuery(
						LocalizationUtil
						.getLocalizedName("content", searchContext.getLanguageId()), keywords);
				fullQuery.add(contentQuery, BooleanClauseOccur.MUST.getName());
			}
			// Validator treats a zero id as null, so userId 0 adds no author clause.
			if (Validator.isNotNull(userId)) {
				booleanQueryUserId = new BooleanQueryImpl();
				MatchQuery matchQueryUserId = new MatchQuery("userId", String.valueOf(userId));
				booleanQueryUserId.add(matchQueryUserId, BooleanClauseOccur.MUST);
			}
			// Structure keys are SHOULD clauses inside one group, and that group is added as MUST
			// below, so an article needs to match at least one of the keys.
			for (String ddmStructureKey:structureKeys){
				MatchQuery matchQueryddmStructureKey = new MatchQuery("ddmStructureKey", ddmStructureKey);
				booleanQueryDDMStructureKey.add(matchQueryddmStructureKey, BooleanClauseOccur.SHOULD);
			}
			// Each category id is a separate MUST clause, so an article must carry every given
			// category. For example, ids {3, 7} exclude an article tagged only with 3.
			for (long assetCategoryId:assetCategoryIds){
				MatchQuery matchQueryAssetCategoryIds = new MatchQuery("assetCategoryIds", String.valueOf(assetCategoryId));
				booleanQueryAssetCategoryIds.add(matchQueryAssetCategoryIds, BooleanClauseOccur.MUST);
			}
			fullQuery.add(booleanQueryDDMStructureKey,BooleanClauseOccur.MUST.getName());
			if (Validator.isNotNull(booleanQueryUserId))
				fullQuery.add(booleanQueryUserId,BooleanClauseOccur.MUST.getName());
			fullQuery.add(booleanQueryAssetCategoryIds,BooleanClauseOccur.MUST.getName());

			// Every hit returned is turned into an article; paging is not pushed to the index but
			// done on the sorted list afterwards.
			Hits hits = IndexSearcherHelperUtil.search(searchContext, fullQuery);
			_log.trace("hits: "+hits.getLength());
			for (com.liferay.portal.kernel.search.Document document:hits.getDocs()) {
				_log.trace("document: "+document);
				// For journal articles, entryClassPK holds the resource primary key, which
				// fetchLatestArticle uses to load the newest version. Hits whose article can't be
				// fetched are skipped.
				long classPK = GetterUtil.getLong(document.get("entryClassPK"));
				JournalArticle journalArticle = JournalArticleLocalServiceUtil
						.fetchLatestArticle(classPK);
				if (Validator.isNotNull(journalArticle))
					journalArticles.add(journalArticle);
			}
			// Sorting happens before paging so that positions start to end refer to the sorted
			// order, not the index order.
			journalArticles = ListUtil.sort(journalArticles, 
					new JournalArticleOrderByStatusComparator(true));
			// For example, start 0 and end 10 keep the first ten sorted articles.
			journalArticles = ListUtil.subList(journalArticles, start, end);
			
			if (_log.isTraceEnabled()) {
				for (JournalArticle result:journalArticles)
					_log.trace("journalArticle: "+result.getUrlTitle()+", status: "+result.getStatus());
			}
			
		} catch (PortalException e) {
			_log.error(e);
		}
    	
		return journalArticles;
	}
	
	/**
	 * Counts index documents matching the same query as searchJournalArticles with the same
	 * filters. The count comes straight from the index, so it can exceed the number of articles
	 * searchJournalArticles returns when some hits have no article that can be fetched. A
	 * PortalException is logged and gives 0.
	 */
	public static int countJournalArticles(
			String[] structureKeys, long[] assetCategoryIds,
			String keywords, long userId, String status, ThemeDisplay themeDisplay,
			HttpServletRequest httpServletRequest){

		_log.debug("countJournalArticles");
		final long groupId = themeDisplay.getScopeGroupId();
		final long companyId = themeDisplay.getCompanyId();
		final long liveGroupId = themeDisplay.getCompanyGroupId();
		String userName = themeDisplay.getUser().getScreenName();
		Locale locale = themeDisplay.getLocale();
		Locale defaultLocale =
				themeDisplay.getSiteDefaultLocale();
		Layout layout = themeDisplay.getLayout();
		TimeZone timeZone = themeDisplay.getTimeZone();
		List<JournalArticle> journalArticles = new ArrayList<JournalArticle>();
		HashSet<Long> articleIds = new HashSet<>();
		boolean isControlPanel = themeDisplay.getLayout().isTypeControlPanel();
		String[] assetTagNames = new String[0];
		Map<String, Object> workflowContext = new HashMap<>();

		final long[] groupIds = new long[]{groupId};
		long count = 0;
    	try{	
	    	if (_log.isDebugEnabled()) {
	    		_log.debug("keywords: "+keywords);
	    		_log.debug("structureKeys: "+StringUtil.merge(structureKeys));
	    		_log.debug("assetCategoryIds: "+StringUtil.merge(assetCategoryIds));
	    		_log.debug("isControlPanel: "+isControlPanel);
	    		_log.debug("userId: "+userId);
	    	}
			// Unlike searchJournalArticles, no keywords are set on the context here; only the
			// quoted content clause below filters by keywords.
			SearchContext searchContext = SearchContextFactory.getInstance(httpServletRequest); 
			searchContext.setCompanyId(companyId);
			searchContext.setGroupIds(groupIds);
			searchContext.setEntryClassNames(new String[]{JournalArticle.class.getName()});
			BooleanQuery fullQuery = new BooleanQueryImpl();
			BooleanQuery booleanQueryDDMStructureKey = new BooleanQueryImpl();
			BooleanQuery booleanQueryUserId = null;
			BooleanQuery booleanQueryAssetCategoryIds = new BooleanQueryImpl();
			if (Validator.isNotNull(status)) {
				MatchQuery matchQueryStatus = new MatchQuery("status", status);
				fullQuery.add(matchQueryStatus, BooleanClauseOccur.MUST.getName());
			}

			MatchQuery matchQueryLatest = new MatchQuery("latest", String.valueOf(true));
			fullQuery.add(matchQueryLatest, BooleanClauseOccur.MUST.getName());
			
			// Same phrase query as in searchJournalArticles, so counts and result lists filter
			// keywords the same way.
			if (Validator.isNotNull(keywords)) {
				keywords = "\""
						 + keywords
						 + "\"";
				MatchQuery headQuery = new MatchQuery(
						LocalizationUtil
						.getLocalizedName("content", searchContext.getLanguageId()), keywords);
				fullQuery.add(headQuery, BooleanClauseOccur.MUST.getName());
			}
			if (Validator.isNotNull(userId)) {
				booleanQueryUserId = new BooleanQueryImpl();
				MatchQuery matchQueryUserId = new MatchQuery("userId", String.valueOf(userId));
				booleanQueryUserId.add(matchQueryUserId, BooleanClauseOccur.MUST);
			}
			for (String ddmStructureKey:structureKeys){
				MatchQuery matchQueryddmStructureKey = new MatchQuery("ddmStructureKey", ddmStructureKey);
				booleanQueryDDMStructureKey.add(matchQueryddmStructureKey, BooleanClauseOccur.SHOULD);
			}
			for (long assetCategoryId:assetCategoryIds){
				MatchQuery matchQueryAssetCategoryIds = new MatchQuery("assetCategoryIds", String.valueOf(assetCategoryId));
				booleanQueryAssetCategoryIds.add(matchQueryAssetCategoryIds, BooleanClauseOccur.MUST);
			}
			fullQuery.add(booleanQueryDDMStructureKey,BooleanClauseOccur.MUST.getName());
			if (Validator.isNotNull(booleanQueryUserId))
				fullQuery.add(booleanQueryUserId,BooleanClauseOccur.MUST.getName());
			fullQuery.add(booleanQueryAssetCategoryIds,BooleanClauseOccur.MUST.getName());

			// searchCount returns a long, which is converted to int for the caller.
			count = IndexSearcherHelperUtil.searchCount(searchContext, fullQuery);
			_log.debug("count: "+count);
		} catch (PortalException e) {
			_log.error(e);
		}
    	
		// count stays 0 when the query fails before the search runs.
		return GetterUtil.getInteger(count);
	}
	
	/**
	 * Creates an article through the journal service, then overrides its URL title, create and
	 * modified dates and status with the given values, and persists and reindexes it. Exceptions
	 * from the service calls propagate to the caller.
	 */
	public static JournalArticle addArticle(long userId, long groupId,
			TimeZone timeZone, Locale locale,
			ServiceContext serviceContext,
			String ddmStructureKey, String ddmTemplateKey, 
			Map<Locale, String> titleMap, Map<Locale, String> descriptionMap,
			Map<Locale, String> friendlyURLMap, String content,
			Date displayDate,
			Date expirationDate, Date createDate, Date modifiedDate,
			String layoutUuid, String articleURL,
			String smallImageURL, File smallImageFile, int status
			)throws PortalException {
		
		// The thread is marked as importing for the service calls below and is reset when the
		// method returns or throws.
		ExportImportThreadLocal.setPortletImportInProcess(true);
		try {
			// Folder 0 is the root folder, and the zero class name id and class PK create a plain
			// article. The empty articleId with autoArticleId true lets the service generate the
			// id, and the first version is 1.0.
			long folderId = 0L;
			long classPK = 0L;
			double version = 1.0;
			String articleId = "";
			boolean autoArticleId = true;
			// A null expiration date means the article never expires; the expiration fields below
			// are then zeros.
			boolean neverExpire = (Validator.isNull(expirationDate)) ? true : false;
			boolean neverReview = true;
			boolean indexable = true;
			// The small image flag is set only when a non-blank small image URL is given.
			boolean smallImage = Validator.isNotNull(smallImageURL) ? true : false;
			Map<String, byte[]> images = new HashMap<String, byte[]>();

			Calendar currentCalendar = Calendar.getInstance(timeZone, locale);
			Date currentDate = currentCalendar.getTime();
		
			// If displayDate is null, the calendar keeps the current time, so the article is
			// displayed from now.
			Calendar displayCalendar = Calendar.getInstance(timeZone, locale);
		
			if (Validator.isNotNull(displayDate))
				displayCalendar.setTime(displayDate);
		
			// Calendar months are zero-based and are passed on unchanged; for example, a display
			// date in March gives displayDateMonth 2, and a display time of 14:30 gives hour 14
			// and minute 30.
			int displayDateMonth = displayCalendar.get(Calendar.MONTH);
			int displayDateDay = displayCalendar.get(Calendar.DATE);
			int displayDateYear = displayCalendar.get(Calendar.YEAR);
			int displayDateHour = displayCalendar.get(Calendar.HOUR_OF_DAY);
			int displayDateMinute = displayCalendar.get(Calendar.MINUTE);
	
			Calendar expirationCalendar = null;
		
			if (Validator.isNotNull(expirationDate)) {
				expirationCalendar = Calendar.getInstance(timeZone, locale);
				expirationCalendar.setTime(expirationDate);
			}
			// All five expiration parts are 0 when there is no expiration date; neverExpire then
			// stands for the missing date.
			int expirationDateMonth = (Validator.isNull(expirationCalendar)) ? 0 : expirationCalendar.get(Calendar.MONTH);
			int expirationDateDay = (Validator.isNull(expirationCalendar)) ? 0 : expirationCalendar.get(Calendar.DATE);
			int expirationDateYear = (Validator.isNull(expirationCalendar)) ? 0 : expirationCalendar.get(Calendar.YEAR);
			int expirationDateHour = (Validator.isNull(expirationCalendar)) ? 0 : expirationCalendar.get(Calendar.HOUR_OF_DAY);
			int expirationDateMinute = (Validator.isNull(expirationCalendar)) ? 0 : expirationCalendar.get(Calendar.MINUTE);
	
			// Review date parts are always zero because neverReview is true.
			int reviewDateMonth = 0;
			int reviewDateDay = 0;
			int reviewDateYear = 0;
			int reviewDateHour = 0;
			int reviewDateMinute = 0;
	
			if (_log.isDebugEnabled()) {
				_log.debug("userId: "+userId);
				_log.debug("groupId: "+groupId);
				_log.debug("folderId: "+folderId);
				_log.debug("titleMap: "+titleMap.get(locale));
				_log.debug("descriptionMap: "+descriptionMap.get(locale));
				_log.debug("friendlyURLMap: "+friendlyURLMap.get(locale));
				_log.debug("ddmStructureKey: "+ddmStructureKey);
				_log.debug("ddmTemplateKey: "+ddmTemplateKey);
				_log.debug("displayDateMonth: "+displayDateMonth);
				_log.debug("displayDateDay: "+displayDateDay);
				_log.debug("displayDateYear: "+displayDateYear);
				_log.debug("displayDateHour: "+displayDateHour);
				_log.debug("displayDateMinute: "+displayDateMinute);
				_log.debug("expirationDateMonth: "+expirationDateMonth);
				_log.debug("expirationDateDay: "+expirationDateDay);
				_log.debug("expirationDateYear: "+expirationDateYear);
				_log.debug("expirationDateHour: "+expirationDateHour);
				_log.debug("expirationDateMinute: "+expirationDateMinute);
				_log.debug("neverExpire: "+neverExpire);
				_log.debug("reviewDateMonth: "+reviewDateMonth);
				_log.debug("reviewDateDay: "+reviewDateDay);
				_log.debug("reviewDateYear: "+reviewDateYear);
				_log.debug("reviewDateHour: "+reviewDateHour);
				_log.debug("reviewDateMinute: "+reviewDateMinute);
				_log.debug("neverReview: "+neverReview);
			}
		
			// The service applies its own create date, status and workflow handling; the lines
			// after this call overwrite some of those values.
			JournalArticle journalArticle = JournalArticleLocalServiceUtil.addArticle
					(userId, groupId,
					folderId, 0, classPK,
					articleId, autoArticleId, version,
					titleMap, descriptionMap, friendlyURLMap, content,
					ddmStructureKey, ddmTemplateKey,
					layoutUuid, displayDateMonth, displayDateDay,
					displayDateYear, displayDateHour, displayDateMinute,
					expirationDateMonth, expirationDateDay, expirationDateYear,
					expirationDateHour, expirationDateMinute, neverExpire,
					reviewDateMonth, reviewDateDay, reviewDateYear, reviewDateHour,
					reviewDateMinute, neverReview, indexable, smallImage, smallImageURL,
					smallImageFile, images, articleURL,
					serviceContext);
	
			// Sets the URL title from articleURL on the stored article, and the returned instance
			// is used from here on.
			journalArticle = JournalArticleLocalServiceUtil.updateArticle(journalArticle.getId(),articleURL);
		
			// Supplied create and modified dates replace the ones the service set, which keeps the
			// original timestamps of imported content. Null dates keep the service values.
			if (Validator.isNotNull(createDate))
				journalArticle.setCreateDate(createDate);
			if( Validator.isNotNull(modifiedDate))
				journalArticle.setModifiedDate(modifiedDate);
			if (Validator.isNotNull(articleURL))
				journalArticle.setUrlTitle(articleURL);
			// The given status is forced onto the article regardless of what the workflow
			// produced.
			journalArticle.setStatus(status);
		
			// An expiration date earlier than now overrides the given status; for example, a date
			// one day in the past marks the article STATUS_EXPIRED even when status was approved.
			if ( !neverExpire ) {
				journalArticle.setExpirationDate(expirationDate);
				if ( DateUtil.compareTo(expirationDate, currentDate) < 0 )
					journalArticle.setStatus(WorkflowConstants.STATUS_EXPIRED);			
			}
			
			// Persists the changes made directly on the model, which the service calls above do
			// not save.
			JournalArticleLocalServiceUtil.updateJournalArticle(journalArticle);
			final Indexer<JournalArticle> indexer = IndexerRegistryUtil
					.getIndexer(JournalArticle.class);
		
			// Reindexing after the save makes the index show the final status and dates, which the
			// latest and status clauses of the search methods rely on.
			indexer.reindex(journalArticle);
		
			return journalArticle;
		}
		finally {
			// Runs whether the method returns or throws, so the import flag does not leak to later
			// work on the same thread.
			ExportImportThreadLocal.setPortletImportInProcess(false);
		}
		
	}
	
	/**
	 * Updates an existing article through the journal service, keeping its folder, article id,
	 * version, structure and template, then applies expiration and status and replaces its asset
	 * categories, tags, links and priority with those from the service context. Exceptions from
	 * the service calls propagate to the caller.
	 */
	public static JournalArticle updateArticle(long userId, long groupId,
			TimeZone timeZone, Locale locale, Locale importLocale,
			ServiceContext serviceContext, JournalArticle journalArticle,
			Map<Locale, String> titleMap, Map<Locale, String> descriptionMap,
			Map<Locale, String> friendlyURLMap, String content,
			Date displayDate, 
			Date expirationDate, String layoutUuid, String articleURL,
			String smallImageURL, File smallImageFile, int status
			)throws PortalException {
		
		// The flags and date fields are built as in addArticle: a null expiration date means never
		// expire, and a null display date means now.
		boolean neverExpire = (Validator.isNull(expirationDate)) ? true : false;
		boolean neverReview = true;
		boolean indexable = true;
		boolean smallImage = Validator.isNotNull(smallImageURL) ? true : false;			
		Map<String, byte[]> images = new HashMap<String, byte[]>();
		Calendar currentCalendar = Calendar.getInstance(timeZone, locale);
		Date currentDate = currentCalendar.getTime();
		Calendar displayCalendar = Calendar.getInstance(timeZone, locale);
		
		if (Validator.isNotNull(displayDate))
			displayCalendar.setTime(displayDate);
		
		// Months are zero-based here as well, matching what the service expects.
		int displayDateMonth = displayCalendar.get(Calendar.MONTH);
		int displayDateDay = displayCalendar.get(Calendar.DATE);
		int displayDateYear = displayCalendar.get(Calendar.YEAR);
		int displayDateHour = displayCalendar.get(Calendar.HOUR_OF_DAY);
		int displayDateMinute = displayCalendar.get(Calendar.MINUTE);
		
		Calendar expirationCalendar = null;
		
		if (Validator.isNotNull(expirationDate)) {
			expirationCalendar = Calendar.getInstance(timeZone, locale);
			expirationCalendar.setTime(expirationDate);
		}
		
		int expirationDateMonth = (Validator.isNull(expirationCalendar)) ? 0 : expirationCalendar.get(Calendar.MONTH);
		int expirationDateDay = (Validator.isNull(expirationCalendar)) ? 0 : expirationCalendar.get(Calendar.DATE);
		int expirationDateYear = (Validator.isNull(expirationCalendar)) ? 0 : expirationCalendar.get(Calendar.YEAR);
		int expirationDateHour = (Validator.isNull(expirationCalendar)) ? 0 : expirationCalendar.get(Calendar.HOUR_OF_DAY);
		int expirationDateMinute = (Validator.isNull(expirationCalendar)) ? 0 : expirationCalendar.get(Calendar.MINUTE);
		
		int reviewDateMonth = 0;
		int reviewDateDay = 0;
		int reviewDateYear = 0;
		int reviewDateHour = 0;
		int reviewDateMinute = 0;
					
		if (_log.isDebugEnabled()) {
			_log.debug("descriptionMap: "+descriptionMap.get(locale));
			_log.debug("displayDateMonth: "+displayDateMonth);
			_log.debug("displayDateDay: "+displayDateDay);
			_log.debug("displayDateYear: "+displayDateYear);
			_log.debug("displayDateHour: "+displayDateHour);
			_log.debug("displayDateMinute: "+displayDateMinute);
			_log.debug("expirationDateMonth: "+expirationDateMonth);
			_log.debug("expirationDateDay: "+expirationDateDay);
			_log.debug("expirationDateYear: "+expirationDateYear);
			_log.debug("expirationDateHour: "+expirationDateHour);
			_log.debug("expirationDateMinute: "+expirationDateMinute);
			_log.debug("neverExpire: "+neverExpire);
			_log.debug("reviewDateMonth: "+reviewDateMonth);
			_log.debug("reviewDateDay: "+reviewDateDay);
			_log.debug("reviewDateYear: "+reviewDateYear);
			_log.debug("reviewDateHour: "+reviewDateHour);
			_log.debug("reviewDateMinute: "+reviewDateMinute);
			_log.debug("neverReview: "+neverReview);
		}
		
		// The current folder id, article id, version and structure and template keys are passed
		// back unchanged, so this method can't move an article or change its structure; the
		// service returns the updated article, which replaces the local reference.
		journalArticle = JournalArticleLocalServiceUtil.updateArticle
				(userId, groupId, journalArticle.getFolderId(), journalArticle.getArticleId(),
				journalArticle.getVersion(), titleMap, descriptionMap,
				friendlyURLMap, content, journalArticle.getDDMStructureKey(),
				journalArticle.getDDMTemplateKey(), layoutUuid, displayDateMonth,
				displayDateDay, displayDateYear, displayDateHour, displayDateMinute,
				expirationDateMonth, expirationDateDay, expirationDateYear,
				expirationDateHour, expirationDateMinute, neverExpire, reviewDateMonth,
				reviewDateDay, reviewDateYear, reviewDateHour, reviewDateMinute,
				neverReview, indexable, smallImage, smallImageURL, smallImageFile,
				images, articleURL, serviceContext);
		
		// The status argument is only applied when there is an expiration date. A past date
		// expires the article through updateStatus; a future date sets status unless it is
		// STATUS_ANY, which leaves the status as the service returned it. With no expiration date,
		// the article keeps the status from the service update.
		if ( !neverExpire ) {
			journalArticle.setExpirationDate(expirationDate);
			if ( DateUtil.compareTo(expirationDate, currentDate) < 0 ) {
				journalArticle.setStatus(WorkflowConstants.STATUS_EXPIRED);
				// Besides setting the field, updateStatus runs the service's own status change for
				// the expired state.
				JournalArticleLocalServiceUtil.updateStatus(userId, journalArticle, 
						WorkflowConstants.STATUS_EXPIRED, null, serviceContext, null);
			}
			else if ( !Objects.equals(status, WorkflowConstants.STATUS_ANY) )
				journalArticle.setStatus(status);

		}

		
		// The asset is rewritten from the service context, so categories or tags missing from it
		// are removed from the article's asset.
		JournalArticleLocalServiceUtil.updateAsset(userId, journalArticle,
				serviceContext.getAssetCategoryIds(), serviceContext.getAssetTagNames(),
				serviceContext.getAssetLinkEntryIds(), serviceContext.getAssetPriority());
									
		// Persists the status and expiration set directly on the model above.
		JournalArticleLocalServiceUtil.updateJournalArticle(journalArticle);
		
		return journalArticle;
	}
}
