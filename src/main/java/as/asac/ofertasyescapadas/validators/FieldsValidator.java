/*
 * Checks a submitted set of journal-article form values and returns message keys, one per failed
 * check, instead of throwing. validate walks every field listed by the structure reader and passes
 * each to validateField. validateField applies a type check (file, numeric, boolean or date) and
 * then an optional JSON-described validator (numeric, url, email or word limit). File fields go on
 * to validateFieldFile, which takes its limits from portlet preferences. After the per-field
 * checks, validate adds two cross-field rules; getDataType and isRequired read field metadata
 * straight from the DDM structure and are not called by validate.
 */
package as.asac.ofertasyescapadas.validators;

import as.asac.ofertasyescapadas.models.JournalArticleDDMFormField;
import as.asac.ofertasyescapadas.models.JournalArticleDDMStructureReader;

import com.liferay.dynamic.data.mapping.model.DDMFormField;
import com.liferay.dynamic.data.mapping.model.DDMStructure;
import com.liferay.portal.kernel.exception.PortalException;
import com.liferay.portal.kernel.json.JSONFactoryUtil;
import com.liferay.portal.kernel.json.JSONObject;
import com.liferay.portal.kernel.log.Log;
import com.liferay.portal.kernel.log.LogFactoryUtil;
import com.liferay.portal.kernel.util.ArrayUtil;
import com.liferay.portal.kernel.util.CalendarFactoryUtil;
import com.liferay.portal.kernel.util.DateUtil;
import com.liferay.portal.kernel.util.FileUtil;
import com.liferay.portal.kernel.util.GetterUtil;
import com.liferay.portal.kernel.util.StringUtil;
import com.liferay.portal.kernel.util.Validator;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.TimeZone;

import javax.imageio.ImageIO;
import javax.portlet.PortletPreferences;
import javax.swing.ImageIcon;

/**
 * Holds only static methods and the shared logger, so it keeps no per-call state.
 */
public class FieldsValidator {

	private static Log _log = LogFactoryUtil.getLog(FieldsValidator.class);

	
	/**
	 * Returns an empty list when everything passes; callers treat each string as a message key,
	 * never as display text.
	 */
	public static List<String> validate(
		DDMStructure ddmStructure, 
		JournalArticleDDMStructureReader journalArticleDDMFormReader,
		Map<String, Object> fields, 
		Date displayDate, 
		Date expirationDate,
		boolean userHasEmpresario,
		long[] userAccomodationEntriesIds,
		PortletPreferences portletPreferences, 
        TimeZone timeZone, 
        Locale locale
    ) {
		_log.trace("validate");

        List<String> errors = new ArrayList<>();

        // The reader's map decides which fields are checked, so entries in fields without a
        // matching form field are ignored.
        for( Map.Entry<String, JournalArticleDDMFormField> entry : journalArticleDDMFormReader.getJournalArticleDDMFormFieldsMap().entrySet() ){

        	String fieldName = entry.getKey();

        	JournalArticleDDMFormField journalArticleDDMFormField = entry.getValue();

            _log.trace("fieldName: "+fieldName);

            errors.addAll(validateField(ddmStructure, fields, fieldName, journalArticleDDMFormField, portletPreferences, timeZone, locale));
        }

        // A user with the empresario flag must send at least one accommodation entry id; a null or
        // zero-length array both count as none.
        if( userHasEmpresario && (Validator.isNull(userAccomodationEntriesIds) || ArrayUtil.isEmpty(userAccomodationEntriesIds)) )
            errors.add("error-field-accomodationEntriesIds-field");

		// Equal dates pass; only an expiration strictly before the display date adds the error,
		// for example one day earlier.
		if(DateUtil.compareTo(expirationDate, displayDate) < 0){
            errors.add("validator-dateExpirationError");
        }
        
		if( _log.isDebugEnabled() ){
			for( String error : errors ){
				_log.debug(error);
			}
		}

		return errors;
	}

	/**
	 * Returns the empty string when the field cannot be looked up, after logging the exception.
	 */
	public static String getDataType(DDMStructure ddmStructure, String fieldName){
        String type = "";

        try {
            DDMFormField ddmFormField = ddmStructure.getDDMFormField(fieldName);
            type = ddmFormField.getDataType();
        } catch( Exception e ){
        	_log.error(e);
		}

        return type;
    }

    /**
     * Any lookup failure is swallowed and reported as not required.
     */
    public static boolean isRequired(DDMStructure ddmStructure,String fieldName){
        boolean required = false;
        try {
            DDMFormField ddmFormField = ddmStructure.getDDMFormField(fieldName);
            required = ddmFormField.isRequired();
        }catch (Exception e){}
        return required;
    }

