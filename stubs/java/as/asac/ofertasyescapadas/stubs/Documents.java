/**
 * Stands in for Liferay Portal: not part of the module. Documents and Media: folders and file
 * entries (with their bytes) of a site's repository.
 */
package as.asac.ofertasyescapadas.stubs;

import as.asac.ofertasyescapadas.stubs.Stand.Row;

import com.liferay.document.library.kernel.exception.DuplicateFileEntryException;
import com.liferay.document.library.kernel.model.DLFileEntry;
import com.liferay.document.library.kernel.model.DLFileVersion;
import com.liferay.document.library.kernel.model.DLFolder;
import com.liferay.portal.kernel.repository.model.FileEntry;
import com.liferay.portal.kernel.repository.model.FileVersion;
import com.liferay.portal.kernel.service.ServiceContext;
import com.liferay.portal.kernel.util.FileUtil;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.UUID;

public class Documents {

	public static class FileEntryRow extends Row {

		/**
		 * The file version reuses the entry's id and modified date, so this stub keeps one version
		 * per entry, unlike Liferay, where each version is its own row with its own id.
		 */
		public DLFileVersion getFileVersion() {
			return Stand.of(DLFileVersion.class, _fileVersion());
		}

		private Row _fileVersion() {
			return new Row().with(
				"FileVersionId", id("FileEntryId"), "ModifiedDate", get("ModifiedDate"));
		}

	}

	public static class FolderService {

		/**
		 * No duplicate-name check is made here, unlike Liferay, which rejects a folder whose name
		 * is already taken in its parent.
		 */
		public DLFolder addFolder(
			long userId, long groupId, long repositoryId, boolean mountPoint,
			long parentFolderId, String name, String description, boolean hidden,
			ServiceContext serviceContext) {

			Data data = Data.current;

			Row folder = new Row().with(
				"FolderId", data.next(), "GroupId", groupId, "RepositoryId", repositoryId,
				"UserId", userId, "ParentFolderId", parentFolderId, "Name", name,
				"Description", description, "CreateDate", new Date());

			data.put("DLFolder", "FolderId", folder);

			return data.model(DLFolder.class, folder);
		}

		public DLFolder fetchFolder(long groupId, long parentFolderId, String name) {
			return Data.current.model(
				DLFolder.class,
				Data.current.first(
					"DLFolder",
					row -> (row.id("GroupId") == groupId) &&
					 (row.id("ParentFolderId") == parentFolderId) &&
					 row.str("Name").equals(name)));
		}

		public DLFolder updateDLFolder(DLFolder folder) {
			Data.current.put("DLFolder", "FolderId", folder);

			return folder;
		}

	}

	/**
	 * DLAppLocalService and DLFileEntryLocalService: a title is unique in its folder.
	 */
	public static class FileEntryService {

		public FileEntry addFileEntry(
				long userId, long repositoryId, long folderId, String sourceFileName,
				String mimeType, String title, String description, String changeLog, File file,
				ServiceContext serviceContext)
			throws DuplicateFileEntryException, IOException {

			Data data = Data.current;

			if (data.first(
					"DLFileEntry",
					row -> (row.id("FolderId") == folderId) &&
					 row.str("Title").equals(title)) != null) {

				throw new DuplicateFileEntryException(title);
			}

			String fileName = sourceFileName.isEmpty() ? title : sourceFileName;

			Row fileEntry = new FileEntryRow().with(
				"FileEntryId", data.next(), "Uuid", UUID.randomUUID().toString(), "GroupId",
				repositoryId, "RepositoryId", repositoryId, "FolderId", folderId, "UserId",
				userId, "Title", title, "FileName", fileName, "Extension",
				FileUtil.getExtension(fileName), "MimeType", mimeType, "Description",
				description, "Size", file.length(), "Bytes", FileUtil.getBytes(file),
				"ModifiedDate", new Date());

			data.put("DLFileEntry", "FileEntryId", fileEntry);

			return data.model(FileEntry.class, fileEntry);
		}

		public DLFileEntry fetchDLFileEntry(long fileEntryId) {
			return Data.current.model(
				DLFileEntry.class, Data.current.get("DLFileEntry", fileEntryId));
		}

		public DLFileEntry fetchDLFileEntryByUuidAndGroupId(String uuid, long groupId) {
			return Data.current.model(
				DLFileEntry.class,
				Data.current.first(
					"DLFileEntry",
					row -> row.str("Uuid").equals(uuid) && (row.id("GroupId") == groupId)));
		}

		public FileVersion getFileVersion(long fileVersionId) {
			FileEntryRow fileEntry = (FileEntryRow)Data.current.get("DLFileEntry", fileVersionId);

			return Stand.of(FileVersion.class, fileEntry._fileVersion());
		}

	}

}
