/*
 * Checks three helpers of OfertasYEscapadasUtil against a freshly booted stub site: the rewriting
 * of journal article XML, the merging of values into a user's custom attribute, and the building
 * of a date from a form's split request parameters. Each test boots its own site, so rows stored
 * by one test are not seen by another.
 */
package as.asac.ofertasyescapadas.util;

import as.asac.ofertasyescapadas.stubs.Site;

import com.liferay.expando.kernel.model.ExpandoBridge;
import com.liferay.portal.kernel.service.UserLocalServiceUtil;
import com.liferay.portal.kernel.upload.UploadPortletRequest;
import com.liferay.portal.kernel.util.PortalUtil;

import java.util.Calendar;
import java.util.TimeZone;

import org.junit.Assert;
import org.junit.Test;

public class OfertasYEscapadasUtilTest {

	@Test
	public void testCorrectionJournalArticleContent() throws Exception {
		Site.boot();

		// The input has no locale attributes, carries an instance-id and marks Nombre as
		// text-indexed. The expected output adds the XML declaration and the es_ES locales, drops
		// instance-id, turns the text index type into keyword and empties the selection_break one.
		String corrected = OfertasYEscapadasUtil.correctionJournalArticleContent(
			"<root><dynamic-element name=\"Nombre\" type=\"text\" index-type=\"text\" " +
				"instance-id=\"a1\"><dynamic-content><![CDATA[Ruta]]></dynamic-content>" +
					"</dynamic-element><dynamic-element name=\"Servicios\" " +
						"type=\"selection_break\" index-type=\"keyword\"/></root>");

		Assert.assertEquals(
			"<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<root available-locales=\"es_ES\" " +
				"default-locale=\"es_ES\"><dynamic-element name=\"Nombre\" type=\"text\" " +
					"index-type=\"keyword\"><dynamic-content><![CDATA[Ruta]]>" +
						"</dynamic-content></dynamic-element><dynamic-element " +
							"name=\"Servicios\" type=\"selection_break\" index-type=\"\"/>" +
								"</root>",
			corrected);
		// Running the rewrite on its own output changes nothing, and XML that cannot be parsed
		// gives an empty string.
		Assert.assertEquals(
			corrected, OfertasYEscapadasUtil.correctionJournalArticleContent(corrected));
		Assert.assertEquals(
			"", OfertasYEscapadasUtil.correctionJournalArticleContent("<root><dynamic-element"));
	}

	@Test
	public void testSetExpandoValue() throws Exception {
		Site site = Site.boot();

		ExpandoBridge expandoBridge = UserLocalServiceUtil.getUser(
			site.userId("empresa")).getExpandoBridge();

		// The second call adds only 3, because 2 is already stored, so the attribute reads 1,2,3.
		OfertasYEscapadasUtil.setExpandoValue(
			expandoBridge, new String[] {"1", "2"}, "owner_articles");
		OfertasYEscapadasUtil.setExpandoValue(
			expandoBridge, new String[] {"2", "3"}, "owner_articles");

		Assert.assertEquals("1,2,3", expandoBridge.getAttribute("owner_articles"));

		// An attribute named undefined adds no row: the table still holds only the owner_articles
		// value.
		OfertasYEscapadasUtil.setExpandoValue(expandoBridge, new String[] {"4"}, "undefined");

		Assert.assertEquals(1, site.data.table("ExpandoValue").size());
	}

	@Test
	public void testGetDate() throws Exception {
		Site.boot();

		Site.Action action = new Site.Action();

		// The month parameter is zero-based, so month 2 gives 9 March 2027 in Madrid time.
		action.addParameter("displayDateDay", "9");
		action.addParameter("displayDateMonth", "2");
		action.addParameter("displayDateYear", "2027");

		UploadPortletRequest request = PortalUtil.getUploadPortletRequest(action);
		TimeZone timeZone = TimeZone.getTimeZone("Europe/Madrid");

		Calendar calendar = Calendar.getInstance(timeZone);

		calendar.setTime(OfertasYEscapadasUtil.getDate(request, "displayDate", true, timeZone));

		Assert.assertEquals(2027, calendar.get(Calendar.YEAR));
		Assert.assertEquals(Calendar.MARCH, calendar.get(Calendar.MONTH));
		Assert.assertEquals(9, calendar.get(Calendar.DAY_OF_MONTH));

		// The upload request was built from this same action, so it sees the hour and minute added
		// afterwards and yields 14:30.
		action.addParameter("displayDateHour", "14");
		action.addParameter("displayDateMin", "30");

		calendar.setTime(OfertasYEscapadasUtil.getDate(request, "displayDate", true, timeZone));

		Assert.assertEquals(14, calendar.get(Calendar.HOUR_OF_DAY));
		Assert.assertEquals(30, calendar.get(Calendar.MINUTE));

		// With no expirationDate parameters the result is null, and it stays null while the month
		// is still missing.
		Assert.assertNull(OfertasYEscapadasUtil.getDate(request, "expirationDate", true, timeZone));

		action.addParameter("expirationDateDay", "1");
		action.addParameter("expirationDateYear", "2027");

		Assert.assertNull(OfertasYEscapadasUtil.getDate(request, "expirationDate", true, timeZone));
	}

}