	private static List<String> validateFieldFile(Map<String, Object> fields, String field, PortletPreferences portletPreferences){


        List<String> errors = new ArrayList<>();

        // 5242880 bytes is 5 × 1024 × 1024, a 5 MiB default.
        long fileMaxSize = GetterUtil.getLong(portletPreferences.getValue("fileMaxSize", "5242880"));

        // A limit of 0 switches its check off, so by default only the maximum height and width
        // apply.
        int fileMaxHeight = GetterUtil.getInteger(portletPreferences.getValue("fileMaxHeight", "449"));
        int fileMaxWidth = GetterUtil.getInteger(portletPreferences.getValue("fileMaxWidth", "708"));
        int fileMinHeight = GetterUtil.getInteger(portletPreferences.getValue("fileMinHeight", "0"));
        int fileMinWidth = GetterUtil.getInteger(portletPreferences.getValue("fileMinWidth", "0"));
        String[] fileExtensions = StringUtil.split(portletPreferences.getValue("fileExtensions", "jpg,jpeg,png"));

        if(_log.isDebugEnabled()){
        	_log.debug("fileMaxSize: "+fileMaxSize);
        	_log.debug("fileMaxHeight: "+fileMaxHeight);
        	_log.debug("fileMaxWidth: "+fileMaxWidth);
        	_log.debug("fileMinHeight: "+fileMinHeight);
        	_log.debug("fileMinWidth: "+fileMinWidth);
            _log.debug("fileExtensions: "+StringUtil.merge(fileExtensions));
        }

        try {
            // A value that is not a File leaves file null via the swallowed cast error, and the
            // field is then skipped without errors.
            if(fields.containsKey(field)  && Validator.isNotNull(fields.get(field))) {
                File file = null;
                
                try{
                    file = (File)fields.get(field);
                }catch(ClassCastException e){}
                
                
                // An empty file is also skipped, so it gets neither size, extension nor dimension
                // errors.
                if(Validator.isNotNull(file) && Validator.isNotNull(FileUtil.getBytes(file)) && FileUtil.getBytes(file).length > 0) {

                    if(file.length() > fileMaxSize) {
                    	_log.debug("file length: "+file.length());
                        errors.add("error-field-"+field+"-fileSize");
                    }

                    // The extension must match one preference entry exactly; a name with no listed
                    // extension fails.
                    if(!ArrayUtil.contains(fileExtensions, FileUtil.getExtension(file.getName())) ) {
                        errors.add("error-field-"+field+"-fileExtensions");
                    }

                    // The image is decoded even when the size or extension check has already
                    // failed. A read error, or a file that ImageIO cannot decode, is logged by
                    // the outer catch and ends this file's checks; the errors above stand.
                    BufferedImage image = ImageIO.read(file);

                    if(image == null) {
                        throw new IOException("Cannot decode image: "+file.getName());
                    }

                    ImageIcon icon = new ImageIcon(image);

                    // With the defaults, an 800×400 image fails only on width (800 > 708), while a
                    // 700×500 image fails only on height (500 > 449).
                    int fileHeight = icon.getIconHeight();
                    int fileWidth = icon.getIconWidth();

                    if( _log.isTraceEnabled() ) {
                    	_log.trace("Upload File: "+file.getName());
                    	_log.trace("file.length(): "+file.length());
                    	_log.trace("file fileHeight: "+fileHeight);
                    	_log.trace("file fileWidth: "+fileWidth);
                    }

                    // Exceeding the maximum height adds the "-fileMaxHeight" code.
                    if(fileMaxHeight != 0 && fileHeight > fileMaxHeight) {
                    	_log.trace("fileMaxHeight: {fileMaxHeight:"+fileMaxHeight+", fileHeight: "+fileHeight+"}");
                        errors.add("error-field-"+field+"-fileMaxHeight");
                    }

                    if(fileMaxWidth != 0 && fileWidth > fileMaxWidth) {
                        _log.trace("fileMaxWidth: {fileMaxWidth:"+fileMaxWidth+", fileWidth: "+fileWidth+"}");
                        errors.add("error-field-"+field+"-fileMaxWidth");
                    }

                    if(fileMinHeight != 0 && fileHeight < fileMinHeight) {
                    	_log.trace("fileMinHeight: {fileMinHeight:"+fileMinHeight+", fileHeight: "+fileHeight+"}");
                        errors.add("error-field-"+field+"-fileMinHeight");
                    }

                    if(fileMinWidth != 0 && fileWidth < fileMinWidth) {
                    	_log.trace("fileMinWidth: {fileMinWidth:"+fileMinWidth+", fileWidth: "+fileWidth+"}");
                        errors.add("error-field-"+field+"-fileMinWidth");
                    }

                }

            }
        } catch (IOException e) {
            _log.error(e);
        }

        return errors;
        
    }
	
