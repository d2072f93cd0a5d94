/*
 * Checks each workflow action of both portlets on an offer that empresa creates in setUp, and the
 * mails each step sends. Actions are plain requests naming the action and its parameters. Results
 * are read from the site's tables and its mail outbox, in which each mail is one string starting
 * with from, to and subject lines. _assertMails checks the whole outbox in order against a flat
 * list of expectations. Tests that need only later mails clear the outbox first.
 */
package as.asac.ofertasyescapadas.portlet;

import as.asac.ofertasyescapadas.stubs.People;
import as.asac.ofertasyescapadas.stubs.Site;
import as.asac.ofertasyescapadas.stubs.Stand.Row;

import com.liferay.portal.kernel.security.auth.PrincipalException;
import com.liferay.portal.kernel.workflow.WorkflowConstants;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

/**
 * The approval workflow of an offer and the mails of each step.
 */
public class WorkflowTest {

	@Before
	public void setUp() throws Exception {
		_site = Site.boot();

		// Every test starts from one draft offer by empresa, whose id is kept in _articleId.
		_site.request("public", "empresa", "editArticle", EditArticleTest.form("offer"));

		_articleId = _site.vars.get("article");
	}

	@Test
	public void testApproval() throws Exception {
		// Approval publishes the offer and sends the owner one mail that includes the admin's
		// comments.
		_site.request("admin", "admin", "approval", "articleId", _articleId, "comments", "Bien");

		Assert.assertEquals(WorkflowConstants.STATUS_APPROVED, _status());
		_assertMails(
			"empresa", "Su oferta o escapada ha sido aprobada",
			"Su oferta o escapada ha sido aprobada y ya está publicada.", "Bien");

		// A second offer with both dates in 2025 is approved into the expired status instead.
		_site.request(
			"public", "empresa", "editArticle",
			EditArticleTest.form(
				"offer", "displayDateYear", "2025", "expirationDateYear", "2025"));
		_site.request("admin", "admin", "approval", "articleId", _site.vars.get("article"));

		Assert.assertEquals(
			WorkflowConstants.STATUS_EXPIRED,
			_site.data.first(
				"JournalArticle",
				row -> row.str("ArticleId").equals(_site.vars.get("article"))).id("Status"));
	}

	@Test
	public void testApprovalMailWithAccentsInTheSenderName() throws Exception {
		// A sender name with non-ASCII characters must still produce exactly one mail, with the
		// address and recipient lines intact.
		_site.preferences.get("admin").setValue(
			"mailfrom", "Turismo de Asturias · Ofertas <ofertas@turismo.example>");

		_site.request("admin", "admin", "approval", "articleId", _articleId);

		Assert.assertEquals(1, _site.data.outbox.size());
		Assert.assertTrue(
			_site.data.outbox.get(0),
			_site.data.outbox.get(0).contains(
				" <ofertas@turismo.example>\nto: empresa@turismo.example\n"));
	}

	@Test
	public void testDeleteMessages() throws Exception {
		// The edit request stores a message and sets the "message" variable. Clearing the outbox
		// leaves only the mails of later steps.
		_site.request(
			"public", "empresa", "requestedEdit", "articleId", _articleId, "comments", "Fotos");
		_site.data.outbox.clear();

		String messageId = _site.vars.get("message");

		// A deleteMessage whose articleId does not match leaves the message in place.
		_site.request(
			"admin", "admin", "deleteMessage", "messageId", messageId, "articleId", "99999");

		Assert.assertEquals(1, _site.data.table("MBMessage").size());

		// Deleting with a comment removes the message and mails the owner the reply.
		_site.request(
			"admin", "admin", "deleteMessageAndComment", "messageId", messageId, "articleId",
			_articleId, "comments", "Revisado");

		Assert.assertTrue(_site.data.table("MBMessage").isEmpty());
		_assertMails(
			"empresa", "Respuesta a su solicitud de edición",
			"El administrador ha respondido a su solicitud de edición.", "Revisado");

		_site.request(
			"public", "empresa", "requestedEdit", "articleId", _articleId, "comments", "Otra");
		// With the right articleId, deleteMessage removes the message; no mail is checked here.
		_site.request(
			"admin", "admin", "deleteMessage", "messageId", _site.vars.get("message"),
			"articleId", _articleId);

		Assert.assertTrue(_site.data.table("MBMessage").isEmpty());
	}

