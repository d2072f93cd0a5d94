package as.asac.ofertasyescapadas.validators;

import as.asac.ofertasyescapadas.models.JournalArticleDDMStructureReader;
import as.asac.ofertasyescapadas.stubs.Site;

import com.liferay.dynamic.data.mapping.model.DDMFormField;
import com.liferay.dynamic.data.mapping.model.DDMStructure;
import com.liferay.dynamic.data.mapping.service.DDMStructureLocalServiceUtil;
import com.liferay.portletmvc4spring.test.mock.web.portlet.MockPortletPreferences;

import java.io.File;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

/**
 * The rules of FieldsValidator.validate, on the offer structure as editArticle reads it.
 */
public class FieldsValidatorTest {

	@Before
	public void setUp() throws Exception {
		Site site = Site.boot();

		_ddmStructure = DDMStructureLocalServiceUtil.fetchDDMStructure(
			Long.valueOf(site.vars.get("offer")));
		for (DDMFormField ddmFormField : _ddmStructure.getDDMFormFields(true)) {
			_fields.put(ddmFormField.getName(), "");
		}

		_fields.put("Nombre", "Ruta");
		_fields.put("InformacionDescripcion", "Paseo");
	}

	@Test
	public void testDates() throws Exception {
		Date date = new Date();

		Assert.assertEquals(Arrays.asList(), _validate(date, date, false));
		Assert.assertEquals(Arrays.asList(), _validate(date, null, false));
		Assert.assertEquals(
			Arrays.asList("validator-dateExpirationError"),
			_validate(date, new Date(date.getTime() - 1), false));
	}

	@Test
	public void testEmptyOptionalFieldsAreNotChecked() throws Exception {
		Assert.assertEquals(Arrays.asList(), _validate());

		_fields.put("Nombre", "");
		_fields.remove("ServicioEmail");

		Assert.assertEquals(
			Arrays.asList("error-field-Nombre-required", "error-field-ServicioEmail-email"),
			_validate());
	}

	@Test
	public void testEnterpriseNeedsAccommodations() throws Exception {
		Assert.assertEquals(
			Arrays.asList("error-field-accomodationEntriesIds-field"),
			_validate(null, null, true));

		_accommodations = new long[] {1};

		Assert.assertEquals(Arrays.asList(), _validate(null, null, true));
	}

	@Test
	public void testFiles() throws Exception {
		_fields.put("Slide1", new File("stubs/slide.jpg"));

		Assert.assertEquals(Arrays.asList(), _validate());

		_preferences.setValue("fileMaxSize", "1000");
		_preferences.setValue("fileMinWidth", "700");

		Assert.assertEquals(
			Arrays.asList("error-field-Slide1-fileMinWidth", "error-field-Slide1-fileSize"),
			_validate());

		_fields.put("Slide1", "{\"uuid\":\"kept\"}");

		Assert.assertEquals(Arrays.asList(), _validate());
	}

	@Test
	public void testNumbers() throws Exception {
		_fields.put("ServicioPrecio", "12.5");
		_fields.put("Importe", "120");

		Assert.assertEquals(Arrays.asList(), _validate());

		_fields.put("ServicioPrecio", "-1");
		_fields.put("Importe", "12.5");

		Assert.assertEquals(
			Arrays.asList(
				"error-field-Importe-numeric", "error-field-ServicioPrecio-numeric"),
			_validate());
	}

	@Test
	public void testWords() throws Exception {
		StringBuilder sb = new StringBuilder("  ");

		for (int i = 0; i < 30; i++) {
			sb.append("palabra  ");
		}

		_fields.put("InformacionDescripcion", sb.toString());

		Assert.assertEquals(Arrays.asList(), _validate());

		_fields.put("InformacionDescripcion", sb + "otra");

		Assert.assertEquals(
			Arrays.asList("error-field-InformacionDescripcion-words"), _validate());
	}

	private List<String> _validate() {
		return _validate(null, null, false);
	}

	private List<String> _validate(
		Date displayDate, Date expirationDate, boolean userHasEmpresario) {

		List<String> errors = FieldsValidator.validate(
			_ddmStructure, new JournalArticleDDMStructureReader(_ddmStructure, null), _fields,
			displayDate, expirationDate, userHasEmpresario, _accommodations, _preferences,
			TimeZone.getTimeZone("Europe/Madrid"), new Locale("es", "ES"));

		errors.sort(null);

		return errors;
	}

	private long[] _accommodations = new long[0];
	private DDMStructure _ddmStructure;
	private final Map<String, Object> _fields = new HashMap<>();
	private final MockPortletPreferences _preferences = new MockPortletPreferences();

}
