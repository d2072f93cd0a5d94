/*
 * Static helpers find document library entries and convert between three ways of referring to one:
 * a "/documents/..." URL, a small JSON object holding groupId, title, type and uuid, and the
 * DLFileEntry itself. Name-based searches go through searchDLFileEntryByName and a per-folder
 * dynamic query, while URL and JSON references are resolved by uuid and group id after parseName
 * strips query strings from segments. Thumbnail methods build on these lookups to produce
 * adaptive-media or document preview URLs, and createDLFileEntry adds files, retrying with altered
 * titles. No mutable state is shared; failures are mostly logged and returned as null or an empty
 * string.
 */
package as.asac.ofertasyescapadas.util;

import com.liferay.document.library.kernel.exception.DuplicateFileEntryException;
import com.liferay.document.library.kernel.exception.FileNameException;
import com.liferay.document.library.kernel.model.DLFileEntry;
import com.liferay.document.library.kernel.service.DLAppLocalServiceUtil;
import com.liferay.document.library.kernel.service.DLFileEntryLocalServiceUtil;
import com.liferay.document.library.kernel.util.DLValidatorUtil;
import com.liferay.document.library.kernel.util.PDFProcessorUtil;
import com.liferay.petra.string.StringPool;
import com.liferay.portal.kernel.dao.orm.DynamicQuery;
import com.liferay.portal.kernel.dao.orm.DynamicQueryFactoryUtil;
import com.liferay.portal.kernel.dao.orm.RestrictionsFactoryUtil;
import com.liferay.portal.kernel.exception.PortalException;
import com.liferay.portal.kernel.exception.SystemException;
import com.liferay.portal.kernel.json.JSONException;
import com.liferay.portal.kernel.json.JSONFactoryUtil;
import com.liferay.portal.kernel.json.JSONObject;
import com.liferay.portal.kernel.log.Log;
import com.liferay.portal.kernel.log.LogFactoryUtil;
import com.liferay.portal.kernel.repository.model.FileEntry;
import com.liferay.portal.kernel.repository.model.FileVersion;
import com.liferay.portal.kernel.service.ServiceContext;
import com.liferay.portal.kernel.util.ArrayUtil;
import com.liferay.portal.kernel.util.GetterUtil;
import com.liferay.portal.kernel.util.HtmlUtil;
import com.liferay.portal.kernel.util.HttpUtil;
import com.liferay.portal.kernel.util.MimeTypesUtil;
import com.liferay.portal.kernel.util.PortalClassLoaderUtil;
import com.liferay.portal.kernel.util.StringUtil;
import com.liferay.portal.kernel.util.URLCodec;
import com.liferay.portal.kernel.util.Validator;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.apache.commons.lang.StringUtils;

public class DLFileEntryUtil {
	
	private static Log _log = LogFactoryUtil.getLog(DLFileEntryUtil.class);
	/**
	 * Adaptive-media configuration name used by getThumbnailByDLFileEntry for web images when the
	 * caller passes no custom value.
	 */
	private static String _customImageThumbnail = "Thumbnail-300x300";
	/**
	 * Value sent as the documentThumbnail parameter for PDF thumbnails when the caller passes no
	 * custom value.
	 */
	private static String _customDocumentThumbnail = "1";
	
	/**
	 * Resolves a name or "/documents" path to an entry through searchDLFileEntryByName and returns
	 * its short URL from convertDLFileEntryToURL, or an empty string when nothing matches.
	 */
	public static String searchDLFileEntryPathByName (long scopeGroupId, String nameFile, long[] folderIds){
		_log.trace("searchDLFileEntryPathByName");
		_log.trace("scopeGroupId: " + scopeGroupId);
		_log.trace("nameFile: " + nameFile);
		_log.trace("folderIds: " + StringUtil.merge(folderIds));
		
		String path = StringPool.BLANK;
		
		// Search for document
		DLFileEntry dlFileEntry = searchDLFileEntryByName(scopeGroupId, nameFile, folderIds);
		
		if(Validator.isNotNull(dlFileEntry)){
			path = convertDLFileEntryToURL(dlFileEntry);
		}
		
		return path;
	}
	
