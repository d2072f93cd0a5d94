/*
 * Orders journal articles by workflow status, with pending treated as the lowest status. When both
 * articles are pending, or both are approved, the tie is broken by how many draft message-board
 * messages each has. compare reads both statuses and remaps pending, then runs at most one
 * message-count branch before it falls back to a plain status difference. The ascending flag set
 * at construction negates every result when it is false.
 */
package as.asac.ofertasyescapadas.comparators;

import com.liferay.journal.model.JournalArticle;
import com.liferay.message.boards.model.MBMessage;
import com.liferay.message.boards.service.MBMessageLocalServiceUtil;
import com.liferay.portal.kernel.exception.SystemException;
import com.liferay.portal.kernel.log.Log;
import com.liferay.portal.kernel.log.LogFactoryUtil;
import com.liferay.portal.kernel.util.Validator;
import com.liferay.portal.kernel.workflow.WorkflowConstants;

import java.io.Serializable;
import java.util.Comparator;
import java.util.List;

public class JournalArticleOrderByStatusComparator implements Comparator<JournalArticle>, Serializable {

	private Log log = LogFactoryUtil.getLog(JournalArticleOrderByStatusComparator.class);

	boolean ascending = true;

	public JournalArticleOrderByStatusComparator(boolean ascending) {

		this.ascending = ascending;
	}

	@Override
	public int compare(JournalArticle journalArticle1, JournalArticle journalArticle2) {

		int status1 = journalArticle1.getStatus();

		int status2 = journalArticle2.getStatus();

		if (log.isTraceEnabled()) {
			log.trace("compare");
			log.trace("JournalArticle {urlTitle: " + journalArticle1.getUrlTitle() + ", status: " + status1 + "}");
			log.trace("JournalArticle {urlTitle: " + journalArticle2.getUrlTitle() + ", status: " + status2 + "}");
		}

		// Pending articles are moved ahead of every other status
		if (status1 == WorkflowConstants.STATUS_PENDING) {

			// -1 is below STATUS_APPROVED (0). In ascending order a pending article (-1) therefore
			// sorts before an approved one (0) with a difference of -1, and before a draft (2)
			// with -3.
			status1 = -1;
		}

		if (status2 == WorkflowConstants.STATUS_PENDING) {

			status2 = -1;
		}

		if (status1 == -1 && status2 == -1) {

			try {

				// 1000 is the count used when an article has no draft messages. Ascending order
				// then puts an article with 3 messages before one with none: 3 - 1000 = -997.
				int count1 = 1000;
				int count2 = 1000;

				// Messages are looked up by the article class name and its resourcePrimKey,
				// limited to STATUS_DRAFT, so only draft messages are counted.
				List<MBMessage> messages1 = MBMessageLocalServiceUtil.getMessages(JournalArticle.class.getName(),
						journalArticle1.getResourcePrimKey(), WorkflowConstants.STATUS_DRAFT);

				List<MBMessage> messages2 = MBMessageLocalServiceUtil.getMessages(JournalArticle.class.getName(),
						journalArticle2.getResourcePrimKey(), WorkflowConstants.STATUS_DRAFT);

				if (Validator.isNotNull(messages1) && messages1.size() > 0) {

					count1 = messages1.size();
				}

				if (Validator.isNotNull(messages2) && messages2.size() > 0) {

					count2 = messages2.size();
				}

				if (ascending) {

					return count1 - count2;
				} else {

					return -(count1 - count2);
				}

			} catch (SystemException e) {

			}

		}

		// A SystemException in the branch above is swallowed, so control reaches this point; since
		// -1 is not approved, the status difference then decides. Two approved articles get the
		// same message-count tie-break as two pending ones.
		if (status1 == WorkflowConstants.STATUS_APPROVED && status2 == WorkflowConstants.STATUS_APPROVED) {

			try {

				int count1 = 1000;
				int count2 = 1000;

				List<MBMessage> messages1 = MBMessageLocalServiceUtil.getMessages(JournalArticle.class.getName(),
						journalArticle1.getResourcePrimKey(), WorkflowConstants.STATUS_DRAFT);

				List<MBMessage> messages2 = MBMessageLocalServiceUtil.getMessages(JournalArticle.class.getName(),
						journalArticle2.getResourcePrimKey(), WorkflowConstants.STATUS_DRAFT);

				if (Validator.isNotNull(messages1) && messages1.size() > 0) {

					count1 = messages1.size();
				}

				if (Validator.isNotNull(messages2) && messages2.size() > 0) {

					count2 = messages2.size();
				}

				if (log.isTraceEnabled()) {
					log.trace("JournalArticle {urlTitle: " + journalArticle1.getUrlTitle() + ", status: " + status1
							+ ", count: " + count1 + "}");
					log.trace("JournalArticle {urlTitle: " + journalArticle2.getUrlTitle() + ", status: " + status2
							+ ", count: " + count2 + "}");
				}

				if (ascending) {

					return count1 - count2;
				} else {

					return -(count1 - count2);
				}

			} catch (SystemException e) {

			}

		}

		// Reached for mixed statuses, or after a failed lookup. For example, draft (2) against
		// expired (3) gives -1 ascending and +1 descending.
		if (ascending) {

			return (status1 - status2);
		} else {

			return -(status1 - status2);
		}
	}

}
