/*
 * Drives editArticle through the public and admin portlets with a fake site, then reads the
 * results back from its tables and the article service. form builds the request parameters for a
 * valid offer or getaway, and each test overrides or adds only the fields it is about. _latest
 * rereads the article whose id the site holds under "article", so checks see the stored state and
 * not the request. setUp boots a new site before each test, so tests share no data.
 */
package as.asac.ofertasyescapadas.portlet;

import as.asac.ofertasyescapadas.stubs.Site;
import as.asac.ofertasyescapadas.stubs.Stand.Row;
import as.asac.ofertasyescapadas.util.JournalUtils;

import com.liferay.exportimport.kernel.lar.ExportImportThreadLocal;
import com.liferay.journal.model.JournalArticle;
import com.liferay.journal.service.JournalArticleLocalServiceUtil;
import com.liferay.portal.kernel.exception.NoSuchUserException;
import com.liferay.portal.kernel.json.JSONFactoryUtil;
import com.liferay.portal.kernel.json.JSONObject;
import com.liferay.portal.kernel.security.auth.PrincipalException;
import com.liferay.portal.kernel.workflow.WorkflowConstants;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

/**
 * editArticle in both portlets, driven as the portal drives them.
 */
public class EditArticleTest {

	/**
	 * Returns name/value pairs in alternation. The defaults are a title, a description, one
	 * accommodation entry, and display and expiration dates five and eight months into 2027. extra
	 * is also read as pairs and must have an even length.
	 */
	public static String[] form(String structure, String... extra) {
		List<String> params = new ArrayList<>(
			Arrays.asList(
				"ddmStructureId", "{" + structure + "}", "Nombre", "Ruta de los lagos",
				"InformacionDescripcion", "Paseo guiado", "accomodationEntriesIds",
				"{accommodationEntry}"));

		params.addAll(Arrays.asList(date("displayDate", "2027", "5")));
		params.addAll(Arrays.asList(date("expirationDate", "2027", "8")));

		for (int i = 0; i < extra.length; i += 2) {
			// A name already in the list has the value after it replaced; any other name is
			// appended. For example, "displayDateYear", "2025" replaces the "2027" that date()
			// wrote.
			int index = params.indexOf(extra[i]);

			if (index >= 0) {
				params.set(index + 1, extra[i + 1]);
			}
			else {
				params.add(extra[i]);
				params.add(extra[i + 1]);
			}
		}

		return params.toArray(new String[0]);
	}

	/**
	 * Five parameters for one date-time, always on day 1 at 10:00. For example,
	 * date("displayDate", "2027", "5") gives displayDateDay=1, displayDateMonth=5,
	 * displayDateYear=2027, displayDateHour=10, displayDateMin=0.
	 */
	public static String[] date(String name, String year, String month) {
		return new String[] {
			name + "Day", "1", name + "Month", month, name + "Year", year, name + "Hour", "10",
			name + "Min", "0"
		};
	}

	@Before
	public void setUp() throws Exception {
		_site = Site.boot();
	}

	@Test
	public void testAdminSaves() throws Exception {
		// The admin portlet saves the article for the user named in userId, not for the admin. The
		// article is approved at once, and the structure's extra field is stored.
		_site.request(
			"admin", "admin", "editArticle",
			form("getaway", "userId", "{empresa}", "Servicio1Nombre", "Hotel La Playa"));

		JournalArticle getaway = _latest();

		Assert.assertEquals(_site.userId("empresa"), getaway.getUserId());
		Assert.assertEquals(WorkflowConstants.STATUS_APPROVED, getaway.getStatus());
		Assert.assertEquals(
			"Hotel La Playa", JournalUtils.getJournalArticleField(getaway, "Servicio1Nombre"));

		// With both dates in 2025, the saved article comes out expired instead of approved.
		_site.request(
			"admin", "admin", "editArticle",
			form(
				"getaway", "userId", "{empresa}", "displayDateYear", "2025",
				"expirationDateYear", "2025"));

		Assert.assertEquals(WorkflowConstants.STATUS_EXPIRED, _latest().getStatus());

		// A legacy article with bare <root/> content; saving with its articleId updates it, and
		// its title comes from the Nombre field.
		String legacy = _site.addArticle("empresa", "OFERTA", "Ruta", "<root/>").getArticleId();

		_site.request("admin", "admin", "editArticle", form("offer", "articleId", legacy));

		Assert.assertEquals("Ruta de los lagos", _latest().getTitle());

		// An admin saving through the public portlet also gets an approved article, unlike the
		// draft an owner gets.
		_site.request("public", "admin", "editArticle", form("offer"));

		Assert.assertEquals(WorkflowConstants.STATUS_APPROVED, _latest().getStatus());
	}

	@Test
	public void testFailedSaveGoesBackToTheForm() throws Exception {
		// userId 99999 matches no user. The failure is reported as one error and the form is
		// rendered again with no redirect. The import thread-local must also be reset afterwards.
		Site.Result result = _site.request(
			"admin", "admin", "editArticle", form("getaway", "userId", "99999"));

		Assert.assertEquals(Arrays.asList(NoSuchUserException.class.getName()), result.errors);
		Assert.assertEquals("/common/getaway.jsp", result.render.get("mvcPath")[0]);
		Assert.assertNull(result.redirect);
		Assert.assertFalse(ExportImportThreadLocal.isPortletImportInProcess());
	}

