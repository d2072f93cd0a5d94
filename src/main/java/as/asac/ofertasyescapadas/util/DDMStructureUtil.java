/*
 * Static helpers that read web content field values and structure field metadata, and that render
 * validation errors as HTML. getDDMFormFieldValuesMap gets an article's field values through its
 * asset renderer, and getDDMFormFieldValue then reads one field from that map for a locale.
 * getDDMFormFieldErrorHTML turns session error keys of the form "error-field-<name>-<rule>" into
 * localized messages, taking the limits from portlet preferences. When a field cannot be read, the
 * structure lookups return null, an empty string or false instead of throwing.
 */
package as.asac.ofertasyescapadas.util;

import as.asac.ofertasyescapadas.validators.FieldsValidator;

import com.liferay.asset.kernel.model.AssetEntry;
import com.liferay.asset.kernel.model.AssetRenderer;
import com.liferay.asset.kernel.service.AssetEntryLocalServiceUtil;
import com.liferay.dynamic.data.mapping.kernel.DDMFormFieldValue;
import com.liferay.dynamic.data.mapping.kernel.DDMFormValues;
import com.liferay.dynamic.data.mapping.model.DDMFormField;
import com.liferay.dynamic.data.mapping.model.DDMStructure;
import com.liferay.journal.model.JournalArticle;
import com.liferay.portal.kernel.exception.PortalException;
import com.liferay.portal.kernel.language.LanguageUtil;
import com.liferay.portal.kernel.log.Log;
import com.liferay.portal.kernel.log.LogFactoryUtil;
import com.liferay.portal.kernel.service.ClassNameLocalServiceUtil;
import com.liferay.portal.kernel.servlet.SessionErrors;
import com.liferay.portal.kernel.util.GetterUtil;
import com.liferay.portal.kernel.util.Validator;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.portlet.PortletPreferences;
import javax.portlet.PortletRequest;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.io.FileUtils;

public class DDMStructureUtil {
	
	/**
	 * Messages from this class are logged under FieldsValidator's logger category.
	 */
	private static Log _log = LogFactoryUtil.getLog(FieldsValidator.class);
	
	/**
	 * A null article or a PortalException yields the initial empty map rather than null, so
	 * callers can look up keys directly.
	 */
	public static Map<String, List<DDMFormFieldValue>> getDDMFormFieldValuesMap(JournalArticle journalArticle) {
		
		Map<String, List<DDMFormFieldValue>> ddmFormFieldValuesMap = new HashMap<String, List<DDMFormFieldValue>>();
		
		try {		
			
			if(Validator.isNotNull(journalArticle)) {

				// The entry is found by the JournalArticle class name id and the article's
				// resource primary key, which all versions of an article share.
				AssetEntry entry = AssetEntryLocalServiceUtil.fetchEntry(ClassNameLocalServiceUtil.getClassNameId(JournalArticle.class),journalArticle.getResourcePrimKey());
				AssetRenderer<JournalArticle> assetRenderer = (AssetRenderer<JournalArticle>)entry.getAssetRenderer();
				DDMFormValues ddmFormValues  = assetRenderer.getDDMFormValuesReader().getDDMFormValues();
				
				// Each key is a field name, and its list holds one value per instance of that
				// field.
				ddmFormFieldValuesMap = ddmFormValues.getDDMFormFieldValuesMap();
				
				// Only logs the field names at debug level, which shows the keys to pass to
				// getDDMFormFieldValue.
				for (Map.Entry<String, List<DDMFormFieldValue>> entry1 : ddmFormFieldValuesMap.entrySet()) {
					
					_log.debug("key: " + entry1.getKey());
					
				} 				
			}
			
		} 
		catch (PortalException e) {
			_log.error(e);
		}
		
		return ddmFormFieldValuesMap;
	}
	
	/**
	 * Returns "" when the key is absent. With several values, each one overwrites the previous, so
	 * the last wins: values "a" then "b" return "b".
	 */
	public static String getDDMFormFieldValue(Map<String, List<DDMFormFieldValue>> ddmFormFieldValuesMap, String key, Locale locale) {
				
		String value = "";

		List<DDMFormFieldValue> theValueList = ddmFormFieldValuesMap.get(key);
		
		if(Validator.isNotNull(theValueList)) {
			
			for(DDMFormFieldValue item: theValueList) {
			
				value = item.getValue().getString(locale);
			}				
		}
		
		return value;
	}	
	