    /**
     * Returns the keys for one field. Any PortalException raised inside is logged, and the errors
     * gathered before it are still returned.
     */
    private static List<String> validateField(
    	DDMStructure ddmStructure,
    	Map<String, Object> fields, 
    	String fieldName,
        JournalArticleDDMFormField journalArticleDDMFormField,
        PortletPreferences portletPreferences,
        TimeZone timeZone, 
        Locale locale
    ) {

    	
        List<String> errors = new ArrayList<>();

        try {
            String validator = journalArticleDDMFormField.getValidator();
            String type = journalArticleDDMFormField.getType();
            // Date fields are always treated as required, whatever the form definition says.
            boolean required = journalArticleDDMFormField.isRequired() || Objects.equals(type, "date");
            
        	_log.trace("fieldName: "+fieldName+", required: "+required+", type: "+type+", validator: "+validator);

            if (required && (!fields.containsKey(fieldName) || Validator.isNull(fields.get(fieldName)))) 
                errors.add("error-field-"+fieldName+"-required");
           
            // The checks below are skipped only when the key is present with a null value; an
            // absent key still runs them on null.
            if(!fields.containsKey(fieldName) || Validator.isNotNull(fields.get(fieldName))) {
			
	                String value = "";
	
	                switch (type) {
	                    case "document-library":
	                        errors.addAll(validateFieldFile(fields, fieldName, portletPreferences));
	                        break;
	                    case "numeric":
	                        value = (String) fields.get(fieldName);
	
	                        if (!Validator.isNumber(value)) 
	                            errors.add("error-field-" + fieldName + "-numeric");
	                        
	                        break;
	
	                    case "boolean":
	                        value = (String) fields.get(fieldName);
	
	                        if (!Validator.isBoolean(value)) 
	                            errors.add("error-field-" + fieldName + "-boolean");
	                        
	                        break;
	
	                    // Any failure here, including a null value or a non-Date value, becomes a
	                    // date error. So an absent date field yields both the required and the
	                    // date key.
	                    case "date":
	                    	try{
		        				Date date = (Date)fields.get(fieldName);
		        				
		        				// The time zone decides which calendar day the instant falls on
		        				// before the day, month and year are checked.
		        				Calendar calendar = CalendarFactoryUtil.getCalendar(timeZone, locale);
		        				
		        				calendar.setTime(date);
		        				
		        				if(!Validator.isDate(calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH), calendar.get(Calendar.YEAR)))
		        					errors.add("error-field-" + fieldName + "-date");
		        				
		        			}catch(Exception e){
		        				errors.add("error-field-" + fieldName + "-date");
		        			}
	                        
	                        break;
	
	                    default:
	                        break;
	                }
	
	                // The field's validator is a JSON object whose "name" selects the check
	                if (Validator.isNotNull(validator)) {
	
	                    JSONObject jsonObjectValidator = JSONFactoryUtil.createJSONObject(validator);
	
	                    String name = jsonObjectValidator.getString("name");
	
	                    switch (name) {
	
	                        case "numeric":
	
	                            // This validator skips null or empty values and rejects text that
	                            // does not parse as a double or is negative: "2.5" passes, "-3"
	                            // and "abc" fail.
	                            value = (String) fields.get(fieldName);
	
	                            if (Validator.isNotNull(value))
	                                try {
	
	                                	double valueDouble = Double.parseDouble( value.toString() );
	                                	
	                                	if(valueDouble < 0) 
	                                		throw new NumberFormatException();
	                                	
	                                } catch (NumberFormatException e) {
	                                    
	                                	errors.add("error-field-" + fieldName + "-numeric");
	                                    
	                                }
	
	                            break;
	
	                        case "url":
	
	                            value = (String) fields.get(fieldName);
	
	                            if (!Validator.isUrl(value)) 
	                                errors.add("error-field-" + fieldName + "-url");
	                            
	
	                            break;
	
	                        case "email":
	
	                            value = (String) fields.get(fieldName);
	
	                            if (!Validator.isEmailAddress(value)) 
	                                errors.add("error-field-" + fieldName + "-email");
	                            
	
	                            break;
	
	                        case "maxWordsSize":
	
	                            value = (String) fields.get(fieldName);
	
	                            // A limit of 0 or less, including a missing "value", disables the
	                            // word check; with a limit of 50, a 51-word text fails.
	                            int size = jsonObjectValidator.getInt("value");
	
	                            int wordsSize = countWords(value);
	                            _log.trace("size limit: "+size);
	                            _log.trace("wordsSize: "+wordsSize);
	                            if (size > 0 && wordsSize > size) 
	                                errors.add("error-field-" + fieldName + "-words");
	                            
	
	                            break;
	
	                        default:
	
	                            break;
	                    }
	
	                }
            
            }

        } catch (PortalException e) {
            _log.error(e);
        }

        return errors;

    }
    
    // Counts runs of non-space characters
    private static int countWords(String text){
        // Words are separated only by the space character, so "one  two " counts 2, while
        // "one\ttwo" or "one\ntwo" counts 1.
        if(text == null || text.isEmpty()){
           return 0;
        }
        int words = 0;
        int currentChar = 0;
        while(currentChar <text.length()){
            if(text.charAt(currentChar) != ' '){
                words++;
                // The bound stops on the last character rather than past it, because the outer
                // increment then moves beyond the word. With "a b", index 0 counts "a" and stops
                // at the space; index 2 counts "b" and the loop ends.
                while(text.charAt(currentChar) != ' ' && currentChar <text.length()-1){
                    currentChar++;
                }
            }
            currentChar++;
        }

        return words;
    }

}