	@Test
	public void testExpireAndDelete() throws Exception {
		_site.request(
			"public", "empresa", "requestedEdit", "articleId", _articleId, "comments", "Fotos");
		// Expiring works while an edit request is pending.
		_site.request("admin", "admin", "expireArticle", "articleId", _articleId);

		Assert.assertEquals(WorkflowConstants.STATUS_EXPIRED, _status());

		// Deleting the article also removes its messages, leaving only the article that boot
		// created.
		_site.request("admin", "admin", "delete", "articleId", _articleId);

		Assert.assertEquals(1, _site.data.table("JournalArticle").size());
		Assert.assertTrue(_site.data.table("MBMessage").isEmpty());
	}

	@Test
	public void testOnlyAdminsModerateAndOnlyTheOwnerRequests() throws Exception {
		// The snapshot taken before the refused requests must equal the one taken after, so a
		// refusal changes no data.
		Map<String, String> before = _site.snapshot();

		// empresa is not an admin, so every moderation action through the admin portlet fails.
		for (String action : new String[] {"approval", "reject", "expireArticle", "delete"}) {
			_assertRefused("admin", "empresa", action);
		}

		// touroperador does not own the offer, so requests through the public portlet fail.
		for (String action : new String[] {"requestedApproval", "requestedEdit"}) {
			_assertRefused("public", "touroperador", action);
		}

		Assert.assertEquals(before, _site.snapshot());
		Assert.assertTrue(_site.data.outbox.isEmpty());
	}

	@Test
	public void testReject() throws Exception {
		// An approval request and an edit request come before the rejection, so the rejection has
		// a pending status and a message to clear.
		_site.request("public", "empresa", "requestedApproval", "articleId", _articleId);
		_site.request(
			"public", "empresa", "requestedEdit", "articleId", _articleId, "comments", "Fotos");
		_site.data.outbox.clear();

		_site.request(
			"admin", "admin", "reject", "articleId", _articleId, "comments", "Faltan fotos");

		// Rejection returns the offer to draft, deletes its messages and mails the reason.
		Assert.assertEquals(WorkflowConstants.STATUS_DRAFT, _status());
		Assert.assertTrue(_site.data.table("MBMessage").isEmpty());
		_assertMails(
			"empresa", "Su oferta o escapada ha sido rechazada",
			"Su oferta o escapada ha sido rechazada.", "Faltan fotos");
	}

	@Test
	public void testRequestedApproval() throws Exception {
		_site.request("public", "empresa", "requestedApproval", "articleId", _articleId);

		// One approval request sends two mails: first to the admin, with the requester's address,
		// then a receipt to the owner.
		Assert.assertEquals(WorkflowConstants.STATUS_PENDING, _status());
		_assertMails(
			"admin", "Solicitud de aprobación de una oferta o escapada",
			"Un usuario ha solicitado la aprobación", "empresa@turismo.example", null, "empresa",
			"Solicitud de aprobación de una oferta o escapada",
			"Hemos recibido su solicitud de aprobación");
	}

	@Test
	public void testRequestedApprovalWithTwoAdminRoles() throws Exception {
		// Adds a second admin role with one member in the site's group and appends its id to
		// adminRoleIds in both portlets.
		long roleId = _site.data.next();
		long userId = _site.data.next();

		_site.data.put("Role", "RoleId", new Row().with("RoleId", roleId, "Name", "Gestor"));
		_site.data.put(
			"User", "UserId",
			new People.UserRow().with(
				"UserId", userId, "ScreenName", "gestor", "EmailAddress",
				"gestor@turismo.example"));
		_site.data.put(
			"UserGroupRole", "Id",
			new People.UserGroupRoleRow().with(
				"Id", _site.data.next(), "UserId", userId, "GroupId",
				_site.data.first("Group", row -> true).id("GroupId"), "RoleId", roleId));

		for (String portlet : new String[] {"public", "admin"}) {
			_site.preferences.get(portlet).setValue(
				"adminRoleIds",
				_site.preferences.get(portlet).getValue("adminRoleIds", "") + "," + roleId);
		}

		_site.request("public", "empresa", "requestedApproval", "articleId", _articleId);

		// Members of each admin role are mailed, in role order, and the owner's receipt comes
		// last.
		Assert.assertEquals(
			Arrays.asList(
				"admin@turismo.example", "gestor@turismo.example", "empresa@turismo.example"),
			_recipients());
	}