	/**
	 * Same lookup as searchDLFileEntryPathByName, but returns the JSON reference from
	 * convertDLFileEntryToJson with type copied into it, or an empty string when nothing matches.
	 */
	public static String searchDLFileEntryJsonByName (long scopeGroupId, String nameFile, String type, final long[] folderIds){
		_log.trace("searchDLFileEntryJsonByName");
		_log.trace("scopeGroupId: " + scopeGroupId);
		_log.trace("nameFile: " + nameFile);
		_log.trace("folderIds: " + StringUtil.merge(folderIds));
		
		String path = "";
		
		// Search for document
		DLFileEntry dlFileEntry = searchDLFileEntryByName(scopeGroupId, nameFile, folderIds);
		
		if(Validator.isNotNull(dlFileEntry)){
			path = DLFileEntryUtil.convertDLFileEntryToJson(dlFileEntry, type);
		}
		
		return path;
	}
	
	/**
	 * Returns null for a null or empty name. A name starting with "/documents" is read as a path:
	 * "/documents/20/300/foo.pdf" splits into "", documents, 20, 300, foo.pdf, so folder 300 is
	 * searched for title foo.pdf and that result is returned even when null, without trying
	 * dlFolderIds. Otherwise, or when the path has fewer than five segments, each folder in
	 * dlFolderIds is searched in order with the whole name as title and the first match wins; an
	 * empty array gives null.
	 */
	public static DLFileEntry searchDLFileEntryByName (long scopeGroupId, String nameFile, final long[] dlFolderIds){
		DLFileEntry dlFileEntry = null;
		if(Validator.isNull(nameFile)){
			return dlFileEntry;
		}
		// Search for document
		if(StringUtil.startsWith(nameFile, "/documents")){
			String[] path = StringUtil.split(nameFile, "/");
			try{
				long fileFolderId = GetterUtil.getLong(path[3]);
				String fileTitle = GetterUtil.getString(path[4]);
				_log.trace("fileFolderId: " + fileFolderId);
				_log.trace("fileTitle: " + fileTitle);
				dlFileEntry = getDLFileEntryByFolderId(fileFolderId, fileTitle);
				return dlFileEntry;
			}catch (ArrayIndexOutOfBoundsException ex){
				_log.debug("ArrayIndexOutOfBoundsException: ");
			}
		}
		
		for (long dlFolderId : dlFolderIds) {
			dlFileEntry = getDLFileEntryByFolderId(dlFolderId, nameFile);
			if(Validator.isNotNull(dlFileEntry)){
				break;
			}
		}
		
		return dlFileEntry;
	}
	
	/**
	 * Queries for an entry in the folder whose title matches; ilike without wildcards compares the
	 * whole title ignoring case. Returns null when nothing matches or when the query throws
	 * SystemException, which is only logged.
	 */
	private static DLFileEntry getDLFileEntryByFolderId (long dlFolderId, String title){
		DynamicQuery dynamicQuery = DynamicQueryFactoryUtil.forClass(DLFileEntry.class, PortalClassLoaderUtil.getClassLoader());
		dynamicQuery.add(RestrictionsFactoryUtil.eq("folderId", dlFolderId));
		dynamicQuery.add(RestrictionsFactoryUtil.ilike("title", title));
		
		DLFileEntry dlFileEntry = null;
		
		try {
			// Start 0 and end 1 return at most one row; no order is set, so which of several
			// same-titled entries comes back is not fixed by this code.
			List<DLFileEntry> dlFileEntries = new ArrayList<DLFileEntry>(DLFileEntryLocalServiceUtil.dynamicQuery(dynamicQuery, 0, 1));
			if(dlFileEntries.isEmpty()){
				return dlFileEntry;
			}

			return dlFileEntries.get(0);
		} catch (SystemException e) {
			_log.error(e);
		}
		
		return dlFileEntry;
	}
	
