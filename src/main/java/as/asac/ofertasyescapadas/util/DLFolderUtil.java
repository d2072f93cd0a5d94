/*
 * Creates a visible, non-mount-point document library folder in a site's repository, granting
 * group and guest permissions through the caller's ServiceContext, which is changed in place.
 */
package as.asac.ofertasyescapadas.util;

import com.liferay.document.library.kernel.model.DLFolder;
import com.liferay.document.library.kernel.service.DLFolderLocalServiceUtil;
import com.liferay.portal.kernel.exception.PortalException;
import com.liferay.portal.kernel.log.Log;
import com.liferay.portal.kernel.log.LogFactoryUtil;
import com.liferay.portal.kernel.service.ServiceContext;

public class DLFolderUtil {
	
	private static Log _log = LogFactoryUtil.getLog(DLFolderUtil.class);
	
	public static DLFolder addFolder(long userId, 
			long groupId, 
			long parentFolderId, 
			String name, 
			String description, 
			ServiceContext serviceContext){
		DLFolder dlFolder = null;
		try{
			// The site's own repository id equals its group id.
			long repositoryId = groupId;
			boolean hidden = false;
			boolean mountPoint = false;
			serviceContext.setAddGroupPermissions(true);
			serviceContext.setAddGuestPermissions(true);
			
			dlFolder = DLFolderLocalServiceUtil.addFolder(
					userId, 
					groupId, 
					repositoryId, 
					mountPoint, 
					parentFolderId, 
					name, 
					description, 
					hidden, 
					serviceContext);
			
		}catch (PortalException e) {
			// PortalException is logged and null is returned, so callers must check for null.
			_log.error(e);
		}
		return dlFolder;
	}
}
