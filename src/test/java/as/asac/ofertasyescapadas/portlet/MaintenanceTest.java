/*
 * Checks the admin portlet's two maintenance actions against data built through real requests.
 * setExpandoUsersOwnerArticles is run for one article and then for all, and the owner's expando
 * value is checked each time. updateJournalArticlesContent is run on articles built from a legacy
 * content file, first for one id and then for all. Each action is checked both for what it changes
 * and for what it leaves alone. _content and _ownerArticles read the stored rows directly.
 */
package as.asac.ofertasyescapadas.portlet;

import as.asac.ofertasyescapadas.stubs.Site;
import as.asac.ofertasyescapadas.stubs.Stand.Row;

import com.liferay.asset.kernel.service.AssetEntryLocalServiceUtil;
import com.liferay.journal.model.JournalArticle;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

/**
 * The admin portlet's two maintenance actions.
 */
public class MaintenanceTest {

	@Before
	public void setUp() throws Exception {
		_site = Site.boot();
	}

	@Test
	public void testSetExpandoUsersOwnerArticles() throws Exception {
		_site.request("public", "empresa", "editArticle", EditArticleTest.form("offer"));

		String offerId = _site.vars.get("article");
		// The asset entry is found by class name and the offer row's ResourcePrimKey, not by its
		// article id.
		long offerEntryId = AssetEntryLocalServiceUtil.fetchEntry(
			JournalArticle.class.getName(),
			_site.data.first(
				"JournalArticle", row -> row.str("ArticleId").equals(offerId)
			).id("ResourcePrimKey")).getEntryId();

		// A getaway owned by touroperador links the offer's asset entry as its accommodation.
		_site.request(
			"admin", "admin", "editArticle",
			EditArticleTest.form(
				"getaway", "userId", "{touroperador}", "accomodationEntriesIds",
				String.valueOf(offerEntryId)));

		// With an articleId the action works on that article only: empresa's expando gets the
		// accommodation value and touroperador gets none.
		_site.request(
			"admin", "admin", "setExpandoUsersOwnerArticles", "articleId", offerId);

		Assert.assertEquals(_site.vars.get("accommodation"), _ownerArticles("empresa"));
		Assert.assertEquals("", _ownerArticles("touroperador"));

		// Without an articleId the action covers every article. The value stays the same and no
		// second expando row appears.
		_site.request("admin", "admin", "setExpandoUsersOwnerArticles");

		Assert.assertEquals(_site.vars.get("accommodation"), _ownerArticles("empresa"));
		Assert.assertEquals(1, _site.data.table("ExpandoValue").size());
	}

	@Test
	public void testUpdateJournalArticlesContent() throws Exception {
		String content = new String(
			Files.readAllBytes(Paths.get("stubs/legacy-offer.xml")), StandardCharsets.UTF_8);

		// Three articles share the legacy content; the third argument selects their kind, and only
		// the first two are offers or getaways.
		String first = _site.addArticle("empresa", "OFERTA", "Ruta", content).getArticleId();
		String second = _site.addArticle("empresa", "ESCAPADA", "Ruta", content).getArticleId();
		String other = _site.addArticle(
			"empresa", "ALOJAMIENTO", "Hotel", content).getArticleId();

		// With an articleId only that article is rewritten: the root gains the locale attributes
		// and loses every instance-id, while the second article keeps its old content.
		_site.request("admin", "admin", "updateJournalArticlesContent", "articleId", first);

		Assert.assertTrue(_content(first).contains(
			"<root available-locales=\"es_ES\" default-locale=\"es_ES\">"));
		Assert.assertFalse(_content(first).contains("instance-id"));
		Assert.assertEquals(content, _content(second));

		// Without an articleId both offers and getaways are rewritten identically, the ALOJAMIENTO
		// article is left as it was, and no new article rows appear beyond the three added and the
		// one from boot.
		_site.request("admin", "admin", "updateJournalArticlesContent");

		Assert.assertEquals(_content(first), _content(second));
		Assert.assertEquals(content, _content(other));
		Assert.assertEquals(3 + 1, _site.data.table("JournalArticle").size());
		// The rewritten article is reindexed, so its Spanish content field in the index holds text
		// from the content.
		Assert.assertTrue(
			_site.data.first(
				"Index", row -> row.str("articleId").equals(first)
			).str("content_es_ES").contains("Guía de montaña"));
	}

	private String _content(String articleId) {
		Row article = _site.data.first(
			"JournalArticle", row -> row.str("ArticleId").equals(articleId));

		return article.str("Content");
	}

	private String _ownerArticles(String screenName) {
		long userId = _site.userId(screenName);

		Row value = _site.data.first("ExpandoValue", row -> row.id("ClassPK") == userId);

		// A user with no expando row reads as an empty string.
		return (value == null) ? "" : value.str("Data");
	}

	private Site _site;

}
