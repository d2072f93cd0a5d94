/*
 * Turns a structure and a flat map of field name to value into web content XML. getContent makes a
 * root element whose only and default locale is es_ES. _addDynamicElements then walks the
 * structure's top-level fields and recurses into nested ones, adding one dynamic-element per
 * field. _getValue turns each field's map value into the CDATA text. Nested fields are looked up
 * in the same map by their own names, not under their parent, and the logger is the only shared
 * state.
 */
package as.asac.ofertasyescapadas.util;

import com.liferay.dynamic.data.mapping.model.DDMFormField;
import com.liferay.dynamic.data.mapping.model.DDMStructure;
import com.liferay.petra.string.StringPool;
import com.liferay.portal.kernel.log.Log;
import com.liferay.portal.kernel.log.LogFactoryUtil;
import com.liferay.portal.kernel.util.DateFormatFactoryUtil;
import com.liferay.portal.kernel.util.GetterUtil;
import com.liferay.portal.kernel.xml.Document;
import com.liferay.portal.kernel.xml.Element;
import com.liferay.portal.kernel.xml.SAXReaderUtil;

import java.text.Format;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Builds the content XML of a web content article from its structure and the submitted values.
 */
public class JournalContentUtil {

	private static Log _log = LogFactoryUtil.getLog(JournalContentUtil.class);

	private static final String _LANGUAGE_ID = "es_ES";

	/**
	 * Returns the content with one dynamic-element per structure field, in structure order and
	 * with nested fields inside their parent. Dates are written as yyyy-MM-dd, a missing value as
	 * empty content.
	 */
	public String getContent(DDMStructure ddmStructure, Map<String, Object> fields) {

		Document document = SAXReaderUtil.createDocument();

		// Both attributes name the same single locale, so every dynamic-content below is tagged
		// with that locale too.
		Element root = document.addElement("root");

		root.addAttribute("available-locales", _LANGUAGE_ID);
		root.addAttribute("default-locale", _LANGUAGE_ID);

		// The false argument asks only for the top-level fields; nested ones are added by the
		// recursion, so asking for all of them here would write each nested field twice.
		_addDynamicElements(root, ddmStructure.getDDMFormFields(false), fields);

		String content = document.asXML();

		_log.trace("content: " + content);

		return content;
	}

	private void _addDynamicElements(
		Element parent, List<DDMFormField> ddmFormFields, Map<String, Object> fields) {

		for (DDMFormField ddmFormField : ddmFormFields) {
			Element dynamicElement = parent.addElement("dynamic-element");

			dynamicElement.addAttribute("name", ddmFormField.getName());
			dynamicElement.addAttribute("type", ddmFormField.getType());
			// GetterUtil.getString turns a null index type into an empty string, which is why a
			// separator field comes out as index-type="".
			dynamicElement.addAttribute(
				"index-type", GetterUtil.getString(ddmFormField.getIndexType()));

			Element dynamicContent = dynamicElement.addElement("dynamic-content");

			dynamicContent.addAttribute("language-id", _LANGUAGE_ID);
			// A field missing from the map yields null, which _getValue writes as empty text, so
			// every structure field gets an element whether or not it was submitted. CDATA keeps
			// markup in a value, such as "<en>", as literal text.
			dynamicContent.addCDATA(_getValue(fields.get(ddmFormField.getName())));

			// The recursion runs after the dynamic-content is added, so nested elements follow
			// their parent's own content inside the parent element.
			_addDynamicElements(dynamicElement, ddmFormField.getNestedDDMFormFields(), fields);
		}
	}

	private String _getValue(Object value) {
		// Only the date part is written: 9 March 2027 at any hour becomes "2027-03-09".
		if (value instanceof Date) {
			Format format = DateFormatFactoryUtil.getSimpleDateFormat("yyyy-MM-dd");

			return format.format(value);
		}

		if (value instanceof String) {
			return (String)value;
		}

		// Every other type, including null, numbers and files, becomes empty content rather than
		// its toString.
		return StringPool.BLANK;
	}

}
