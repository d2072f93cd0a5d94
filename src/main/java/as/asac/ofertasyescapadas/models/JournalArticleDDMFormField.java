package as.asac.ofertasyescapadas.models;

import com.liferay.dynamic.data.mapping.model.LocalizedValue;

import java.util.Map;

/**
 * A structure field as the edit forms and the validators see it: its data type, label, tip,
 * required flag, client validator, select options and, when editing, the article's current value.
 */
public class JournalArticleDDMFormField {

	private String _name;
	private String _type;
	private LocalizedValue _label;
	private LocalizedValue _tip;
	private boolean _required;
	private String _validator;
	private Map<String, LocalizedValue> _options;
	private String _value;

	/**
	 * Use this constructor when there is no article value; getValue then returns null.
	 */
	public JournalArticleDDMFormField(
		String name, String dataType, LocalizedValue label, LocalizedValue tip,
		boolean required, String validator,
		Map<String, LocalizedValue> options) {

		_name = name;
		_type = dataType;
		_label = label;
		_tip = tip;
		_required = required;
		_validator = validator;
		_options = options;
	}

	public JournalArticleDDMFormField(
		String name, String dataType, LocalizedValue label, LocalizedValue tip,
		boolean required, String validator, Map<String, LocalizedValue> options,
		String value) {

		// Both constructors share the same assignments; this one only adds the current value.
		this(name, dataType, label, tip, required, validator, options);

		_value = value;
	}

	public String getName() {
		return _name;
	}

	/**
	 * The field's data type: "string", "date", "document-library", "boolean", ...
	 */
	public String getType() {
		return _type;
	}

	public LocalizedValue getLabel() {
		return _label;
	}

	public LocalizedValue getTip() {
		return _tip;
	}

	public boolean isRequired() {
		return _required;
	}

	public String getValidator() {
		return _validator;
	}

	public Map<String, LocalizedValue> getOptions() {
		return _options;
	}

	/**
	 * Null for fields built with the seven-argument constructor.
	 */
	public String getValue() {
		return _value;
	}

}
