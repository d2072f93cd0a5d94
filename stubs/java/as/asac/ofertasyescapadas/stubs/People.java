/**
 * Stands in for Liferay Portal: not part of the module. Sites, users, their site roles and
 * custom fields, the permission checker, discussion messages and the mail service.
 */
package as.asac.ofertasyescapadas.stubs;

import as.asac.ofertasyescapadas.stubs.Stand.Row;

import com.liferay.expando.kernel.model.ExpandoBridge;
import com.liferay.mail.kernel.model.MailMessage;
import com.liferay.message.boards.model.MBMessage;
import com.liferay.portal.kernel.exception.NoSuchUserException;
import com.liferay.portal.kernel.exception.PortalException;
import com.liferay.portal.kernel.model.Group;
import com.liferay.portal.kernel.model.Layout;
import com.liferay.portal.kernel.model.User;
import com.liferay.portal.kernel.model.UserGroupRole;
import com.liferay.portal.kernel.service.ServiceContext;
import com.liferay.portal.kernel.util.UnicodeProperties;
import com.liferay.portal.kernel.workflow.WorkflowConstants;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class People {

	public static final String SITE_ADMINISTRATOR = "Site Administrator";

	public static class GroupRow extends Row {

		public UnicodeProperties getTypeSettingsProperties() {
			UnicodeProperties typeSettings = new UnicodeProperties(true);

			typeSettings.fastLoad(str("TypeSettings"));

			return typeSettings;
		}

	}

	public static class UserRow extends Row {

		public ExpandoBridge getExpandoBridge() {
			return Stand.of(
				ExpandoBridge.class,
				new Expando(id("CompanyId"), User.class.getName(), id("UserId")));
		}

		public void setExpandoBridgeAttributes(ExpandoBridge expandoBridge) {
			getExpandoBridge().setAttributes(expandoBridge.getAttributes());
		}

	}

	public static class UserGroupRoleRow extends Row {

		public User getUser() {
			return Data.current.model(User.class, Data.current.get("User", id("UserId")));
		}

	}

	/**
	 * A model's custom fields: a value is stored at once; an attribute exists only when a custom
	 * field of that name is defined on the class in the company.
	 */
	public static class Expando {

		public Expando(long companyId, String className, long classPK) {
			_companyId = companyId;
			_className = className;
			_classPK = classPK;
		}

		public Serializable getAttribute(String name) {
			Row value = _value(name);

			return (value == null) ? "" : value.str("Data");
		}

		public Map<String, Serializable> getAttributes() {
			Map<String, Serializable> attributes = new HashMap<>();

			for (Row column : _columns()) {
				attributes.put(column.str("Name"), getAttribute(column.str("Name")));
			}

			return attributes;
		}

		public int getAttributeType(String name) {
			for (Row column : _columns()) {
				if (column.str("Name").equals(name)) {
					return (int)column.id("Type");
				}
			}

			return 0;
		}

		public boolean hasAttribute(String name) {
			return getAttributeType(name) != 0;
		}

		public void setAttribute(String name, Serializable data) {
			Row value = _value(name);

			if (value == null) {
				value = new Row().with(
					"ValueId", Data.current.next(), "ClassName", _className, "ClassPK",
					_classPK, "Name", name);
			}

			Data.current.put("ExpandoValue", "ValueId", value.with("Data", data));
		}

		public void setAttributes(Map<String, Serializable> attributes) {
			for (Map.Entry<String, Serializable> entry : attributes.entrySet()) {
				setAttribute(entry.getKey(), entry.getValue());
			}
		}

		private List<Row> _columns() {
			return Data.current.find(
				"ExpandoColumn",
				row -> (row.id("CompanyId") == _companyId) &&
				 row.str("ClassName").equals(_className));
		}

		private Row _value(String name) {
			return Data.current.first(
				"ExpandoValue",
				row -> row.str("ClassName").equals(_className) &&
				 (row.id("ClassPK") == _classPK) && row.str("Name").equals(name));
		}

		private final String _className;
		private final long _classPK;
		private final long _companyId;

	}

	public static class ExpandoFactory {

		public ExpandoBridge getExpandoBridge(long companyId, String className) {
			return Stand.of(ExpandoBridge.class, new Expando(companyId, className, 0));
		}

	}

	/**
	 * GroupLocalService, LayoutLocalService, UserLocalService and UserGroupRoleLocalService.
	 */
	public static class UserService {

		public Layout fetchLayout(long plid) {
			return Data.current.model(Layout.class, Data.current.get("Layout", plid));
		}

		public User fetchUser(long userId) {
			return Data.current.model(User.class, Data.current.get("User", userId));
		}

		public Group getGroup(long groupId) {
			return Data.current.model(Group.class, Data.current.get("Group", groupId));
		}

		public User getUser(long userId) throws PortalException {
			User user = fetchUser(userId);

			if (user == null) {
				throw new NoSuchUserException("No User exists with the primary key " + userId);
			}

			return user;
		}

		public List<UserGroupRole> getUserGroupRolesByGroupAndRole(long groupId, long roleId) {
			return Data.current.models(
				UserGroupRole.class,
				Data.current.find(
					"UserGroupRole",
					row -> (row.id("GroupId") == groupId) && (row.id("RoleId") == roleId)));
		}

		public boolean hasUserGroupRole(long userId, long groupId, long roleId) {
			return Data.current.first(
				"UserGroupRole",
				row -> (row.id("UserId") == userId) && (row.id("GroupId") == groupId) &&
				 (row.id("RoleId") == roleId)) != null;
		}

		public User updateUser(User user) {
			Data.current.put("User", "UserId", user);

			return user;
		}

	}

	/**
	 * A user is a site's administrator when the user holds its Site Administrator role.
	 */
	public static class Permissions {

		public Permissions(long userId) {
			_userId = userId;
		}

		public long getUserId() {
			return _userId;
		}

		/**
		 * Always false in this stub, whatever the roles; Liferay answers true for a user holding
		 * the company's Administrator role.
		 */
		public boolean isCompanyAdmin(long companyId) {
			return false;
		}

		/**
		 * Liferay also counts company administrators as administrators of every site; this stub
		 * looks only at the Site Administrator role.
		 */
		public boolean isGroupAdmin(long groupId) {
			Row role = Data.current.first(
				"Role", row -> row.str("Name").equals(SITE_ADMINISTRATOR));

			return new UserService().hasUserGroupRole(_userId, groupId, role.id("RoleId"));
		}

		/**
		 * Always false in this stub; Liferay answers true for the portal's omniadmins.
		 */
		public boolean isOmniadmin() {
			return false;
		}

		/**
		 * Always false in this stub; Liferay checks the user's roles in the organization.
		 */
		public boolean isOrganizationAdmin(long organizationId) {
			return false;
		}

		private final long _userId;

	}

	public static class MessageService {

		public MBMessage addDiscussionMessage(
			long userId, String userName, long groupId, String className, long classPK,
			long threadId, long parentMessageId, String subject, String body,
			ServiceContext serviceContext) {

			Data data = Data.current;

			int status = (serviceContext.getWorkflowAction() ==
				WorkflowConstants.ACTION_SAVE_DRAFT) ? WorkflowConstants.STATUS_DRAFT :
					WorkflowConstants.STATUS_APPROVED;

			Row message = new Row().with(
				"MessageId", data.next(), "GroupId", groupId, "UserId", userId, "UserName",
				userName, "ClassName", className, "ClassPK", classPK, "Subject", subject,
				"Body", body, "Status", status, "CreateDate", new Date());

			data.put("MBMessage", "MessageId", message);

			return data.model(MBMessage.class, message);
		}

		public MBMessage deleteMessage(long messageId) throws PortalException {
			Row message = Data.current.get("MBMessage", messageId);

			if (message == null) {
				throw new PortalException("No MBMessage exists with the primary key " + messageId);
			}

			Data.current.remove("MBMessage", messageId);

			return Data.current.model(MBMessage.class, message);
		}

		public List<MBMessage> getMessages(String className, long classPK, int status) {
			return Data.current.models(
				MBMessage.class,
				Data.current.find(
					"MBMessage",
					row -> row.str("ClassName").equals(className) &&
					 (row.id("ClassPK") == classPK) &&
					 ((status == WorkflowConstants.STATUS_ANY) || (row.id("Status") == status))));
		}

	}

	/**
	 * MailService: keeps each mail in the outbox.
	 */
	public static class Mail {

		public void sendEmail(MailMessage mailMessage) {
			// Only the first To address is recorded, and no CC or BCC recipients; the Liferay mail
			// service delivers to all of them.
			Data.current.outbox.add(
				"from: " + mailMessage.getFrom() + "\nto: " +
					mailMessage.getTo()[0].getAddress() + "\nsubject: " +
						mailMessage.getSubject() + "\n" + mailMessage.getBody());
		}

	}

}
