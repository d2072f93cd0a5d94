/*
 * Checks the configuration pages of both portlets and the admin portlet's entry in the site menu.
 * A request with a null action stands for the configuration action: parameters named
 * preferences--key-- are stored as portlet preferences. Each test then sends a workflow mail to
 * show that the saved values change what the portlets produce. setUp creates one offer so those
 * mails have an article.
 */
package as.asac.ofertasyescapadas.portlet.action;

import as.asac.ofertasyescapadas.constants.OfertasYEscapadasPortletKeys;
import as.asac.ofertasyescapadas.portlet.EditArticleTest;
import as.asac.ofertasyescapadas.stubs.Site;

import com.liferay.application.list.PanelApp;
import com.liferay.portal.kernel.security.auth.PrincipalException;
import com.liferay.portal.kernel.service.GroupLocalServiceUtil;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

/**
 * The configuration pages of both portlets and the admin portlet's site menu entry.
 */
public class ConfigurationTest {

	@Before
	public void setUp() throws Exception {
		_site = Site.boot();

		// The offer gives the approval and approval-request mails an article to act on.
		_site.request("public", "empresa", "editArticle", EditArticleTest.form("offer"));
	}

	@Test
	public void testAdminConfiguration() throws Exception {
		// Saving the admin configuration includes the config page, follows the redirect, and
		// changes only the admin portlet's title; the public one keeps its own.
		Site.Result result = _site.request(
			"admin", "admin", null, "preferences--title--", "Turismo", "redirect",
			"/web/turismo/ofertas");

		Assert.assertEquals("/config.jsp", result.include);
		Assert.assertEquals("/web/turismo/ofertas", result.redirect);
		Assert.assertEquals(
			"Ofertas y escapadas", _site.preferences.get("public").getValue("title", ""));

		_site.request("admin", "admin", "approval", "articleId", _site.vars.get("article"));

		// The saved title then appears in the approval mail.
		Assert.assertTrue(_site.data.outbox.get(0).contains("<title>Turismo</title>"));

		try {
			// A non-admin saving the configuration gets a PrincipalException thrown out of the
			// request rather than listed as an error, and the title stays as it was.
			_site.request("admin", "empresa", null, "preferences--title--", "Otro");

			Assert.fail();
		}
		catch (PrincipalException pe) {
			Assert.assertEquals("Turismo", _site.preferences.get("admin").getValue("title", ""));
		}
	}

	@Test
	public void testPublicConfiguration() throws Exception {
		// Appends role 1 to the public portlet's admin roles and replaces the admin mail body.
		Site.Result result = _site.request(
			"public", "admin", null, "preferences--adminRoleIds--",
			_site.preferences.get("public").getValue("adminRoleIds", "") + ",1",
			"preferences--bodyAdmin--", "<p>$key</p>");

		Assert.assertEquals("/config.jsp", result.include);
		// The configuration page also exposes an item selector URL for images on the site's page,
		// with the event name it fires when an image is chosen.
		Assert.assertTrue(
			result.itemSelectorURL,
			result.itemSelectorURL.startsWith(
				Site.PORTAL_URL + "/web/turismo/ofertas?p_p_id=" +
					"com_liferay_item_selector_web_portlet_ItemSelectorPortlet&"));
		Assert.assertTrue(
			result.itemSelectorURL.contains("itemSelectedEventName=selectImageEvent"));
		Assert.assertTrue(result.itemSelectorURL.contains("ImageItemSelectorCriterion"));

		_site.request(
			"public", "empresa", "requestedApproval", "articleId", _site.vars.get("article"));

		// The admin mail still contains the approval-request text. Adding role 1 does not change
		// the count of two mails.
		Assert.assertTrue(
			_site.data.outbox.get(0).contains(
				"<p>Un usuario ha solicitado la aprobación de una oferta o escapada.</p>\n" +
					"</div>"));
		Assert.assertEquals(2, _site.data.outbox.size());
	}

	@Test
	public void testSiteMenuEntry() throws Exception {
		// The menu entry opens the admin portlet and is shown in the site to the admin but not to
		// empresa.
		PanelApp panelApp = _site.panelApp();

		Assert.assertEquals(
			OfertasYEscapadasPortletKeys.OFERTASYESCAPADAS_ADMIN, panelApp.getPortletId());
		Assert.assertEquals(
			OfertasYEscapadasPortletKeys.OFERTASYESCAPADAS_ADMIN,
			panelApp.getPortlet().getPortletId());
		Assert.assertTrue(
			panelApp.isShow(
				_site.permissionChecker("admin"),
				GroupLocalServiceUtil.getGroup(Long.valueOf(_site.vars.get("groupId")))));
		Assert.assertFalse(
			panelApp.isShow(
				_site.permissionChecker("empresa"),
				GroupLocalServiceUtil.getGroup(Long.valueOf(_site.vars.get("groupId")))));
	}

	private Site _site;

}