	@Test
	public void testOnlyTheOwnerOrAnAdminEditsAnArticle() throws Exception {
		// empresa creates the offer that touroperador then tries to change through each portlet.
		_site.request("public", "empresa", "editArticle", form("offer"));

		for (String portlet : new String[] {"public", "admin"}) {
			Site.Result result = _site.request(
				portlet, "touroperador", "editArticle",
				form("offer", "articleId", _site.vars.get("article"), "Nombre", "Otra"));

			// Both portlets refuse a non-owner, non-admin editor, go back to the form, and leave
			// the title unchanged.
			Assert.assertEquals(
				Arrays.asList(PrincipalException.class.getName()), result.errors);
			Assert.assertEquals("/common/offer.jsp", result.render.get("mvcPath")[0]);
			Assert.assertEquals("Ruta de los lagos", _latest().getTitle());
		}
	}

	@Test
	public void testFormWithErrorsStoresNothing() throws Exception {
		// One request triggers five errors at once: an empty title, a malformed email, a gif
		// slide, no accommodation entry, and an expiration month (4) before the display month (5).
		Site.Result result = _site.request(
			"public", "empresa", "editArticle",
			form(
				"offer", "Nombre", "", "ServicioEmail", "correo", "accomodationEntriesIds", "",
				"Slide1File", "@stubs/slide.gif", "expirationDateMonth", "4"));

		// Errors are asserted in this order: required-field errors first and the date check last.
		Assert.assertEquals(
			Arrays.asList(
				"error-field-Nombre-required", "error-field-ServicioEmail-email",
				"error-field-Slide1-fileExtensions", "error-field-accomodationEntriesIds-field",
				"validator-dateExpirationError"),
			result.errors);
		Assert.assertEquals("/common/offer.jsp", result.render.get("mvcPath")[0]);
		Assert.assertNull(result.redirect);
		// Nothing is stored: the article and folder tables keep the single rows that Site.boot
		// left.
		Assert.assertTrue(_site.data.table("JournalArticle").size() == 1);
		Assert.assertTrue(_site.data.table("DLFolder").size() == 1);

		// The admin portlet validates too; an empty description is the only error, and the getaway
		// form is shown again.
		result = _site.request(
			"admin", "admin", "editArticle",
			form("getaway", "userId", "{touroperador}", "InformacionDescripcion", ""));

		Assert.assertEquals(
			Arrays.asList("error-field-InformacionDescripcion-required"), result.errors);
		Assert.assertEquals("/common/getaway.jsp", result.render.get("mvcPath")[0]);
	}

	@Test
	public void testPublicCreatesAndEditsAnOffer() throws Exception {
		// An owner's save through the public portlet redirects to the offers page and leaves the
		// article as a draft.
		Site.Result result = _site.request(
			"public", "empresa", "editArticle",
			form("offer", "Slide1File", "@stubs/slide.jpg", "Importe", "120"));

		Assert.assertEquals(Site.PORTAL_URL + "/web/turismo/ofertas", result.redirect);

		JournalArticle offer = _latest();

		Assert.assertEquals(WorkflowConstants.STATUS_DRAFT, offer.getStatus());
		Assert.assertEquals("120", JournalUtils.getJournalArticleField(offer, "Importe"));

		// The upload goes into a folder named after the article id, created under the site folder
		// that Site holds under "folder".
		Row folder = _site.data.first(
			"DLFolder", row -> row.str("Name").equals(offer.getArticleId()));
		Row file = _site.data.first("DLFileEntry", row -> true);

		Assert.assertEquals(_site.vars.get("folder"), folder.str("ParentFolderId"));
		Assert.assertEquals(folder.id("FolderId"), file.id("FolderId"));

		// The Slide1 field stores a JSON reference to the uploaded file, and the small image URL
		// points at the same file by group and uuid.
		JSONObject slide1 = JSONFactoryUtil.createJSONObject(
			JournalUtils.getJournalArticleField(offer, "Slide1"));

		Assert.assertEquals(file.str("Uuid"), slide1.getString("uuid"));
		Assert.assertEquals(
			"/documents/" + offer.getGroupId() + "/" + file.str("Uuid"),
			offer.getSmallImageURL());

		long entryId = Long.valueOf(_site.vars.get("accommodationEntry"));

		// Two asset link rows involve the accommodation entry, whichever end of the link it is on.
		Assert.assertEquals(
			2, _site.data.find("AssetLink", row -> row.id("EntryId2") == entryId ||
				row.id("EntryId1") == entryId).size());

		// Editing by articleId keeps the same article, reuses its folder so the folder count stays
		// at two, and adds the second slide to that folder.
		_site.request(
			"public", "empresa", "editArticle",
			form(
				"offer", "articleId", offer.getArticleId(), "Nombre", "Ruta de los picos",
				"Slide2File", "@stubs/slide.jpg"));

		Assert.assertEquals(offer.getArticleId(), _latest().getArticleId());
		Assert.assertEquals("Ruta de los picos", _latest().getTitle());
		Assert.assertEquals(2, _site.data.table("DLFolder").size());
		Assert.assertEquals(
			2, _site.data.find("DLFileEntry", row -> row.id("FolderId") == folder.id(
				"FolderId")).size());
	}

	private JournalArticle _latest() {
		// The group comes from the first Group row, and the article id from the site's "article"
		// variable.
		return JournalArticleLocalServiceUtil.fetchArticle(
			Long.valueOf(_site.data.first("Group", row -> true).str("GroupId")),
			_site.vars.get("article"));
	}

	private Site _site;

}