	/**
	 * Builds the JSON reference read back by convertJsonToURL and getDLFileEntryByJSON, e.g.
	 * {"groupId":"20","title":"foo.pdf","type":"document","uuid":"abc"}; groupId is stored as a
	 * string. Returns an empty string for a null entry.
	 */
	public static String convertDLFileEntryToJson(final DLFileEntry dlFileEntry, final String type){
		String newPath = "";
		final String separator = "/";
		if(Validator.isNotNull(dlFileEntry)){
			final String documentGroupId = String.valueOf(dlFileEntry.getGroupId());
			final String documentFolderId = String.valueOf(dlFileEntry.getFolderId());
			final String documentTitle = dlFileEntry.getTitle();
			final String documentUuid = dlFileEntry.getUuid();
			JSONObject jsonObject = JSONFactoryUtil.createJSONObject();
			
			jsonObject.put("groupId", documentGroupId);
			jsonObject.put("title", documentTitle);
			jsonObject.put("type", type);
			jsonObject.put("uuid", documentUuid);
			
			_log.trace("jsonObject: " + jsonObject.toJSONString());
			
			newPath = jsonObject.toJSONString();
		}
		
		return newPath;
	}
	
	/**
	 * Gives the short form "/documents/{groupId}/{uuid}", e.g. "/documents/20/abc", without folder
	 * or title. Returns an empty string for a null entry.
	 */
	public static String convertDLFileEntryToURL (final DLFileEntry dlFileEntry){
		String newPath = "";
		final String separator = "/";
		String documentTitle;
		if(Validator.isNotNull(dlFileEntry)){
			final String documentGroupId = String.valueOf(dlFileEntry.getGroupId());
			final String documentFolderId = String.valueOf(dlFileEntry.getFolderId());
			documentTitle = dlFileEntry.getTitle();
			final String documentUuid = dlFileEntry.getUuid();
			
			newPath = separator + "documents" + separator + documentGroupId
					+ separator + documentUuid;
		}
		
		return newPath;	
	}
	
	/**
	 * Turns a JSON reference into the same short URL form as convertDLFileEntryToURL. Any parse or
	 * read failure is logged and yields an empty string; a missing groupId becomes 0 through
	 * GetterUtil.
	 */
	public static String convertJsonToURL (final String json){
		String path = "";
		try {
			JSONObject jsonObject = JSONFactoryUtil.createJSONObject(json);
			long groupId = GetterUtil.getLong(jsonObject.get("groupId"));
			String uuid = (String) jsonObject.get("uuid");
			
			path = "/documents/" + groupId + "/" + uuid;
			
		} catch (JSONException e) {
			_log.error( e);
		} catch (Exception e) {
			_log.error( e);
		}
		
		return path;
	}
	
	/**
	 * Reads the long URL form /documents/{group}/{folder}/{title}/{uuid}:
	 * "/documents/20/300/foo.pdf/abc?t=1" gives groupId "20", title "foo.pdf" and uuid "abc", with
	 * type always "document". A five-segment URL yields a blank uuid.
	 */
	public static String convertURLToJson (final String url){
		String newPath = "";
		final String separator = "/";
		
		String[] params = StringUtil.split(url, separator);
		
		// Requires at least five segments. Shorter URLs, such as the "/documents/g/uuid" form,
		// give "".
		if(ArrayUtil.isNotEmpty(params) && params.length > 4){
			final String blank = params[0];
			final String key = params[1];
			final String documentGroupId = params[2];
			final String documentFolderId = params[3];
			final String documentTitle = parseName(params[4]);
			final String documentUuid = params.length > 5 ? parseName(params[5]): StringPool.BLANK;
			
			JSONObject jsonObject = JSONFactoryUtil.createJSONObject();
			
			jsonObject.put("groupId", documentGroupId);
			jsonObject.put("title", documentTitle);
			jsonObject.put("type", "document");
			jsonObject.put("uuid", documentUuid);
			
			_log.trace("jsonObject: " + jsonObject.toJSONString());
			
			newPath = jsonObject.toJSONString();
		}
		
		return newPath;
	}

	/**
	 * Convierte la url a un uuid de un dlfileentry.
	 * @param url
	 * 		Ruta del dlfileentry ej: /documents/lfrgroupId/999/nombre_archivo.pdf/fileeentryuuid.
	 */
	public static String convertURLToUuid (final String url){
		// The fallback is the four-letter string "null", not a Java null, so callers must compare
		// against that text.
		String uuid = "null";
		final String separator = "/";
		
		String[] params = StringUtil.split(url, separator);
		
		// Requires at least five segments, as in convertURLToJson; shorter URLs give "null".
		if(ArrayUtil.isNotEmpty(params) && params.length > 4){
			final String blank = params[0];
			final String key = params[1];
			final String documentGroupId = params[2];
			final String documentFolderId = params[3];
			final String documentTitle = parseName(params[4]);
			final String documentUuid = params.length > 5 ? parseName(params[5]): StringPool.BLANK;
			// A five-segment URL reaches here with a blank uuid rather than "null".
			uuid = documentUuid;
		}

		return uuid;
	}
	
