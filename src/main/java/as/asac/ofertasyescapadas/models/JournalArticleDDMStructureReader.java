/*
 * Builds a map from each form field name of a DDM structure to a JournalArticleDDMFormField. Each
 * entry holds the field's data type, label, tip, required flag, validator name and select options.
 * When an article is given, the entry also holds that field's stored value. All work happens in
 * the constructor, and the getters only read the finished map.
 */
package as.asac.ofertasyescapadas.models;

import as.asac.ofertasyescapadas.constants.OfertasYEscapadasPortletKeys;
import as.asac.ofertasyescapadas.util.JournalUtils;

import com.liferay.dynamic.data.mapping.model.DDMFormField;
import com.liferay.dynamic.data.mapping.model.DDMStructure;
import com.liferay.dynamic.data.mapping.model.LocalizedValue;
import com.liferay.journal.model.JournalArticle;
import com.liferay.petra.string.StringPool;
import com.liferay.portal.kernel.exception.PortalException;
import com.liferay.portal.kernel.json.JSONFactoryUtil;
import com.liferay.portal.kernel.json.JSONObject;
import com.liferay.portal.kernel.log.Log;
import com.liferay.portal.kernel.log.LogFactoryUtil;
import com.liferay.portal.kernel.util.Validator;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class JournalArticleDDMStructureReader {

	private static Log _log = LogFactoryUtil.getLog(JournalArticleDDMStructureReader.class);

	private Map<String, JournalArticleDDMFormField> _journalArticleDDMFormFieldsMap;

	public JournalArticleDDMStructureReader(DDMStructure ddmStructure,JournalArticle journalArticle) {

		_log.debug("JournalArticleDDMStructureReader");

		_journalArticleDDMFormFieldsMap = new HashMap<String, JournalArticleDDMFormField>();

		// The true argument asks for nested fields as well, so fields under other fields also get
		// their own entries.
		List<DDMFormField> ddmFormFields = ddmStructure.getDDMFormFields(true);

		for(DDMFormField ddmFormField : ddmFormFields) {

			// A PortalException while reading one field is logged, that field is left out of the
			// map, and the loop goes on with the rest.
			try {

				String type = ddmFormField.getType();
				String dataType = ddmFormField.getDataType();
				String name = ddmFormField.getName();
				LocalizedValue label = ddmFormField.getLabel();
				LocalizedValue tip = ddmFormField.getTip();
				boolean isRequired = ddmFormField.isRequired();
				Map<String, LocalizedValue> options = null;
				String validator = StringPool.BLANK;
				
				_log.debug(
					"ddmFormField {name: "+name+", type: "+
						type+", dataType: "+dataType+"}");
				
				// The map holds a JSON string for each field name, and only its "validator" member
				// is read. Fields with no entry, or no such member, keep a blank validator.
				// Malformed JSON throws a JSONException, which is a PortalException, so the field
				// is skipped.
				if(OfertasYEscapadasPortletKeys.VALIDATORS_FIELDS_MAP.
						containsKey(name)){ 					
					
					String json = 
						OfertasYEscapadasPortletKeys.VALIDATORS_FIELDS_MAP.
							get(name);
					
					JSONObject jsonObject = 
						JSONFactoryUtil.createJSONObject(json);

					validator = jsonObject.has("validator") ?
							jsonObject.getString("validator") : StringPool.BLANK;					
				}
				
				_log.trace("validator: "+validator);
												
				// Only select fields carry options; for every other type, options stays null.
				if(Objects.equals(ddmFormField.getType(),"select")) {

					options =
						ddmFormField.getDDMFormFieldOptions().getOptions();
				}				
				
				JournalArticleDDMFormField journalArticleDDMFormField = null;
				
				// A null article means an empty form, so no value is read. Otherwise the value
				// stored in the article under this field name is loaded.
				if(Validator.isNull(journalArticle)) {					
					
					journalArticleDDMFormField = 
						new JournalArticleDDMFormField(
							name, dataType, label, tip, isRequired, validator,
							options);					
				}
				else {
				
					String value = 
						JournalUtils.getJournalArticleField(
							journalArticle, name);
					
					journalArticleDDMFormField =
						new JournalArticleDDMFormField(
							name, dataType, label, tip, isRequired, validator,
							options, value);
				}
				
				// When two fields share a name, the later one replaces the earlier entry.
				_journalArticleDDMFormFieldsMap.
					put(name, journalArticleDDMFormField);

			} catch (PortalException e) {
				_log.error(e);
			}
		}
	}

	/**
	 * Returns null for a name the structure does not define.
	 */
	public JournalArticleDDMFormField getJournalArticleDDMFormField(
			String fieldName) {

		JournalArticleDDMFormField journalArticleDDMFormField = null;
		
		if(_journalArticleDDMFormFieldsMap.containsKey(fieldName)) {
			
			journalArticleDDMFormField = 
				_journalArticleDDMFormFieldsMap.get(fieldName);
		}
		
		return journalArticleDDMFormField;
	}

	/**
	 * Returns the reader's own map, so a caller's changes show up in later lookups.
	 */
	public Map<String, JournalArticleDDMFormField>
		getJournalArticleDDMFormFieldsMap() {

		return _journalArticleDDMFormFieldsMap;
	}
}
