/*
 * Builds getaway content with JournalContentUtil from a map of mixed values, then reads each field
 * back through JournalUtils from a stubbed article. The map covers plain strings, a string with
 * markup, a JSON string, a date, a value of another type, and a field left out entirely. Two
 * substring checks pin the exact XML: the root's locale attributes, per-field attributes, and
 * nested fields placed after their parent's content.
 */
package as.asac.ofertasyescapadas.util;

import as.asac.ofertasyescapadas.stubs.Journal;
import as.asac.ofertasyescapadas.stubs.Site;
import as.asac.ofertasyescapadas.stubs.Stand;

import com.liferay.dynamic.data.mapping.model.DDMStructure;
import com.liferay.dynamic.data.mapping.service.DDMStructureLocalServiceUtil;
import com.liferay.journal.model.JournalArticle;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.junit.Assert;
import org.junit.Test;

/**
 * The content XML that editArticle stores, as JournalUtils reads it back.
 */
public class JournalContentUtilTest {

	@Test
	public void testContentIsReadBack() throws Exception {
		Site site = Site.boot();

		// The structure is the getaway one, whose id the booted site holds under "getaway".
		DDMStructure ddmStructure = DDMStructureLocalServiceUtil.fetchDDMStructure(
			Long.valueOf(site.vars.get("getaway")));

		Map<String, Object> fields = new HashMap<>();

		// The angle brackets must come back unchanged, which the CDATA wrapping ensures.
		fields.put("Nombre", "Fin de semana <en> la costa");
		fields.put("Servicio2Email", "reservas@laplaya.example");
		fields.put("Slide1", "{\"groupId\":\"1\",\"uuid\":\"u\"}");
		// A File is neither a string nor a date, so it is stored as empty content.
		fields.put("Importe", new java.io.File("ignored.jpg"));

		Calendar calendar = Calendar.getInstance();

		// Only the date matters: the current time of day stays in the Calendar but is not written.
		calendar.set(2027, Calendar.MARCH, 9);

		fields.put("Duracion", calendar.getTime());

		String content = new JournalContentUtil().getContent(ddmStructure, fields);

		// The stubbed article carries only the content, which is all the field reader needs.
		JournalArticle article = Stand.of(
			JournalArticle.class, new Journal.Article().with("Content", content));

		Assert.assertEquals(
			"Fin de semana <en> la costa",
			JournalUtils.getJournalArticleField(article, "Nombre"));
		Assert.assertEquals(
			"reservas@laplaya.example",
			JournalUtils.getJournalArticleField(article, "Servicio2Email"));
		Assert.assertEquals(
			"{\"groupId\":\"1\",\"uuid\":\"u\"}",
			JournalUtils.getJournalArticleField(article, "Slide1"));
		Assert.assertEquals("2027-03-09", JournalUtils.getJournalArticleField(article, "Duracion"));
		Assert.assertEquals("", JournalUtils.getJournalArticleField(article, "Importe"));
		// Politica is absent from the map, yet it reads back as an empty string, not as missing.
		Assert.assertEquals("", JournalUtils.getJournalArticleField(article, "Politica"));
		// The first top-level field follows the root directly, with type text, index type keyword
		// and a CDATA body.
		Assert.assertTrue(
			content.contains(
				"<root available-locales=\"es_ES\" default-locale=\"es_ES\"><dynamic-element " +
					"name=\"Nombre\" type=\"text\" index-type=\"keyword\"><dynamic-content " +
						"language-id=\"es_ES\"><![CDATA[Fin de semana <en> la costa]]>"));
		// A separator has an empty index type and empty content, and its nested fields start right
		// after that content inside the separator's element.
		Assert.assertTrue(
			content.contains(
				"<dynamic-element name=\"Servicio2\" type=\"ddm-separator\" index-type=\"\">" +
					"<dynamic-content language-id=\"es_ES\"><![CDATA[]]></dynamic-content>" +
						"<dynamic-element name=\"Servicio2Nombre\""));
	}

}