	/**
	 * Adds a file through DLAppLocalServiceUtil under title, retrying with a changed title on name
	 * errors and duplicates. serviceContext is changed in place to add guest permissions, so the
	 * caller sees that setting afterwards. name is only used as the duplicate prefix and in the
	 * trace log.
	 */
	public static FileEntry createDLFileEntry (long userId, long repositoryId, long folderId, 
			String sourceFileName, 
			String mimeType, 
			String name, 
			String title, 
			String description, 
			String changeLog, 
			File file,
			ServiceContext serviceContext) throws PortalException {
		FileEntry fileEntry = null;
		boolean flag = true;
		serviceContext.setAddGuestPermissions(true);
		
		// This retries until the add succeeds. Other exceptions escape, but these two keep the
		// loop going while the title changes; a name error that fixName does not change escapes.
		while(flag){
			try {
				fileEntry = DLAppLocalServiceUtil.addFileEntry(
						userId, 
						repositoryId, 
						folderId, 
						sourceFileName, 
						mimeType, 
						title, 
						description, 
						changeLog, 
						file, 
						serviceContext);
				flag = false;
			} catch (FileNameException e) {
				
				// fixName adjusts a title the validator rejects; if it returns the same title no
				// retry could succeed, so the original exception is rethrown.
				final String newTitle = DLValidatorUtil.fixName(title);
				if(Objects.equals(newTitle, title)){
					throw e;
				}
				_log.trace(
							"FileNameException "
									+ "{sourceFileName: " + sourceFileName
									+ ", name: " + name
									+ ", title: " + title
									+ ", new Title: " + newTitle
									+ "}"
						);
				title = newTitle;
				
			} catch (DuplicateFileEntryException e) {
				
				// Prefixes name and an underscore: name "oferta" and title "foto.jpg" give
				// "oferta_foto.jpg", and a second duplicate gives "oferta_oferta_foto.jpg".
				final String newTitle = name + StringPool.UNDERLINE + title;
				_log.trace(
							"DuplicateFileEntryException "
									+ "{sourceFileName: " + sourceFileName
									+ ", name: " + name
									+ ", title: " + title
									+ ", new Title: " + newTitle
									+ "}"
						  );
				title = newTitle;
			}
		}
		
		return fileEntry;
	}
	