	/**
	 * Appends one error div per failed rule for elName, always in the order below, and returns ""
	 * when no matching session error is set. Size, extension and dimension messages take their
	 * limits from the preferences read first.
	 */
	public static String getDDMFormFieldErrorHTML(String elName, HttpServletRequest httpServletRequest, PortletRequest portletRequest, Locale locale, PortletPreferences portletPreferences) {
		
	    StringBuffer html = new StringBuffer();	    
	    
	    // Defaults are the ones that FieldsValidator enforces when the preferences are unset.
	    String fileExtensions  = portletPreferences.getValue("fileExtensions", "jpg,jpeg,png");
	    // The default of 5242880 bytes is 5 x 1024 x 1024, which FileUtils.byteCountToDisplaySize
	    // turns into "5 MB" in the fileSize message.
	    long fileMaxSize = GetterUtil.getLong(portletPreferences.getValue("fileMaxSize", "5242880"));
	    int fileMaxHeight = GetterUtil.getInteger(portletPreferences.getValue("fileMaxHeight", "449"));
	    int fileMaxWidth = GetterUtil.getInteger(portletPreferences.getValue("fileMaxWidth", "708"));
	    int fileMinHeight = GetterUtil.getInteger(portletPreferences.getValue("fileMinHeight", "0"));
	    int fileMinWidth = GetterUtil.getInteger(portletPreferences.getValue("fileMinWidth", "0"));
			
		// For elName "title", this checks the key "error-field-title-required", which has to be
		// added to SessionErrors during the action phase for the message to appear.
		if(SessionErrors.contains(portletRequest, ("error-field-"+elName+"-required"))) {
			
			html.append("<div class='portlet-msg-error'>" + LanguageUtil.get(httpServletRequest, "validator-required") + "</div>");
			
		}

		if(SessionErrors.contains(portletRequest, ("error-field-"+elName+"-numeric"))) {
			
			html.append("<div class='portlet-msg-error'>" + LanguageUtil.get(httpServletRequest, "validator-numeric") + "</div>");
			
		}	

		if(SessionErrors.contains(portletRequest, ("error-field-"+elName+"-length"))) {
			
			html.append("<div class='portlet-msg-error'>" + LanguageUtil.get(httpServletRequest, "validator-length") + "</div>");
			
		}	

		if(SessionErrors.contains(portletRequest, ("error-field-"+elName+"-words"))) {
			
			html.append("<div class='portlet-msg-error'>" + LanguageUtil.get(httpServletRequest, "validator-words") + "</div>");
			
		}	

		if(SessionErrors.contains(portletRequest, ("error-field-"+elName+"-fileSize"))) {
			
			// LanguageUtil.format fills the message placeholder with the configured limit. With
			// the defaults, the max width message below receives "708px".
			html.append("<div class='portlet-msg-error'>" + LanguageUtil.format(httpServletRequest, "validator-fileSize", FileUtils.byteCountToDisplaySize(fileMaxSize)) + "</div>");
			
		}	

		if(SessionErrors.contains(portletRequest, ("error-field-"+elName+"-fileExtensions"))) {
			
			html.append("<div class='portlet-msg-error'>" + LanguageUtil.format(httpServletRequest, "validator-fileExtensions", fileExtensions) + "</div>");
			
		}	

		if(SessionErrors.contains(portletRequest, ("error-field-"+elName+"-fileMaxWidth"))) {
			
			html.append("<div class='portlet-msg-error'>" + LanguageUtil.format(httpServletRequest, "validator-fileMaxWidth", (fileMaxWidth+"px")) + "</div>");
			
		}	

		if(SessionErrors.contains(portletRequest, ("error-field-"+elName+"-fileMaxHeight"))) {
			
			html.append("<div class='portlet-msg-error'>" + LanguageUtil.format(httpServletRequest, "validator-fileMaxHeight", (fileMaxHeight+"px")) + "</div>");
			
		}	

		if(SessionErrors.contains(portletRequest, ("error-field-"+elName+"-fileMinWidth"))) {
			
			html.append("<div class='portlet-msg-error'>" + LanguageUtil.format(httpServletRequest, "validator-fileMinWidth", (fileMinWidth+"px")) + "</div>");
			
		}	

		if(SessionErrors.contains(portletRequest, ("error-field-"+elName+"-fileMinHeight"))) {
			
			html.append("<div class='portlet-msg-error'>" + LanguageUtil.format(httpServletRequest, "validator-fileMinHeight", (fileMinHeight+"px")) + "</div>");
			
		}	

		if(SessionErrors.contains(portletRequest, ("error-field-"+elName+"-email"))) {
			
			html.append("<div class='portlet-msg-error'>" + LanguageUtil.get(httpServletRequest, "validator-email") + "</div>");
			
		}

		if(SessionErrors.contains(portletRequest, ("error-field-"+elName+"-url"))) {
			
			html.append("<div class='portlet-msg-error'>" + LanguageUtil.get(httpServletRequest, "validator-url") + "</div>");
			
		}
		
		return html.toString();
	}

	/**
	 * Returns null when getDDMFormField throws, for example for an unknown field name. This
	 * exception is dropped without logging, unlike in the helpers below.
	 */
	public static DDMFormField getDDMFormField(DDMStructure ddmStructure, String fieldName) {
		
		DDMFormField field = null;
		
		try {
			field = ddmStructure.getDDMFormField(fieldName);
		} catch (PortalException e) {}
		
		return field;
	}
	
	/**
	 * Any exception, including a missing field, is logged and yields "", so a missing field looks
	 * the same as an empty label.
	 */
	public static String getLabel(DDMStructure ddmStructure, String fieldName, Locale locale) {
		
		String label = "";
		
		try {
			DDMFormField field = ddmStructure.getDDMFormField(fieldName);
			label = field.getLabel().getString(locale);
		} catch (Exception e) {
			_log.error(e);
		}
		
		return label;
	}

	/**
	 * Returns the field's data type, or "" after logging when the field cannot be read.
	 */
	public static String getDataType(DDMStructure ddmStructure, String fieldName) {
		
		String type = "";
		
		try {
			DDMFormField field = ddmStructure.getDDMFormField(fieldName);
			type = field.getDataType();
		} catch (Exception e) {
			_log.error(e);
		}
		
		return type;
	}
	
	/**
	 * A field that cannot be read counts as not required, and the error is logged.
	 */
	public static boolean isRequired(DDMStructure ddmStructure, String fieldName) {
		
		boolean required = false;
		
		try {
			DDMFormField field = ddmStructure.getDDMFormField(fieldName);
			required = field.isRequired();
		} catch (Exception e) {
			_log.error(e);
		}
		
		return required;
	}	
}
