/**
 * Stands in for Liferay Portal: not part of the module. The portal kernel's ModelPermissions,
 * which release.portal.api leaves out: the actions that each role gets on a new model.
 */
package com.liferay.portal.kernel.internal.service.permission;

import com.liferay.portal.kernel.service.permission.ModelPermissions;

import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

public class ModelPermissionsImpl implements ModelPermissions {

	public ModelPermissionsImpl(String resourceName) {
		_resourceName = resourceName;
	}

	@Override
	public void addRolePermissions(String roleName, String... actionIds) {
		// A second call for the same role replaces its actions here, while Liferay's
		// ModelPermissionsImpl adds them to those already held.
		_actionIds.put(roleName, actionIds);
	}

	@Override
	public ModelPermissions clone() {
		ModelPermissionsImpl modelPermissions = new ModelPermissionsImpl(_resourceName);

		modelPermissions._actionIds.putAll(_actionIds);

		return modelPermissions;
	}

	@Override
	public String[] getActionIds(String roleName) {
		return _actionIds.getOrDefault(roleName, new String[0]);
	}

	@Override
	public String getResourceName() {
		return _resourceName;
	}

	@Override
	public Collection<String> getRoleNames() {
		return _actionIds.keySet();
	}

	@Override
	public void setResourceName(String resourceName) {
		_resourceName = resourceName;
	}

	@Override
	public String toString() {
		return _resourceName + _actionIds.keySet() + Arrays.asList(_actionIds.values());
	}

	private final Map<String, String[]> _actionIds = new LinkedHashMap<>();
	private String _resourceName;

}