	@Test
	public void testRequestedEdit() throws Exception {
		// An edit request without comments stores nothing and sends no mail.
		_site.request("public", "empresa", "requestedEdit", "articleId", _articleId);

		Assert.assertTrue(_site.data.table("MBMessage").isEmpty());
		Assert.assertTrue(_site.data.outbox.isEmpty());

		_site.request(
			"public", "empresa", "requestedEdit", "articleId", _articleId, "comments", "Fotos");

		Row message = _site.data.first("MBMessage", row -> true);

		Assert.assertEquals("Solicitud de edición", message.str("Subject"));
		Assert.assertEquals("Fotos", message.str("Body"));
		// A stored edit request is an MBMessage in draft status, with a fixed subject and the
		// comments as its body.
		Assert.assertEquals(WorkflowConstants.STATUS_DRAFT, message.id("Status"));
		_assertMails(
			"admin", "Solicitud de edición de una oferta o escapada",
			"Un usuario ha solicitado la edición", "Fotos", null, "empresa",
			"Solicitud de edición de una oferta o escapada",
			"Hemos recibido su solicitud de edición", "Fotos");
	}

	@Test
	public void testUnknownArticleOrNoBodyOnlyRedirects() throws Exception {
		Map<String, String> before = _site.snapshot();

		// Article 99999 does not exist, so every action just redirects, with no data changes and
		// no mail.
		for (String action : new String[] {"approval", "reject", "expireArticle", "delete"}) {
			_site.request("admin", "admin", action, "articleId", "99999", "comments", "x");
		}

		for (String action : new String[] {"requestedApproval", "requestedEdit"}) {
			_site.request("public", "empresa", action, "articleId", "99999", "comments", "x");
		}

		Assert.assertEquals(before, _site.snapshot());
		Assert.assertTrue(_site.data.outbox.isEmpty());

		// An empty admin body setting turns off the approval mail, but the approval itself still
		// applies.
		_site.preferences.get("admin").setValue("bodyAdmin", "");

		_site.request("admin", "admin", "approval", "articleId", _articleId);

		Assert.assertEquals(WorkflowConstants.STATUS_APPROVED, _status());
		Assert.assertTrue(_site.data.outbox.isEmpty());
	}

	/**
	 * The mails sent, in order, each as its recipient's screen name, its subject and texts of its
	 * body, the next mail starting after a null.
	 */
	private void _assertMails(String... expected) {
		// expected holds groups of recipient screen name, subject and body fragments, separated by
		// null. For example, two mails of four and five items make an array of length 10: after
		// the first mail i is 5, past the null, and after the second it ends at 11. The final
		// check sees 11 = 10 + 1. Too few mails leave i short, and extra mails run past the array.
		List<String> mails = _site.data.outbox;
		int i = 0;

		for (String mail : mails) {
			Assert.assertTrue(
				mail, mail.startsWith(
					"from: Ofertas y escapadas <ofertas@turismo.example>\nto: " + expected[i++] +
						"@turismo.example\nsubject: " + expected[i++] + "\n"));

			// Fragments are checked until the next null or the end of the array.
			for (; (i < expected.length) && (expected[i] != null); i++) {
				Assert.assertTrue(expected[i], mail.contains(expected[i]));
			}

			// Steps over the separating null, or one past the end after the last group.
			i++;
		}

		Assert.assertEquals(expected.length + 1, i);
	}

	private void _assertRefused(String portlet, String screenName, String action)
		throws Exception {

		Site.Result result = _site.request(
			portlet, screenName, action, "articleId", _articleId, "comments", "x");

		Assert.assertEquals(
			action, Arrays.asList(PrincipalException.class.getName()), result.errors);
	}

	private List<String> _recipients() {
		List<String> recipients = new ArrayList<>();

		for (String mail : _site.data.outbox) {
			// The second line of a mail is its "to: " line, and substring(4) drops that prefix.
			recipients.add(mail.split("\n")[1].substring(4));
		}

		return recipients;
	}

	private long _status() {
		// Status is read from the stored row, not through the service.
		return _site.data.first(
			"JournalArticle", row -> row.str("ArticleId").equals(_articleId)).id("Status");
	}

	private String _articleId;
	private Site _site;

}