	/**
	 * Resolves a document URL to an entry by uuid and group, reading both the long form
	 * /documents/{group}/{folder}/{title}/{uuid} and the short form /documents/{group}/{uuid}.
	 * Null comes back when no uuid is found or no entry matches. The path needs at least three
	 * segments, since the group segment is read unconditionally.
	 */
	public static DLFileEntry getDLFileEntry (
			long groupId, 
			String path) throws FileNotFoundException, PortalException{
		
		DLFileEntry dlFileEntry = null;
		
		final String separator = "/";
		
		if(!StringUtil.startsWith(path, "/documents") 
				&& StringUtil.contains(path, "documents", separator)){
			path = "/documents".concat(StringUtil.extractLast(path, "/documents"));
		}
		
		final String[] params = StringUtil.split(path, separator);
		
		if(ArrayUtil.isNotEmpty(params) && params.length > 0){
			
			String documentGroupId;
			String documentFolderId = StringPool.BLANK;
			String documentTitle = StringPool.BLANK;
			String documentUuid = StringPool.BLANK;
			
			String blank = params[0];
			String key = params[1];
			documentGroupId = params[2];
			
			// Five or more segments mean the long form; otherwise the fourth segment, if present,
			// is the uuid.
			if(params.length > 4){
				documentFolderId = params[3];
				documentTitle = parseName(params[4]);
				documentUuid = params.length > 5 ? parseName(params[5]): StringPool.BLANK;
			}else{
				documentUuid = params.length > 3 ? parseName(params[3]): StringPool.BLANK;
			}
			
			// Drops a session suffix, so "abc;jsessionid=XYZ" becomes "abc".
			documentUuid = Validator.isNotNull(documentUuid) 
					&& StringUtils.contains(documentUuid, ";jsessionid") ? 
							StringUtil.extractFirst(documentUuid, ";jsessionid"): documentUuid;
			
			// The literal placeholder "lfrgroupId" is replaced by the groupId argument; other
			// group values are used as given, and a non-numeric one becomes 0 in the fetch below.
			if(Objects.equals(documentGroupId, "lfrgroupId")){
				documentGroupId = String.valueOf(groupId);
			}
			
			if(_log.isTraceEnabled()) {
				_log.trace("path: " + path);
				_log.trace("params: " + params.length);
				_log.trace("documentGroupId: " + documentGroupId);
				_log.trace("documentFolderId: " + documentFolderId);
				_log.trace("documentTitle: " + documentTitle);
				_log.trace("documentUuid: " + documentUuid);	
			}
			
			if(Validator.isNotNull(documentUuid) && Validator.isNull(dlFileEntry)){
				dlFileEntry = DLFileEntryLocalServiceUtil.fetchDLFileEntryByUuidAndGroupId(documentUuid, GetterUtil.getLong(documentGroupId));
			}
			
		}
		
		return dlFileEntry;
	}
	
	/**
	 * Obtiene la url de la miniatura según el path.
	 * @param groupId
	 * @param path
	 * @param custom
	 * @return String
	 */
	public static String getThumbnailByPath (long groupId, String path, String custom){
		String newPath = "";
		final String separator = "/";
		
		if(!StringUtil.startsWith(path, "/documents")){
			if(!StringUtil.contains(path, "documents", separator)){
				return newPath;
			}
			path = "/documents".concat(StringUtil.extractLast(path, "/documents"));
		}
		
		try {
			
			DLFileEntry dlFileEntry = getDLFileEntry(groupId, path);

			if(Validator.isNotNull(dlFileEntry)){
				// With custom set, builds
				// /o/adaptive-media/image/{fileEntryId}/{custom}/{uuid}?t={millis}; t is the
				// current version's modified time, so the URL changes when a new version is saved.
				if(Validator.isNotNull(custom)){
					long fileVersionId = dlFileEntry.getFileVersion().getFileVersionId();
					FileVersion fileVersion = DLAppLocalServiceUtil.getFileVersion(fileVersionId);
					newPath = "/o/adaptive-media/image".concat(separator).concat(String.valueOf(dlFileEntry.getFileEntryId())).concat(separator)
							.concat(custom).concat(separator).concat(dlFileEntry.getUuid()).concat("?t=").concat(String.valueOf(fileVersion.getModifiedDate().getTime()));
					_log.trace("newPath: " + newPath);
				}else{
					// Without custom, builds the long document URL, e.g.
					// /documents/20/300/foo.pdf/abc; the file name is HTML-unescaped before URL
					// encoding, so an entity such as &amp; is encoded as the character it stands
					// for.
					String[] url = {};
					url = ArrayUtil.append(url, "/documents");
					url = ArrayUtil.append(url, String.valueOf(dlFileEntry.getGroupId()));
					url = ArrayUtil.append(url, String.valueOf(dlFileEntry.getFolderId()));
					url = ArrayUtil.append(url, URLCodec.encodeURL(HtmlUtil.unescape(dlFileEntry.getFileName())));
					url = ArrayUtil.append(url, dlFileEntry.getUuid());
					
					_log.trace("newPath: " + StringUtil.merge(url, StringPool.SLASH));
					
					newPath = StringUtil.merge(url, StringPool.SLASH);
				}
			}
		} catch (FileNotFoundException |PortalException e) {
			_log.error( e);
		}

		return newPath;
	}
	
