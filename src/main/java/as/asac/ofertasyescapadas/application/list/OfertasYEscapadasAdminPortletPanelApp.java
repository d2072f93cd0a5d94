/*
 * Registers the admin portlet as an entry in the site-apps panel category, at order 100, and shows
 * that entry only to users who administer the current site.
 */
package as.asac.ofertasyescapadas.application.list;

import as.asac.ofertasyescapadas.constants.OfertasYEscapadasPortletKeys;

import com.liferay.application.list.BasePanelApp;
import com.liferay.application.list.PanelApp;
import com.liferay.portal.kernel.exception.PortalException;
import com.liferay.portal.kernel.model.Group;
import com.liferay.portal.kernel.model.Portlet;
import com.liferay.portal.kernel.security.permission.PermissionChecker;

import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;

@Component(immediate = true, property = { "panel.app.order:Integer=100",
		"panel.category.key=site-apps" }, service = PanelApp.class)
public class OfertasYEscapadasAdminPortletPanelApp extends BasePanelApp {

	@Override
	public String getPortletId() {
		return OfertasYEscapadasPortletKeys.OFERTASYESCAPADAS_ADMIN;
	}

	// The target filter binds only the portlet whose javax.portlet.name equals the admin key, and
	// unbind "-" means no unbind method is called.
	@Override
	@Reference(target = "(javax.portlet.name=" + OfertasYEscapadasPortletKeys.OFERTASYESCAPADAS_ADMIN
			+ ")", unbind = "-")
	public void setPortlet(Portlet portlet) {
		super.setPortlet(portlet);
	}

	@Override
	public boolean isShow(PermissionChecker permissionChecker, Group group) throws PortalException {
		// Users who do not administer the group see no entry; a PortalException from the check
		// reaches the caller.
		return permissionChecker.isGroupAdmin(group.getGroupId());
	}

}
