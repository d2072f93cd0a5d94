/*
 * Calls FieldsValidator.validate directly on the offer structure of a booted site and compares the
 * sorted error keys it returns. setUp gives every field of the structure, nested ones included, an
 * empty string, then sets Nombre and InformacionDescripcion, so an untouched map passes. Each test
 * changes a few entries, the accommodations or the mock preferences, and checks which keys appear.
 * One test instead drives editArticle and renders the error HTML of a portlet whose file
 * preferences were reset.
 */
package as.asac.ofertasyescapadas.validators;

import as.asac.ofertasyescapadas.models.JournalArticleDDMStructureReader;
import as.asac.ofertasyescapadas.portlet.EditArticleTest;
import as.asac.ofertasyescapadas.stubs.Site;
import as.asac.ofertasyescapadas.util.DDMStructureUtil;

import com.liferay.dynamic.data.mapping.model.DDMFormField;
import com.liferay.dynamic.data.mapping.model.DDMStructure;
import com.liferay.dynamic.data.mapping.service.DDMStructureLocalServiceUtil;
import com.liferay.portal.kernel.servlet.SessionErrors;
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

		// An expiration date equal to the display date, or no expiration date, is accepted. One
		// millisecond earlier gives validator-dateExpirationError.
		Assert.assertEquals(Arrays.asList(), _validate(date, date, false));
		Assert.assertEquals(Arrays.asList(), _validate(date, null, false));
		Assert.assertEquals(
			Arrays.asList("validator-dateExpirationError"),
			_validate(date, new Date(date.getTime() - 1), false));
	}

	@Test
	public void testEmptyOptionalFieldsAreNotChecked() throws Exception {
		// Optional fields left empty raise nothing. Removing ServicioEmail from the map, rather
		// than emptying it, yields an email error, so an absent key is handled differently from an
		// empty one.
		Assert.assertEquals(Arrays.asList(), _validate());

		_fields.put("Nombre", "");
		_fields.remove("ServicioEmail");

		Assert.assertEquals(
			Arrays.asList("error-field-Nombre-required", "error-field-ServicioEmail-email"),
			_validate());
	}

	@Test
	public void testEnterpriseNeedsAccommodations() throws Exception {
		// With userHasEmpresario true, an empty accommodation list is an error, and a single id,
		// 1, is enough to clear it.
		Assert.assertEquals(
			Arrays.asList("error-field-accomodationEntriesIds-field"),
			_validate(null, null, true));

		_accommodations = new long[] {1};

		Assert.assertEquals(Arrays.asList(), _validate(null, null, true));
	}

	@Test
	public void testErrorMessagesOfAnUnconfiguredPortlet() throws Exception {
		Site site = Site.boot();

		// With both preferences reset, the rendered messages still name a 5 MB size, 449px and
		// 708px bounds and the extensions jpg,jpeg,png, as the assertions below expect.
		for (String name : new String[] {"fileExtensions", "fileMaxSize"}) {
			site.preferences.get("public").reset(name);
		}

		Site.Result result = site.request(
			"public", "empresa", "editArticle",
			EditArticleTest.form(
				"offer", "Slide1File", "@stubs/big.png", "Slide2File", "@stubs/slide.gif"));

		SessionErrors.add(result.request, "error-field-Slide1-fileSize");

		String html = DDMStructureUtil.getDDMFormFieldErrorHTML(
			"Slide1", result.request.httpServletRequest, result.request,
			new Locale("es", "ES"), site.preferences.get("public"));

		Assert.assertTrue(html, html.contains("supera el tamaño máximo de 5 MB."));
		Assert.assertTrue(html, html.contains("supera el alto máximo de 449px."));
		Assert.assertTrue(html, html.contains("supera el ancho máximo de 708px."));

		html = DDMStructureUtil.getDDMFormFieldErrorHTML(
			"Slide2", result.request.httpServletRequest, result.request,
			new Locale("es", "ES"), site.preferences.get("public"));

		Assert.assertTrue(html, html.contains("estas extensiones: jpg,jpeg,png."));
	}

	@Test
	public void testFiles() throws Exception {
		// slide.jpg passes with empty preferences. After fileMaxSize is set to 1000 and
		// fileMinWidth to 700, it fails both the size and the minimum-width checks.
		_fields.put("Slide1", new File("stubs/slide.jpg"));

		Assert.assertEquals(Arrays.asList(), _validate());

		_preferences.setValue("fileMaxSize", "1000");
		_preferences.setValue("fileMinWidth", "700");

		Assert.assertEquals(
			Arrays.asList("error-field-Slide1-fileMinWidth", "error-field-Slide1-fileSize"),
			_validate());

		// big.png breaks the maximum height, the maximum width and the size. An XML file breaks
		// only the extension list, and a JSON string holding a uuid is not checked as a file at
		// all.
		_fields.put("Slide1", new File("stubs/big.png"));

		Assert.assertEquals(
			Arrays.asList(
				"error-field-Slide1-fileMaxHeight", "error-field-Slide1-fileMaxWidth",
				"error-field-Slide1-fileSize"),
			_validate());

		_fields.put("Slide1", new File("stubs/legacy-offer.xml"));

		Assert.assertEquals(
			Arrays.asList("error-field-Slide1-fileExtensions"), _validate());

		_fields.put("Slide1", "{\"uuid\":\"kept\"}");

		Assert.assertEquals(Arrays.asList(), _validate());
	}

	@Test
	public void testNumbers() throws Exception {
		// 12.5 and 120 pass. Then -1, 12.5 in Importe and abc each fail, so Importe takes no
		// decimals and ServicioPrecio takes no negatives, and -5 is rejected for DescuentoImporte
		// too.
		_fields.put("ServicioPrecio", "12.5");
		_fields.put("Importe", "120");

		Assert.assertEquals(Arrays.asList(), _validate());

		_fields.put("ServicioPrecio", "-1");
		_fields.put("Importe", "12.5");
		_fields.put("DescuentoImporte", "abc");

		Assert.assertEquals(
			Arrays.asList(
				"error-field-DescuentoImporte-numeric", "error-field-Importe-numeric",
				"error-field-ServicioPrecio-numeric"),
			_validate());

		_fields.put("DescuentoImporte", "-5");

		Assert.assertTrue(_validate().contains("error-field-DescuentoImporte-numeric"));
	}

	@Test
	public void testWords() throws Exception {
		// Thirty words padded with double spaces pass, and a thirty-first word raises the words
		// error, so the limit is thirty words whatever the extra spacing.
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

		// Sorting makes the comparison independent of the order in which the validator adds keys.
		// This needs validate to return a mutable list, or sort throws.
		errors.sort(null);

		return errors;
	}

	/**
	 * Empty by default, so the empresario case fails until a test assigns an id.
	 */
	private long[] _accommodations = new long[0];
	private DDMStructure _ddmStructure;
	private final Map<String, Object> _fields = new HashMap<>();
	private final MockPortletPreferences _preferences = new MockPortletPreferences();

}
