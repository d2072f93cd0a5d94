/*
 * Builds a small catalogue of offers and getaways through the portlet's editArticle and
 * requestedApproval actions, then checks the counts and pages that JournalUtils returns from the
 * web content index. setUp runs before each test and keeps the theme display and request of the
 * last action, which both searches need to scope their query. _count and _titles wrap the calls so
 * that each assertion shows only the filter under test.
 */
package as.asac.ofertasyescapadas.util;

import as.asac.ofertasyescapadas.portlet.EditArticleTest;
import as.asac.ofertasyescapadas.stubs.Site;

import com.liferay.journal.model.JournalArticle;
import com.liferay.portal.kernel.theme.ThemeDisplay;
import com.liferay.portal.kernel.util.WebKeys;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

/**
 * The searches of the list views, over the index of the site's web content.
 */
public class JournalUtilsSearchTest {

	@Before
	public void setUp() throws Exception {
		_site = Site.boot();

		// Two offers by the empresa user. The approval request then targets the article id that
		// the site holds under "article" after the second request.
		_site.request(
			"public", "empresa", "editArticle",
			EditArticleTest.form("offer", "Nombre", "Ruta de los lagos"));
		_site.request(
			"public", "empresa", "editArticle",
			EditArticleTest.form("offer", "Nombre", "Cena en el puerto"));
		_site.request(
			"public", "empresa", "requestedApproval", "articleId", _site.vars.get("article"));
		_site.request(
			"admin", "admin", "editArticle",
			EditArticleTest.form("getaway", "userId", "{empresa}", "Nombre", "Costa"));
		// Passing the getaway's article id makes this an edit: it renames the getaway to Costa y
		// sierra rather than adding a second one, which keeps the totals below at four.
		_site.request(
			"admin", "admin", "editArticle",
			EditArticleTest.form(
				"getaway", "articleId", _site.vars.get("article"), "userId", "{empresa}",
				"Nombre", "Costa y sierra"));

		Site.Result result = _site.request(
			"admin", "admin", "editArticle",
			EditArticleTest.form(
				"offer", "userId", "{touroperador}", "Nombre", "Sierra", "accomodationEntriesIds",
				""));

		_themeDisplay = (ThemeDisplay)result.request.getAttribute(WebKeys.THEME_DISPLAY);
		_request = result.request;
	}

	@Test
	public void testFilters() throws Exception {
		// There are four articles: Ruta de los lagos, Cena en el puerto, Costa y sierra and
		// Sierra. The status strings 0 and 1 are WorkflowConstants' approved and pending values.
		// OFERTA alone leaves the three offers, the empresa user owns three including the getaway,
		// and lowercase sierra hits both Costa y sierra and Sierra.
		Assert.assertEquals(4, _count("", 0, "", "OFERTA", "ESCAPADA"));
		Assert.assertEquals(2, _count("", 0, "0", "OFERTA", "ESCAPADA"));
		Assert.assertEquals(1, _count("", 0, "1", "OFERTA", "ESCAPADA"));
		Assert.assertEquals(3, _count("", 0, "", "OFERTA"));
		Assert.assertEquals(3, _count("", _site.userId("empresa"), "", "OFERTA", "ESCAPADA"));
		Assert.assertEquals(2, _count("sierra", 0, "", "OFERTA", "ESCAPADA"));
		Assert.assertEquals(
			Arrays.asList("Costa y sierra"),
			_titles(
				JournalUtils.searchJournalArticles(
					new String[] {"ESCAPADA"}, new long[0], "", _site.userId("empresa"), "",
					_themeDisplay, _request.httpServletRequest, 0, 10)));
	}

	@Test
	public void testPages() throws Exception {
		String[] keys = {"OFERTA", "ESCAPADA"};

		List<JournalArticle> all = JournalUtils.searchJournalArticles(
			keys, new long[0], "", 0, "", _themeDisplay, _request.httpServletRequest, 0, 10);

		Assert.assertEquals("Cena en el puerto", all.get(0).getTitle());
		Assert.assertEquals(4, all.size());
		// Start 2 and end 4 must give the same titles as positions two and three of the full list,
		// so the end bound is exclusive, as in subList.
		Assert.assertEquals(
			_titles(all.subList(2, 4)),
			_titles(
				JournalUtils.searchJournalArticles(
					keys, new long[0], "", 0, "", _themeDisplay, _request.httpServletRequest,
					2, 4)));
	}

	private int _count(String keywords, long userId, String status, String... keys) {
		return JournalUtils.countJournalArticles(
			keys, new long[0], keywords, userId, status, _themeDisplay,
			_request.httpServletRequest);
	}

	private List<String> _titles(List<JournalArticle> articles) {
		List<String> titles = new ArrayList<>();

		for (JournalArticle article : articles) {
			titles.add(article.getTitle());
		}

		return titles;
	}

	private Site.Action _request;
	private Site _site;
	private ThemeDisplay _themeDisplay;

}