	/**
	 * Obtiene la url de la miniatura utilizando el dlfileentry.
	 * @param dlFileEntry
	 * @param custom 
	 * 		Si se especifica, la imagen se reescalara segun las especificaciones.
	 * @return String
	 */
	public static String getThumbnailByDLFileEntry (final DLFileEntry dlFileEntry, String custom){
		String resultPath = StringPool.BLANK;
		
		try {
			long fileVersionId = dlFileEntry.getFileVersion().getFileVersionId();
			FileVersion fileVersion = DLAppLocalServiceUtil.getFileVersion(fileVersionId);

			if(MimeTypesUtil.isWebImage(dlFileEntry.getMimeType())){
				if(Validator.isNull(custom)){
					custom = _customImageThumbnail;
				}
				resultPath = "/o/adaptive-media/image".concat(StringPool.SLASH).concat(String.valueOf(dlFileEntry.getFileEntryId())).concat(StringPool.SLASH)
						.concat(custom).concat(StringPool.SLASH).concat(dlFileEntry.getUuid()).concat("?t=").concat(String.valueOf(fileVersion.getModifiedDate().getTime()));
			}else{

				if(Validator.isNull(custom)){
					custom = _customDocumentThumbnail;
				}
				
				String path = "/documents/".concat(String.valueOf(dlFileEntry.getGroupId()))
						.concat(StringPool.SLASH)
						.concat(dlFileEntry.getUuid())
						.concat("?t=")
						.concat(String.valueOf(fileVersion.getModifiedDate().getTime()));
				
				// path already holds "?t=", so this always appends "&" before addParameter adds
				// documentThumbnail.
				path = path+(StringUtils.contains(path, StringPool.QUESTION) ? "&":"?");
				
				// PDFProcessorUtil.hasImages checks the given file version, so a version without
				// generated previews yields no URL.
				if(Objects.equals(dlFileEntry.getExtension(), "pdf") 
						&& PDFProcessorUtil.hasImages(fileVersion)){
					resultPath = HttpUtil.addParameter(path, "documentThumbnail", custom);
				}

			}

		} catch (SystemException e) {
			_log.error( e);
		} catch (PortalException e) {
			_log.error( e);
		} catch (Exception e) {
			_log.error( e);
		}
		
		return resultPath;
	}
	
	/***
	 * Obtiene la ruta de la miniatura teniendo el json. 
	 * @param json
	 * 	
	 * {"groupId":"20522","title":"icono.png","type":"image","uuid":"a7aa1400-0252-68e7-ce42-4f915b26389d"}
	 *  
	 * @param custom
	 */
	public static String getThumbnailByJSON(final String json, String custom){
		String resultPath = StringPool.BLANK;
		
		if (_log.isTraceEnabled()) {
			_log.trace("json: " + json);
			_log.trace("custom: " + custom);
		}
		
		if(Validator.isNotNull(json)) {
			DLFileEntry dlFileEntry = getDLFileEntryByJSON(json, "");
			
			if(Validator.isNotNull(dlFileEntry) && !dlFileEntry.isInTrash()) {
				resultPath = getThumbnailByDLFileEntry(dlFileEntry, custom);
			}else{
				_log.error("No se ha encontrado el fileEntry con json: " + json + " o esta en la papelera");
			}
		}

		return resultPath;
	}
	
	/**
	 * Parses the JSON reference and fetches by uuid and groupId; a missing groupId reads as 0 and
	 * a missing uuid as an empty string. A parse failure is logged and gives null.
	 */
	public static DLFileEntry getDLFileEntryByJSON(String json, String info){
		DLFileEntry dlFileEntry = null;
		
		try {
			JSONObject jsonObject = JSONFactoryUtil.createJSONObject(json);
			long groupId = jsonObject.getLong("groupId");
			String uuid = jsonObject.getString("uuid");
			dlFileEntry = DLFileEntryLocalServiceUtil.fetchDLFileEntryByUuidAndGroupId(uuid, groupId);
		} catch (JSONException e) {
			_log.error( e);
		} 
		
		return dlFileEntry;
	}
	
	// Strips the query string and a trailing period from a URL segment
	private static String parseName(String name){
		if(Validator.isNotNull(name)){
			if(name.indexOf(StringPool.QUESTION) > -1){
				name = StringUtil.extractFirst(name, StringPool.QUESTION);
			}
			if(StringUtil.endsWith(name, StringPool.PERIOD)){
				name = name.substring(0, name.length() - 1);
			}
		}
		return name;
	}
}
